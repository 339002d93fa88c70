package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

public class ApplicationVersion
{

    @a_2
    @c_2("VersionNumber")
    private String versionNumber;
    @a_2
    @c_2("DownLoadUrl")
    private String downLoadUrl;
    @a_2
    @c_2("ForceUpdate")
    private Boolean forceUpdate;
    @a_2
    @c_2("LastDateToUpdate")
    private String lastDateToUpdate;
    /**
     * A single Errors object here, not a list as in AddOrderPayfortModel.
     */
    @a_2
    @c_2("Errors")
    private Errors errors;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * Primitive boolean, so false when unset, whereas forceUpdate reads null when unset.
     */
    @a_2
    @c_2("CanRecieveOrder")
    private boolean canRecieveOrder;
    @a_2
    @c_2("ReasonForStoppingOrder")
    private String reasonForStoppingOrder;

    public boolean getCanRecieveOrder() {
        return canRecieveOrder;
    }

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Returned as raw text; nothing here parses it.
     */
    public String getLastDateToUpdate() {
        return lastDateToUpdate;
    }

    public String getReasonForStoppingOrder() {
        return reasonForStoppingOrder;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
