/*
 * Gson maps one page of a user's order history: an error value, a success flag, a result count and
 * a list of order summaries. Each summary's rated flag can be changed locally through its setter
 * after parsing.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderHistoryItems {

    /**
     * Typed as a single Errors object, so Gson expects a JSON object or null under this key, not
     * an array.
     */
    @Expose
    @SerializedName("Errors")
    private Errors errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * A server-side total, separate from the size of the list on this page.
     */
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;

    @Expose
    @SerializedName("UserOrderModel")
    private List<UserOrderModel> userOrderModel = null;

    public List<UserOrderModel> getUserOrderModel() {
        return userOrderModel;
    }

    /**
     * Non-static inner class; Java code that builds one needs an enclosing OrderHistoryItems.
     */
    public class UserOrderModel {

        @Expose
        @SerializedName("CreationDate")
        private String creationDate;
        @Expose
        @SerializedName("DeliveryDate")
        private String deliveryDate;
        @Expose
        @SerializedName("Id")
        private Integer id;
        /**
         * The capitalised field name does not matter to Gson, which takes the key from the
         * annotation.
         */
        @Expose
        @SerializedName("IsRated")
        private Boolean IsRated;
        @Expose
        @SerializedName("SalesOrderNumber")
        private String salesOrderNumber;
        @Expose
        @SerializedName("StatusID")
        private Integer statusID;

        public String getCreationDate() {
            return creationDate;
        }

        public String getDeliveryDate() {
            return deliveryDate;
        }

        public Integer getId() {
            return id;
        }

        public Boolean getIsRated() {
            return IsRated;
        }

        public Integer getStatusID() {
            return statusID;
        }
        /**
         * Assigns without this, which works because the field name differs in case from the
         * parameter.
         */
        public void setIsRated(Boolean isRated) {
            IsRated = isRated;
        }
    }

}
