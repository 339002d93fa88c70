/*
 * Holds the parsed contact details: the call number, email, SMS number and success flag.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactUsItems
{
    @Expose
    @SerializedName("ContactCallNumber")
    private String contactCallNumber;
    @Expose
    @SerializedName("ContactEmail")
    private String contactEmail;
    @Expose
    @SerializedName("ContactSmsNumber")
    private String contactSmsNumber;
    /**
     * Error is the inner class below, which hides java.lang.Error within this class, and the list
     * has no getter.
     */
    @Expose
    @SerializedName("Errors")
    private List<Error> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    /**
     * Phone numbers come back as the strings sent, with no formatting applied.
     */
    public String getContactCallNumber() {
        return contactCallNumber;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactSmsNumber() {
        return contactSmsNumber;
    }

    /**
     * Null when IsSucceeded is absent.
     */
    public Boolean getIsSucceeded() {
        return isSucceeded;
    }



    public class Error
    {

        @Expose
        @SerializedName("ErrorCode")
        private Integer errorCode;
        @Expose
        @SerializedName("ErrorMessage")
        private String errorMessage;

    }
}
