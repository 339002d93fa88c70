/*
 * Holds the answer to a validation code check: the access and session tokens, the user code, and
 * flags for referral, completion, customer status and success.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckValidationCode
{


    @Expose
    @SerializedName("AccessToken")
    private String accessToken;
    /**
     * Error here is the inner class below, which hides java.lang.Error within this class.
     */
    @Expose
    @SerializedName("Errors")
    private List<Error> errors = null;
    @Expose
    @SerializedName("HasReferral")
    private Boolean hasReferral;
    @Expose
    @SerializedName("IsCompleted")
    private Boolean isCompleted;
    /**
     * A primitive, so isCustomer() gives false when IsCustomer is missing, while the boxed flags
     * give null.
     */
    @Expose
    @SerializedName("IsCustomer")
    private boolean isCustomer;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("SessionToken")
    private String sessionToken;
    @Expose
    @SerializedName("UserCode")
    private String userCode;

    public String getAccessToken() {
        return accessToken;
    }

    public Boolean getHasReferral() {
        return hasReferral;
    }

    public Boolean getIsCompleted() {
        return isCompleted;
    }

    public boolean isCustomer() {
        return isCustomer;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserCode() {
        return userCode;
    }

    /**
     * Its code and message are parsed but have no getters.
     */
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
