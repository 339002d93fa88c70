package com.torremex.www.kasih.ordering;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import com.torremex.www.kasih.items.Errors;

import java.util.List;

/**
 * Order setup response model holding delivery fees, delivery rules, limits, tax, user balance and
 * the success flag with errors. All fields are boxed types, so any value missing from the data
 * stays null. Callers that unbox the getter results need a null check.
 */
public class OrderSetupItems {

    @a_2
    @c_2("DeliveryFees")
    private Double deliveryFees;
    @a_2
    @c_2("DeliveryFeesPrices")

    private java.util.List<DeliveryFeesPrice> deliveryFeesPrices = null;
    @a_2
    @c_2("DeliveryRuleModel")
    private DeliveryRuleModel deliveryRuleModel;
    @a_2
    @c_2("EnableDeliveryMethod")
    private Boolean enableDeliveryMethod;
    @a_2
    @c_2("Errors")

    private java.util.List<Errors> errors = null;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("MinimumPeriodToOrder")
    private Integer MinimumPeriodToOrder;
    @a_2
    @c_2("OrderPreparationFromDuration")
    private Integer orderPreparationFromDuration;
    @a_2
    @c_2("OrderPreparationToDuration")
    private Integer orderPreparationToDuration;
    @a_2
    @c_2("OrderTotalPriceLimitation")
    private Double orderTotalPriceLimitation;
    @a_2
    @c_2("Tax")
    private Double tax;
    @a_2
    @c_2("UserBalance")
    private Double userBalance;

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
     * Inner classes here are non-static, so creating one in code needs an instance of the
     * enclosing class.
     */
    public class DeliveryFeesPrice {

        @a_2
        @c_2("FromValue")
        private Double fromValue;
        @a_2
        @c_2("Price")
        private Double price;
        @a_2
        @c_2("ToValue")
        private Double toValue;

    }

    public class DeliveryRuleModel {

        @a_2
        @c_2("DeliveryRuleDefinitionsModel")

        private java.util.List<DeliveryRuleDefinitionsModel> deliveryRuleDefinitionsModel;
        @a_2
        @c_2("MaximumDayToOrder")
        private Integer maximumDayToOrder;
        @a_2
        @c_2("MinimumDayToOrder")
        private Integer minimumDayToOrder;
        @a_2
        @c_2("OrderPreparationFromDuration")
        private Integer orderPreparationFromDuration;
        @a_2
        @c_2("OrderPreparationToDuration")
        private Integer orderPreparationToDuration;


        /**
         * Returns null when the definitions list was absent, and an empty list when it was sent
         * empty.
         */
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
         * Per-day delivery and ordering rule. Times are kept as raw strings and are not parsed in
         * this class.
         */
        public class DeliveryRuleDefinitionsModel {

            @a_2
            @c_2("CanDeliver")
            private Boolean canDeliver;
            @a_2
            @c_2("CanOrder")
            private Boolean canOrder;
            @a_2
            @c_2("DayId")
            private Integer dayId;
            @a_2
            @c_2("DeliveryFromTime")
            private java.lang.String deliveryFromTime;
            @a_2
            @c_2("DeliveryToTime")
            private String deliveryToTime;
            @a_2
            @c_2("OrderFromTime")
            private String orderFromTime;
            @a_2
            @c_2("OrderToTime")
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
