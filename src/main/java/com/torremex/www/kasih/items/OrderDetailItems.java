/*
 * Gson maps a single order's details: dates, money amounts, status, promotion code and a list of
 * ordered items, each item with its own option list. Every amount arrives ready from the server;
 * this class derives no total, tax or discount from the others. Callers read values through
 * getters, and setIsRated updates only the held object's rated flag.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetailItems {

    @Expose
    @SerializedName("CreationDate")
    private String creationDate;
    @Expose
    @SerializedName("CurrencyAbbreviation")
    private String currencyAbbreviation;
    @Expose
    @SerializedName("DeliveryDate")
    private String deliveryDate;
    /**
     * All money fields are boxed Doubles, so any amount missing from the reply is null rather than
     * 0.
     */
    @Expose
    @SerializedName("DeliveryFees")
    private Double deliveryFees;
    @Expose
    @SerializedName("DiscountAmount")
    private Double discountAmount;
    /**
     * Typed as Object, so Gson builds a generic value: a map for a JSON object, a list for an
     * array, a String or a Double for scalars.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("Id")
    private Integer id;
    @Expose
    @SerializedName("IsRated")
    private Boolean isRated;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * Null when the key is absent; inside this file the name OrderItems means the nested class
     * below, not the top-level class of that name in this package.
     */
    @Expose
    @SerializedName("OrderItems")
    private List<OrderItems> orderItems = null;
    @Expose
    @SerializedName("PromotionCode")
    private String promotionCode;
    @Expose
    @SerializedName("RedemptionAmount")
    private Double redemptionAmount;
    @Expose
    @SerializedName("SpecialInstructions")
    private String specialInstructions;
    /**
     * A raw integer code, left to callers to interpret.
     */
    @Expose
    @SerializedName("Status")
    private Integer status;
    @Expose
    @SerializedName("SubTotalAmount")
    private Double subTotalAmount;
    /**
     * Two separate keys with no link in code; one is not worked out from the other here.
     */
    @Expose
    @SerializedName("Tax")
    private Double tax;
    @Expose
    @SerializedName("TaxAmount")
    private Double taxAmount;
    @Expose
    @SerializedName("TotalAmount")
    private Double totalAmount;


    public String getCreationDate() {
        return creationDate;
    }

    public String getCurrencyAbbreviation() {
        return currencyAbbreviation;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public Double getDeliveryFees() {
        return deliveryFees;
    }

    public Double getDiscountAmount() {
        return discountAmount;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsRated() {
        return isRated;
    }

    public List<OrderItems> getOrderItems() {
        return orderItems;
    }

    public Double getRedemptionAmount() {
        return redemptionAmount;
    }

    public Integer getStatus() {
        return status;
    }

    public Double getSubTotalAmount() {
        return subTotalAmount;
    }

    public Double getTax() {
        return tax;
    }

    public Double getTaxAmount() {
        return taxAmount;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Alters only this object, such as once the user has rated the order.
     */
    public void setIsRated(Boolean isRated) {
        this.isRated = isRated;
    }

    /**
     * Nested and non-static, so its simple name hides the package's top-level OrderItems within
     * this file.
     */
    public class OrderItems {

        /**
         * This model's key is "ID" in capitals; Gson's name match is case-sensitive, so "Id" would
         * not fill it.
         */
        @Expose
        @SerializedName("ID")
        private Integer iD;
        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("OrderItemOptions")
        private List<OrderItemOptions> orderItemOptions;
        @Expose
        @SerializedName("Price")
        private Double price;
        @Expose
        @SerializedName("Quantity")
        private Integer quantity;
        @Expose
        @SerializedName("SpecialInstructions")
        private String specialInstructions;
        @Expose
        @SerializedName("TotalPrice")
        private Double totalPrice;
        /**
         * Taken as sent; nothing here adds the option prices to the item price.
         */
        @Expose
        @SerializedName("TotalPriceWithOptionItemsPrices")
        private Double totalPriceWithOptionItemsPrices;
        @Expose
        @SerializedName("Url")
        private String url;

        public String getName() {
            return name;
        }

        public List<OrderItemOptions> getOrderItemOptions() {
            return orderItemOptions;
        }

        public Integer getQuantity() {
            return quantity;
        }

        public String getSpecialInstructions() {
            return specialInstructions;
        }

        public Double getTotalPriceWithOptionItemsPrices() {
            return totalPriceWithOptionItemsPrices;
        }

        public String getUrl() {
            return url;
        }


        /**
         * Nested two levels deep; Java code that builds one needs an OrderItems instance, which in
         * turn needs an OrderDetailItems.
         */
        public class OrderItemOptions {

            @Expose
            @SerializedName("ID")
            private Integer iD;
            @Expose
            @SerializedName("Name")
            private String name;
            @Expose
            @SerializedName("Quantity")
            private Integer quantity;
            /**
             * Both the line total and the unit price come from the server; neither is computed
             * from the quantity here.
             */
            @Expose
            @SerializedName("TotalPrice")
            private Double totalPrice;
            @Expose
            @SerializedName("UnitPrice")
            private Double unitPrice;

            public String getName() {
                return name;
            }

        }}



}
