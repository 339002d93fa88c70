/*
 * Holds an item's name, description and image and price lists, filled only through reflection
 * because no field has a setter or getter. Field names match the JSON keys exactly.
 */
package com.torremex.www.kasih.items;

import java.util.ArrayList;
import java.util.List;

public class ItemsDetails {

    private String Description;
    private Object Errors;
    private int Id;
    private boolean IsSucceeded;
    private String Name;



    /**
     * Starts as an empty list, so a reply without this key leaves a list, not null.
     */
    private List<ProductItemImageModel> ProductItemImageModel = new ArrayList<>();
    private List<ProductItemPriceModel> ProductItemPriceModel = new ArrayList<>();

    public class ProductItemImageModel {
        private int Id;
        private String Url;
    }

    public class ProductItemPriceModel {
        private String CurrancyDisplayName;
        private double Price;
        private String Size;

    }
}
