/*
 * Gson maps a reply listing rewards a user can redeem, each with a title, description, image link
 * and points cost. Callers get the list through getData and read each entry through its getters.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RedemptionRewardsModel {

    /**
     * Null when the key is missing, so callers should check before looping.
     */
    @Expose
    @SerializedName("Data")
    private List<Datum> data = null;
    /**
     * Error here is the nested class below, which shadows java.lang.Error within this file.
     */
    @Expose
    @SerializedName("Errors")
    private List<Error> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    public List<Datum> getData() {
        return data;
    }


    /**
     * Non-static inner class; Java code that builds one needs an enclosing RedemptionRewardsModel.
     */
    public class Datum {

        @Expose
        @SerializedName("Description")
        private String description;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("ImageUrl")
        private String imageUrl;
        /**
         * Boxed, null when missing; it holds the points needed, as sent by the server.
         */
        @Expose
        @SerializedName("NumberOfPoints")
        private Integer numberOfPoints;
        @Expose
        @SerializedName("Title")
        private String title;

        public String getDescription() {
            return description;
        }

        public Integer getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Integer getNumberOfPoints() {
            return numberOfPoints;
        }

        public String getTitle() {
            return title;
        }

   }

    public class Error {

        @Expose
        @SerializedName("ErrorCode")
        private Integer errorCode;
        @Expose
        @SerializedName("ErrorMessage")
        private String errorMessage;

    }
}
