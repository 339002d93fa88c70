/*
 * Holds the server's version check: the latest version, the forced-update flag and its deadline,
 * and whether orders are accepted, with a reason if they are not.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApplicationVersion
{

    @Expose
    @SerializedName("VersionNumber")
    private String versionNumber;
    /**
     * downLoadUrl, errors and isSucceeded have no getters.
     */
    @Expose
    @SerializedName("DownLoadUrl")
    private String downLoadUrl;
    @Expose
    @SerializedName("ForceUpdate")
    private Boolean forceUpdate;
    @Expose
    @SerializedName("LastDateToUpdate")
    private String lastDateToUpdate;
    @Expose
    @SerializedName("Errors")
    private Errors errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * A primitive, so a missing CanRecieveOrder key leaves it false rather than null.
     */
    @Expose
    @SerializedName("CanRecieveOrder")
    private boolean canRecieveOrder;
    @Expose
    @SerializedName("ReasonForStoppingOrder")
    private String reasonForStoppingOrder;

    public boolean getCanRecieveOrder() {
        return canRecieveOrder;
    }

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Returns LastDateToUpdate as the raw string; no date parsing happens here.
     */
    public String getForceUpdateDate() {
        return lastDateToUpdate;
    }

    public String getReasonForStoppingOrder() {
        return reasonForStoppingOrder;
    }

    public String getLatestVersion() {
        return versionNumber;
    }
}
