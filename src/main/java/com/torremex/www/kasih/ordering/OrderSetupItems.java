/*
 * Gson model for an order-setup response: delivery fees and fee tiers, tax, user balance, price
 * and time limits, a success flag with errors, and nested delivery rules per day. Gson fills the
 * private fields by reflection using the @SerializedName keys, so renaming a Java field has no
 * effect on parsing, but changing a key string breaks the mapping. All fields are boxed types or
 * lists, so a key missing from the JSON leaves its field null, and callers of the getters must
 * handle null.
 */
package com.torremex.www.kasih.ordering;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.torremex.www.kasih.items.Errors;

import java.util.List;

public class OrderSetupItems {

    @Expose
    @SerializedName("DeliveryFees")
    private Double deliveryFees;
    @Expose
    @SerializedName("DeliveryFeesPrices")

    private java.util.List<DeliveryFeesPrice> deliveryFeesPrices = null;
    @Expose
    @SerializedName("DeliveryRuleModel")
    private DeliveryRuleModel deliveryRuleModel;
    @Expose
    @SerializedName("EnableDeliveryMethod")
    private Boolean enableDeliveryMethod;
    @Expose
    @SerializedName("Errors")

    private java.util.List<Errors> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * Unlike its neighbors the field name is capitalized, but Gson matches on the SerializedName
     * key, not the field name.
     */
    @Expose
    @SerializedName("MinimumPeriodToOrder")
    private Integer MinimumPeriodToOrder;
    /**
     * The same two preparation-duration keys also appear inside DeliveryRuleModel; the outer and
     * inner copies are mapped independently.
     */
    @Expose
    @SerializedName("OrderPreparationFromDuration")
    private Integer orderPreparationFromDuration;
    @Expose
    @SerializedName("OrderPreparationToDuration")
    private Integer orderPreparationToDuration;
    @Expose
    @SerializedName("OrderTotalPriceLimitation")
    private Double orderTotalPriceLimitation;
    @Expose
    @SerializedName("Tax")
    private Double tax;
    @Expose
    @SerializedName("UserBalance")
    private Double userBalance;

    /**
     * Only this getter, getMinimumPeriodToOrder and getTax expose top-level values; the other
     * fields are filled by Gson but have no accessor in this class.
     */
    public DeliveryRuleModel getDeliveryRuleModel() {
        return deliveryRuleModel;
    }

    public Integer getMinimumPeriodToOrder() {
        return MinimumPeriodToOrder;
    }

    public Double getTax() {
        return tax;
    }

    /**
     * Each entry holds a from value, a to value and a price exactly as sent; no accessors are
     * declared on this type.
     */
    public class DeliveryFeesPrice {

        @Expose
        @SerializedName("FromValue")
        private Double fromValue;
        @Expose
        @SerializedName("Price")
        private Double price;
        @Expose
        @SerializedName("ToValue")
        private Double toValue;

    }

    /**
     * Holds an ordering window in days, from minimumDayToOrder to maximumDayToOrder, plus a list
     * of day definitions; the getters return the parsed values unchanged, including null.
     */
    public class DeliveryRuleModel {

        @Expose
        @SerializedName("DeliveryRuleDefinitionsModel")

        private java.util.List<DeliveryRuleDefinitionsModel> deliveryRuleDefinitionsModel;
        @Expose
        @SerializedName("MaximumDayToOrder")
        private Integer maximumDayToOrder;
        @Expose
        @SerializedName("MinimumDayToOrder")
        private Integer minimumDayToOrder;
        @Expose
        @SerializedName("OrderPreparationFromDuration")
        private Integer orderPreparationFromDuration;
        @Expose
        @SerializedName("OrderPreparationToDuration")
        private Integer orderPreparationToDuration;


        public java.util.List<DeliveryRuleDefinitionsModel> getDeliveryRuleDefinitionsModel() {
            return deliveryRuleDefinitionsModel;
        }

        public Integer getMaximumDayToOrder() {
            return maximumDayToOrder;
        }

        public Integer getMinimumDayToOrder() {
            return minimumDayToOrder;
        }

        /**
         * Each entry carries a dayId with order and delivery flags and time windows; the four time
         * fields stay raw strings and are not parsed or checked here.
         */
        public class DeliveryRuleDefinitionsModel {

            @Expose
            @SerializedName("CanDeliver")
            private Boolean canDeliver;
            @Expose
            @SerializedName("CanOrder")
            private Boolean canOrder;
            @Expose
            @SerializedName("DayId")
            private Integer dayId;
            @Expose
            @SerializedName("DeliveryFromTime")
            private java.lang.String deliveryFromTime;
            @Expose
            @SerializedName("DeliveryToTime")
            private String deliveryToTime;
            @Expose
            @SerializedName("OrderFromTime")
            private String orderFromTime;
            @Expose
            @SerializedName("OrderToTime")
            private String orderToTime;


            public Boolean getCanDeliver() {
                return canDeliver;
            }

            public Integer getDayId() {
                return dayId;
            }

            public String getDeliveryFromTime() {
                return deliveryFromTime;
            }

            public String getDeliveryToTime() {
                return deliveryToTime;
            }

        }

    }


}
