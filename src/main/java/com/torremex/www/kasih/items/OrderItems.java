/*
 * Holds a list of basket lines whose fields are all text, including price and quantity, so any
 * arithmetic needs parsing first.
 */
package com.torremex.www.kasih.items;

import java.util.ArrayList;
import java.util.List;

public class OrderItems {

    /**
     * Starts empty, so it is never null unless the JSON sets it to null.
     */
    private List<BasketItem> BasketItems = new ArrayList<>();

    public class BasketItem {
        private String Id;
        private String Name;
        private String Price;
        private String PriceId;
        private String  PriceUnit;
        private String Quantity;
        private String URL;
    }
}
