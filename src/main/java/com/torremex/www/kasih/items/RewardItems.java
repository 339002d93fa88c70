/*
 * Gson maps one page of rewards: a success flag, a loose error value, a result count and the
 * reward entries. Each entry carries text, an image link, an expiry date and two flags, read
 * through getters. The expiry date has a setter, so callers can replace its text in place after
 * parsing.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardItems {

    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * Total from the server across pages, separate from the list size.
     */
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;
    /**
     * Null if the reply lacks the key; callers must check before iterating.
     */
    @Expose
    @SerializedName("RewardModel")
    private List<RewardModel> rewardModel = null;

    public List<RewardModel> getRewardModel() {
        return rewardModel;
    }

    /**
     * Non-static inner class; Java code that builds one needs an enclosing RewardItems.
     */
    public class RewardModel {

        @Expose
        @SerializedName("Description")
        private String description;

        @Expose
        @SerializedName("ExpiryDate")
        private String expiryDate;

        /**
         * Both flags are boxed and null when missing; this class does not derive isExpired from
         * expiryDate.
         */
        @Expose
        @SerializedName("HasTaken")
        private Boolean hasTaken;

        @Expose
        @SerializedName("Id")
        private Integer id;

        @Expose
        @SerializedName("ImageUrl")
        private String imageUrl;

        @Expose
        @SerializedName("IsExpired")
        private Boolean isExpired;

        @Expose
        @SerializedName("Title")
        private String title;

        public String getDescription() {
            return description;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public Boolean getHasTaken() {
            return hasTaken;
        }


        public String getImageUrl() {
            return imageUrl;
        }

        public Boolean getIsExpired() {
            return isExpired;
        }

        public String getTitle() {
            return title;
        }
        /**
         * Replaces only this object's text, such as after reformatting the date for display.
         */
        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

    }
}
