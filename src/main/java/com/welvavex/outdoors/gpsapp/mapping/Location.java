/*
 * Holds one geocoded place: its address parts, coordinates, time zone name and an optional display
 * string. deserialize fills the fields from an ObjectInputStream in a fixed order, reading each
 * field only when the stream marks it present. getDisplayString returns the display string when
 * one has been set, and otherwise builds a name from the locality and admin district, or from the
 * rounded coordinates when both are missing.
 */
package com.welvavex.outdoors.gpsapp.mapping;

import com.welvavex.mobile.util.MathUtil;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

public class Location
{
    private String addressLine;
    private String locality;
    /**
     * Set through setPostalTown, which assigns it without "this." because the parameter name
     * differs only in case.
     */
    private String PostalTown;

    private String adminDistrict;
    private String district;
    private String postalCode;

    /**
     * Latitude and longitude stay 0.0 when never set or when absent from the stream.
     */
    private double latitude;
    private double longitude;

    private String timeZoneName;
    /**
     * When non-null it overrides the composed name in getDisplayString; deserialize never sets it
     * and toString does not print it.
     */
    private String displayString;

    public String getAddressLine()
    {
        return addressLine;
    }

    public void setAddressLine(String addressLine)
    {
        this.addressLine = addressLine;
    }

    public String getAdminDistrict()
    {
        return adminDistrict;
    }

    public void setAdminDistrict(String adminDistrict)
    {
        this.adminDistrict = adminDistrict;
    }

    public String getDistrict()
    {
        return district;
    }

    public void setDistrict(String district)
    {
        this.district = district;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public String getLocality()
    {
        return locality;
    }

    public void setLocality(String locality)
    {
        this.locality = locality;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getPostalTown()
    {
        return PostalTown;
    }

    public void setPostalTown(String postalTown)
    {
        PostalTown = postalTown;
    }

    public String getTimeZoneName()
    {
        return timeZoneName;
    }

    public void setTimeZoneName(String timeZoneName)
    {
        this.timeZoneName = timeZoneName;
    }

    /**
     * The stream must hold the nine fields in exactly this order, each preceded by a presence
     * marker; a field marked absent leaves its current value, so deserializing into a used object
     * can keep stale values.
     */
    public void deserialize(ObjectInputStream ois) throws IOException
    {
        ois.startReadingObject();
        if (ois.nextFieldPresent())
        {
            setAddressLine(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setLocality(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setPostalTown(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setAdminDistrict(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setDistrict(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setPostalCode(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        {
            setLatitude(ois.readDouble());
        }
        if (ois.nextFieldPresent())
        {
            setLongitude(ois.readDouble());
        }
        if (ois.nextFieldPresent())
        {
            setTimeZoneName(ois.readUTF());
        }
        ois.doneReadingObject();
    }

    /**
     * Null string fields print as "null"; displayString is left out.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("addressLine: " + getAddressLine());
        sb.append(" locality: " + getLocality());
        sb.append(" postalTown: " + getPostalTown());
        sb.append(" adminDist: " + getAdminDistrict());
        sb.append(" Dist: " + getDistrict());
        sb.append(" postalCode: " + getPostalCode());
        sb.append(" lat: " + getLatitude());
        sb.append(" lon: " + getLongitude());
        sb.append(" tz: " + getTimeZoneName());
        return sb.toString();
    }
    
    public void setDisplayString(String displayStr)
    {
        this.displayString = displayStr;
    }

    /**
     * Returns the name of the location
     *
     * @return the name of the location
     */
    public String getDisplayString()
    {
        // Only null falls through to the composed name, so a display string set to "" is returned
        // as-is.
        if (this.displayString != null)
        {
            return this.displayString;
        }
        else
        {
            StringBuffer locationName = new StringBuffer();

            // An empty locality appends nothing, so it behaves like a missing one.
            if (getLocality() != null) locationName.append(getLocality());

            // A null admin district is skipped, the same as an empty one.
            if (getAdminDistrict() != null && getAdminDistrict().length() > 0)
            {
                // The separator goes in only when a locality precedes it: locality "Ely" with
                // admin district "MN" gives "Ely, MN", while a null locality gives just "MN".
                if (locationName.length() > 0)
                {
                    locationName.append(", ");
                }

                locationName.append(getAdminDistrict());
            }
            // With no usable locality or admin district, the name becomes both coordinates passed
            // through MathUtil.round with 3 places, joined by ", ".
            if (locationName.length() == 0)
            {
                locationName.append(MathUtil.round(latitude, 3) + ", " + MathUtil.round(longitude, 3));
            }

            // The composed name is not stored, so it is rebuilt on every call and follows later
            // setter changes.
            return locationName.toString();
        }
    }
}
