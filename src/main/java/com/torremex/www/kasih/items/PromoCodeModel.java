/*
 * Gson maps the result of checking a promotion code: a success flag, a status code, the promotion
 * type, its value and the minimum order amount. Callers read these through getters; all the
 * numbers are boxed and null when missing.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromoCodeModel {

    /**
     * Here Error means the nested class below, which shadows java.lang.Error inside this file.
     */
    @Expose
    @SerializedName("Errors")
    private List<Error> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("MinimumOrderAmount")
    private Double minimumOrderAmount;
    /**
     * Raw integer codes whose meanings are set elsewhere; this class does not interpret them.
     */
    @Expose
    @SerializedName("PromotionCodeStatus")
    private Integer promotionCodeStatus;
    @Expose
    @SerializedName("PromotionType")
    private Integer promotionType;
    /**
     * Taken as sent; how it applies depends on the promotion type, which this class does not
     * handle.
     */
    @Expose
    @SerializedName("Value")
    private Double value;

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public Double getMinimumOrderAmount() {
        return minimumOrderAmount;
    }
    public Integer getPromotionCodeStatus() {
        return promotionCodeStatus;
    }
    public Integer getPromotionType() {
        return promotionType;
    }
    public Double getValue() {
        return value;
    }


    /**
     * Non-static inner class; its fields have no getters, so only reflection reads them.
     */
    public class Error {

        @Expose
        @SerializedName("ErrorCode")
        private Integer errorCode;
        @Expose
        @SerializedName("ErrorMessage")
        private String errorMessage;


    }
}
