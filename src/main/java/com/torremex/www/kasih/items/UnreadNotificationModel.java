/*
 * Maps a Gson response whose "Data" is a single integer rather than a list. Beside it sit a
 * HasDialogReward flag, an "Errors" list of Errors entries, an IsSucceeded flag and a nested
 * OrderPossibilityResult. That nested object holds a CanOrder flag, with FromDate and ToDate kept
 * as raw strings. Getters expose only the integer, the errors and the success flag.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UnreadNotificationModel {
    @Expose
    @SerializedName("Data")
    private Integer data;
    @Expose
    @SerializedName("HasDialogReward")
    private Boolean hasDialogReward;
    @Expose
    @SerializedName("OrderPossibilityResult")
    private OrderPossibilityResult orderPossibilityResult;
    @Expose
    @SerializedName("Errors")
    private List<Errors> errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    public Integer getData() {
        return data;
    }

    public List<Errors> getErrors() {
        return errors;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }


    public class OrderPossibilityResult {

        @SerializedName("CanOrder")
        @Expose
        private Boolean canOrder;
        @SerializedName("FromDate")
        @Expose
        private String fromDate;
        @SerializedName("ToDate")
        @Expose
        private String toDate;

    }

}
