/*
 * Holds one in-app purchase record (product id, creation and expiry times, receipt and flags) and
 * converts it to and from the library's field-based binary object format. serialize writes an
 * object of type 16, and ObjectOutputStream puts a presence marker before each field. deserialize
 * opens the object with startReadingObject and fills a new instance from the optional fields it
 * finds, in order.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public class InAppPurchase implements Serializable {
    
    private Flags flags = new Flags();

    private long created;
    private long expires;
    private int productId;
    private String receipt;

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("InAppPurchase: id:" + productId);
        // Dates are printed without the time of day, and a null receipt prints as "null" through
        // string concatenation.
        result.append(" expires:" + new DateTime(expires).getDateOnlyString());
        result.append(" created:" + new DateTime(created).getDateOnlyString());
        result.append(" receipt:" + receipt);
        
        return result.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] serialize(boolean isDerived) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream();
        DataOutputStream dos = new DataOutputStream(oos);
        
        try {
            // object type of an in-app purchase
            oos.startObject((byte) 16);

            // flags
            oos.addField();
            dos.writeInt(flags.getIntegerValue());

            // A productId of zero or less is written as an absent field, so its slot keeps its
            // position but carries no int.
            if (productId > 0) {
                oos.addField();
                dos.writeInt(productId);
            } else {
                oos.addField(false);
            }
            
            // created and expires
            oos.addField();
            // Times are stored as long values but written as the int that
            // Serialization.serializeTime returns.
            dos.writeInt(Serialization.serializeTime(created));
            
            oos.addField();
            dos.writeInt(Serialization.serializeTime(expires));
            
            // receipt
            oos.addField(receipt != null);
            if (receipt != null) {
                dos.writeUTF(receipt);
            }

            oos.endObject();
        } finally {
            try {
                // Errors while closing are only logged, so the bytes already collected are still
                // returned below.
                dos.close();
                oos.close();
            } catch (java.io.IOException e) {
                Debug.debugWrite("InAPP::S Error closing output stream: " + e);
            }
        }
        
        return oos.toByteArray();
    }

    /**
     * Reads up to three fields in the order productId, created, expires. Each stored time passes
     * through Serialization.deserializeTime, and any field that is not present keeps its default
     * of 0.
     */
    public static InAppPurchase deserialize(ObjectInputStream ois) throws IOException {

        InAppPurchase result = new InAppPurchase();
        
        ois.startReadingObject();

        // productId
        if (ois.nextFieldPresent()) {
            result.setProductId(ois.readInt());
        }
        
        // time
        if (ois.nextFieldPresent()) {
            result.setCreated(Serialization.deserializeTime(ois.readInt()));
        }
        
        if (ois.nextFieldPresent()) {
            result.setExpires(Serialization.deserializeTime(ois.readInt()));
        }
        
        return result;
    }
        
    private void setFlags(int flagsInt) {
        flags = new Flags(flagsInt);
    }

    
    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getExpires() {
        return expires;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductId() {
        return productId;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getReceipt() {
        return receipt;
    }

}
