package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * A product sold in the app, written as object type 17 with fields in the order productId,
 * productType, name, description, price.
 */
public class InAppProduct {

    private int productId;
    private String productType;
    private String name;
    private String description;
    private String price;

    /**
     * Reads the fields of an in-app product object, its type byte already consumed, into the
     * given product. Absent fields keep their value.
     */
    public static void deserialize(ObjectInputStream ois, InAppProduct result) throws IOException {
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            result.productId = ois.readInt();
        }
        if (ois.nextFieldPresent()) {
            result.productType = ois.readUTF();
        }
        if (ois.nextFieldPresent()) {
            result.name = ois.readUTF();
        }
        if (ois.nextFieldPresent()) {
            result.description = ois.readUTF();
        }
        if (ois.nextFieldPresent()) {
            result.price = ois.readUTF();
        }
        ois.doneReadingObject();
    }

    public int getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
