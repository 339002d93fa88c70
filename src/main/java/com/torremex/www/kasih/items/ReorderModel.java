/*
 * Gson maps a reorder reply: a rated flag, a success flag, the error entries and a list of earlier
 * order lines. Each line can hold its own option entries. Callers take the lines through getData
 * and read their fields through getters; option entries expose no accessors.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReorderModel {

    /**
     * Sits at the top level of this reply, not on each line.
     */
    @Expose
    @SerializedName("IsRated")
    private Boolean isRated;
    @Expose
    @SerializedName("Data")
    private List<Datum> data = null;
    /**
     * Uses the top-level Errors class, whose fields Gson matches by their exact names.
     */
    @Expose
    @SerializedName("Errors")
    private List<Errors> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;


    public List<Datum> getData() {
        return data;
    }

    public class Datum {

        /**
         * Capitalised field name; Gson still reads the annotated key.
         */
        @Expose
        @SerializedName("CurrencyAbbreviation")
        private String CurrencyAbbreviation;
        @Expose
        @SerializedName("BrandId")
        private Integer brandId;
        @Expose
        @SerializedName("BrandName")
        private String brandName;
        @Expose
        @SerializedName("CategoryId")
        private Integer categoryId;
        /**
         * Boxed flag, null when absent; nothing here checks it against the options list.
         */
        @Expose
        @SerializedName("HasOptions")
        private Boolean hasOptions;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("Instructions")
        private String instructions;
        /**
         * Two separate amounts from the server; neither is computed from quantity or options here.
         */
        @Expose
        @SerializedName("ItemTotalPrice")
        private Double itemTotalPrice;
        @Expose
        @SerializedName("Label")
        private String label;
        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("Price")
        private Double price;
        /**
         * Links the line to a specific price entry; priceName holds that entry's label text.
         */
        @Expose
        @SerializedName("PriceId")
        private Integer priceId;
        @Expose
        @SerializedName("PriceName")
        private String priceName;
        @Expose
        @SerializedName("Quantity")
        private Integer quantity;
        /**
         * Null when the key is absent, even if hasOptions is true.
         */
        @Expose
        @SerializedName("ReorderOptionItems")
        private List<ReorderOptionItem> reorderOptionItems;
        @Expose
        @SerializedName("Url")
        private String url;

        public Integer getCategoryId() {
            return categoryId;
        }

        public String getCurrencyAbbreviation() {
            return CurrencyAbbreviation;
        }

        public Integer getId() {
            return id;
        }

        public String getInstructions() {
            return instructions;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }

        public Double getPrice() {
            return price;
        }

        public Integer getPriceId() {
            return priceId;
        }

        public Integer getQuantity() {
            return quantity;
        }

        public String getUrl() {
            return url;
        }

/**
 * Nested inside the non-static Datum, so building one in Java needs a Datum instance.
 */
public class ReorderOptionItem {

                @Expose
                @SerializedName("Id")
                private Integer id;
                @Expose
                @SerializedName("ItemTotalPrice")
                private Double itemTotalPrice;
                @Expose
                @SerializedName("Name")
                private String name;
                @Expose
                @SerializedName("OptionId")
                private Integer optionId;
                @Expose
                @SerializedName("OptionName")
                private String optionName;
                /**
                 * Text, not a number, unlike the other price fields.
                 */
                @Expose
                @SerializedName("PriceUnit")
                private String priceUnit;
                @Expose
                @SerializedName("Quantity")
                private Integer quantity;

            }
    }
}
