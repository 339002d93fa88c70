/*
 * Gson maps a reply with a text payload under "Data", a list of error entries and a success flag.
 * Getters only read these values; nothing here sets them.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataResponse {

    @Expose
    @SerializedName("Data")
    private String data;
    @Expose
    @SerializedName("Errors")
    private List<Errors> errors = null;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    public String getData() {
        return data;
    }

    public List<Errors> getErrors() {
        return errors;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }
}
