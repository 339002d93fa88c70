/*
 * Gson maps a reply that carries only a success flag and a list of error entries; the entry type
 * is nested in this class. Callers read both through getters after parsing.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DefaultResponse {

    @Expose
    @SerializedName("Errors")
    private List<Error> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    public List<Error> getErrors() {
        return errors;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    /**
     * Being a non-static inner class, building one in Java code needs an enclosing DefaultResponse
     * instance.
     */
    public class Error {

        /**
         * Boxed, so this stays null when the entry has no "ErrorCode" key.
         */
        @Expose
        @SerializedName("ErrorCode")
        private Integer errorCode;
        @Expose
        @SerializedName("ErrorMessage")
        private String errorMessage;

        public Integer getErrorCode() {
            return errorCode;
        }
    }
}
