/*
 * Maps a loyalty summary from the server. It holds the point balance, redeemed and expired points,
 * a currency display name, order and visit counts and two conversion blocks. Each block pairs a
 * number of points with a cash amount per unit. Errors is typed as Object, so Gson stores whatever
 * JSON shape arrives (null, a map, a list or a primitive) without a type mismatch. Getters cover
 * the points, the currency name, the success flag and both conversion blocks; the order and visit
 * counts have none.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserLoyaltyItems {

    @SerializedName("Balance")
    @Expose
    private Integer balance;
    @SerializedName("RedeemedPoints")
    @Expose
    private Integer redeemedPoints;
    @SerializedName("CurrencyDisplayName")
    @Expose
    private String currencyDisplayName;
    @SerializedName("ExpiredPoints")
    @Expose
    private Integer expiredPoints;
    @SerializedName("AddConvertionData")
    @Expose
    private AddConvertionData addConvertionData;
    @SerializedName("RedeemConvertionData")
    @Expose
    private RedeemConvertionData redeemConvertionData;
    @SerializedName("Errors")
    @Expose
    private Object errors;
    @SerializedName("IsSucceeded")
    @Expose
    private Boolean isSucceeded;
    @SerializedName("NumberOfOrders")
    @Expose
    private Integer numberOfOrders;
    @SerializedName("NumberOfVisits")
    @Expose
    private Integer numberOfVisits;

    public AddConvertionData getAddConvertionData() {
        return addConvertionData;
    }

    public Integer getBalance() {
        return balance;
    }

    public String getCurrencyDisplayName() {
        return currencyDisplayName;
    }

    public Integer getExpiredPoints() {
        return expiredPoints;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public RedeemConvertionData getRedeemConvertionData() {
        return redeemConvertionData;
    }

    public Integer getRedeemedPoints() {
        return redeemedPoints;
    }



    /**
     * AddConvertionData and RedeemConvertionData are field-for-field alike and read the same two
     * keys. Which one a block becomes is set only by the outer key it sits under,
     * AddConvertionData or RedeemConvertionData.
     */
    public class AddConvertionData {

        @SerializedName("NumberOfPoints")
        @Expose
        private Integer numberOfPoints;
        @SerializedName("EquivalentCashAmountPerUnit")
        @Expose
        private Integer equivalentCashAmountPerUnit;

        public Integer getEquivalentCashAmountPerUnit() {
            return equivalentCashAmountPerUnit;
        }

        public Integer getNumberOfPoints() {
            return numberOfPoints;
        }
    }
    public class RedeemConvertionData {
        @SerializedName("NumberOfPoints")
        @Expose
        private Integer numberOfPoints;
        @SerializedName("EquivalentCashAmountPerUnit")
        @Expose
        private Integer equivalentCashAmountPerUnit;

        public Integer getEquivalentCashAmountPerUnit() {
            return equivalentCashAmountPerUnit;
        }

        public Integer getNumberOfPoints() {
            return numberOfPoints;
        }
    }

}
