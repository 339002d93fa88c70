/*
 * Gson maps one page of a product listing: a success flag, a loose error value, a result count and
 * product entries, each carrying its own list of prices. Callers go from the product list to each
 * product's prices through getters. Everything is read-only after parsing.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsItems {

    /**
     * Typed as Object, so Gson yields a map, list, String or Double, depending on the JSON.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("ProductItems")
    private List<ProductItems> productItems = null;
    /**
     * Total across all pages, reported by the server, not the size of this page's list.
     */
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;

    public List<ProductItems> getProductItems() {
        return productItems;
    }

    /**
     * Non-static inner class; Java code that builds one needs an enclosing ProductsItems.
     */
    public class ProductItems {

        @Expose
        @SerializedName("CategoryId")
        private Integer categoryId;
        @Expose
        @SerializedName("Description")
        private String description;
        /**
         * Boxed, so it is null when the key is missing; unboxing a missing value throws.
         */
        @Expose
        @SerializedName("HasOnlineOrdering")
        private Boolean hasOnlineOrdering;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("IsMostPopular")
        private Boolean isMostPopular;
        @Expose
        @SerializedName("Name")
        private String name;
        /**
         * One product may carry several prices, one per size entry; the list is null if absent.
         */
        @Expose
        @SerializedName("ProductItemPrices")
        private List<ProductItemPrices> productItemPrices;
        @Expose
        @SerializedName("Url")
        private String url;

        public Boolean getHasOnlineOrdering() {
            return hasOnlineOrdering;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<ProductItemPrices> getProductItemPrices() {
            return productItemPrices;
        }

        public String getUrl() {
            return url;
        }


        /**
         * Inner class of an inner class, so building one in Java needs a ProductItems instance.
         */
        public class ProductItemPrices {

            @Expose
            @SerializedName("CurrancyDisplayName")
            private String currancyDisplayName;
            @Expose
            @SerializedName("Id")
            private Integer id;
            /**
             * Boxed Double, null when the price key is missing.
             */
            @Expose
            @SerializedName("Price")
            private Double price;
            /**
             * Size is free text, not a code.
             */
            @Expose
            @SerializedName("Size")
            private String size;

            public String getCurrancyDisplayName() {
                return currancyDisplayName;
            }

            public Double getPrice() {
                return price;
            }

        }
    }

   }
