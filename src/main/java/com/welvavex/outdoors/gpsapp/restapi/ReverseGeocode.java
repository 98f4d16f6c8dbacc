package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Requests the place(s) at one coordinate pair and collects the Location records from the reply in
 * order.
 */
public class ReverseGeocode extends RestAPIMethod{
	/**
	 * numLocations.
	 */
	private int numLocations = 0;

	/**
	 * Results.
	 */
	private Vector results = new Vector();

	/** Latitude value.*/
	private double latitude = 0.0;

	/** Longitude value. */
	private double longitude = 0.0;

	/**
	 * Constructor.
	 *
	 * @param listener : success or failure listener
	 * @param latitude : latitude
	 * @param longitude : longitude
	 */
	public ReverseGeocode(final RestAPISuccessFailureListener listener, final double latitude, final double longitude) {
		super(listener);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * @return input stream (null)
	 */
	protected InputStream getInputStream() {
		return null;
	}

	/**
	 * @return method name
	 */
	protected String getMethodName() {
		return "Mapping.ReverseGeocode";
	}

	/**
	 * Get Parameters.
	 *
	 * @return build parameters
	 */
	protected Hashtable getParameters() {
		final Hashtable parms = new Hashtable();
		// Coordinates go out as Java's default double text, e.g. 45.5 becomes "45.5"; no rounding
		// or fixed precision is applied.
		parms.put("latitude", latitude + "");
		parms.put("longitude", longitude + "");
		// The culture code is always en-US, whatever the device locale.
		parms.put("cultureCode", "en-US");
		return parms;
	}

	/**
	 * @return postData (null)
	 */
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * is auth token required.
	 * @return true
	 */
	protected boolean isAuthTokenRequired() {
		return true;
	}

	/**
	 * is encryption required.
	 * @return false
	 */
	protected boolean isEncryptionRequired() {
		return false;
	}

	/**
	 * Process the data.
	 * @param data : byte data
	 */
	protected void processData(final byte[] data) throws Exception {
		try {
			// An IOException from parsing is printed and rethrown; Locations added before the
			// failure stay in results.
			numLocations = readLocations(data);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}

	public Vector getResults() {
		return results;
	}

	/**
	 *
	 * @param output data
	 * @return result of number of locations
	 * @throws IOException
	 */
	 private int readLocations(final byte[] output) throws IOException {
	        int totalLocs = 0;
	        PositionalInputStream pis = null;
	        ObjectInputStream ois = null;

	        try {
	            // An empty or null reply yields no results. Both streams are still null here, so
	            // the Throwable catch in finally absorbs their close calls.
	            if (output == null || output.length == 0) {
	                return 0;
	            }
	            pis = new PositionalInputStream(output);
	            ois = new ObjectInputStream(pis);

	            int objectType = ois.readByte();

	            // Reading continues only while each record is tagged 14; any other tag ends the
	            // list.
	            while (objectType == 14) {

	                Location location = new Location();
	                location.deserialize(ois);

	                results.addElement(location);
	                // Running out of bytes after a record is a normal end of the list, not an
	                // error.
	                try {
	                    objectType = ois.readByte();
	                } catch (IOException ioe) {
	                    break;
	                }
	            }
	            return totalLocs;
	        } finally {
	            try {
	                ois.close();
	                pis.close();
	            } catch (Throwable ignore) {
	                // ignore exceptions while cleaning up streams
	            }
	        }
	    }
}
