/*
 * Gson maps one page of a user's points history: a success flag, a loose error value, a result
 * count and a list of balance entries. Callers take the list and read each entry through its
 * getters. The three date setters let a caller replace the date text in place, such as after
 * reformatting it for display; nothing here writes changes back to the server.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyPointsItems {

    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * A total count from the server, held apart from the list size; a page may hold fewer entries
     * than this.
     */
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;
    /**
     * Stays null if the reply lacks the key, so callers of the getter must check before iterating.
     */
    @Expose
    @SerializedName("UserBalanceHistoryModel")
    private List<UserBalanceHistoryModel> userBalanceHistoryModel = null;

    public List<UserBalanceHistoryModel> getUserBalanceHistoryModel() {
        return userBalanceHistoryModel;
    }

    /**
     * Non-static inner class; Java code that builds one needs an enclosing MyPointsItems.
     */
    public class UserBalanceHistoryModel {

        /**
         * Dates stay as the server's raw text; no parsing happens here.
         */
        @Expose
        @SerializedName("ActivationDate")
        private String activationDate;
        @Expose
        @SerializedName("CreationDate")
        private String creationDate;
        /**
         * Kept as a raw integer code; its meanings are not defined in this class.
         */
        @Expose
        @SerializedName("CurrentStatus")
        private Integer currentStatus;
        @Expose
        @SerializedName("ExpiryDate")
        private String expiryDate;
        @Expose
        @SerializedName("NumberOfPoints")
        private Integer numberOfPoints;
        @Expose
        @SerializedName("ReceiverMobileNumber")
        private String receiverMobileNumber;
        @Expose
        @SerializedName("SenderName")
        private String senderName;
        @Expose
        @SerializedName("Source")
        private String source;
        @Expose
        @SerializedName("TriggerType")
        private Integer triggerType;

        public String getActivationDate() {
            return activationDate;
        }
        public String getCreationDate() {
            return creationDate;
        }

        public Integer getCurrentStatus() {
            return currentStatus;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public Integer getNumberOfPoints() {
            return numberOfPoints;
        }

        public String getSource() {
            return source;
        }

        public Integer getTriggerType() {
            return triggerType;
        }

        /**
         * Overwrites the stored text only on this object; the same holds for the other two
         * setters.
         */
        public void setActivationDate(String activationDate) {
            this.activationDate = activationDate;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

    }

}
