/*
 * Maps a Gson user response: an "Errors" list of Errors entries, an IsSucceeded flag and a nested
 * Data object with the user's id, mobile number, full name and balance.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserDataModel {
    @Expose
    @SerializedName("Errors")
    private List<Errors> errors = null;
    @Expose
    @SerializedName("Data")
    private Data data;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;


    public class Data {

        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("MobileNumber")
        @Expose
        private String mobileNumber;
        @SerializedName("FullName")
        @Expose
        private String fullName;
        /**
         * Gson reads this as an Integer, so a fractional Balance in the JSON cannot be stored
         * here.
         */
        @SerializedName("Balance")
        @Expose
        private Integer balance;


    }
}
