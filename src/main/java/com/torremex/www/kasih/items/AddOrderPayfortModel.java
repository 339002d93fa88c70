/*
 * Holds the Gson-parsed answer to placing an order and exposes only its errors, its success flag
 * and its order possibility result.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddOrderPayfortModel
{

    /**
     * customerEmail, orderId and paymentToken are filled from JSON but have no getters here.
     */
    @Expose
    @SerializedName("CustomerEmail")
    private String customerEmail;
    @Expose
    @SerializedName("Errors")
    private List<Errors> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("OrderId")
    private Integer orderId;
    @Expose
    @SerializedName("OrderPossibilityResult")
    private OrderPossibilityResult orderPossibilityResult;
    @Expose
    @SerializedName("PaymentToken")
    private String paymentToken;

    public List<Errors> getErrors() {
        return errors;
    }

    /**
     * Returns a Boolean that is null when IsSucceeded is absent.
     */
    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public OrderPossibilityResult getOrderPossibilityResult() {
        return orderPossibilityResult;
    }
}
