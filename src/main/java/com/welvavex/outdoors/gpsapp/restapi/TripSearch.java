package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Trip Search.
 */
public abstract class TripSearch extends RestAPIMethod {

    /**
     * numTrips.
     */
    private int numTrips = 0;

    /**
     * results.
     */
    private Vector results = new Vector();

    /**
     * Constructor.
     *
     * @param listener
     */
    public TripSearch(final RestAPISuccessFailureListener listener) {
        super(listener);
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getInputStream()
     */
    protected InputStream getInputStream() {
        return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getPostData()
     */
    protected byte[] getPostData() {
        return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isAuthTokenRequired()
     */
    protected boolean isAuthTokenRequired() {
        return true;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isEncryptionRequired()
     */
    protected boolean isEncryptionRequired() {
        return false;
    }

    protected void processData(final byte[] data) throws Exception {
        try {
            // An IOException is printed and rethrown; numTrips keeps its old value, and trips read before
            // the failure stay in results.
            numTrips = readTrips(data);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }

    /**
     * readTrips.
     *
     * @param output
     * @return total number of trips reported by the server
     * @throws IOException
     */
    private int readTrips(final byte[] output) throws IOException {
        // This count comes from the reply header, not from how many trips are actually parsed.
        int totalTrips = 0;
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;

        try {
            if (output == null || output.length == 0) {
                return 0;
            }
            pis = new PositionalInputStream(output);
            ois = new ObjectInputStream(pis);

            //read the retval
            ois.readByte();

            //read the object
            ois.startReadingObject();
            //check the field
            if (ois.nextFieldPresent()) {
                // With no count field, totalTrips stays 0 and no trips are read.
                totalTrips = ois.readInt();
            }
            ois.doneReadingObject();
            // Trip records are parsed only when the header count is positive.
            if (totalTrips > 0) {
                int objectType = ois.readByte();

                // Parsing continues while each record is tagged 1; any other tag or end of data
                // stops it.
                while (objectType == 1) {

                    // Records are appended to results, which is never cleared, so repeated replies
                    // on one instance accumulate.
                    Trip trip = Trip.deserialize(ois, true, false);

                    results.addElement(trip);

                    try {
                        objectType = ois.readByte();
                    } catch (IOException ioe) {
                        break;
                    }
                }
            }
            // Returns the header count even if fewer or more trips were parsed, e.g. 5 reported
            // with 2 parsed still gives 5.
            return totalTrips;
        } finally {
            try {
                ois.close();
                pis.close();
            } catch (Throwable ignore) {
                // ignore exceptions while cleaning up streams
            }
        }
    }

    /**
     * getResults.
     *
     * @return found trips
     */
    public Vector getResults() {
        return results;
    }

    /**
     * getResultNum.
     *
     * @return number of trips
     */
    public int getResultNum() {
        return numTrips;
    }
}
