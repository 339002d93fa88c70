package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

public class CheckValidationCode
{


    @a_2
    @c_2("AccessToken")
    private String accessToken;
    @a_2
    @c_2("Errors")
    private List<Error> errors = null;
    @a_2
    @c_2("HasReferral")
    private Boolean hasReferral;
    @a_2
    @c_2("IsCompleted")
    private Boolean isCompleted;
    /**
     * Primitive, so false when unset; isCustomer() never returns null, unlike the Boolean getters.
     */
    @a_2
    @c_2("IsCustomer")
    private boolean isCustomer;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("SessionToken")
    private String sessionToken;
    @a_2
    @c_2("UserCode")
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
     * Inside this class, Error means this nested type, not java.lang.Error, so List<Error> above
     * holds these.
     */
    public class Error
    {

        /**
         * errorCode and errorMessage have no getters.
         */
        @a_2
        @c_2("ErrorCode")
        private Integer errorCode;
        @a_2
        @c_2("ErrorMessage")
        private String errorMessage;

    }
}
