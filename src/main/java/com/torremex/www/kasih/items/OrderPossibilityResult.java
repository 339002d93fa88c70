/*
 * Gson maps whether an order can be placed or delivered, along with two date windows. All dates
 * stay as raw server text, and callers read the window bounds through getters.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderPossibilityResult {
    /**
     * Both flags are boxed, so either one is null when the key is missing.
     */
    @Expose
    @SerializedName("CanDeliver")
    private Boolean canDeliver;
    @Expose
    @SerializedName("CanOrder")
    private Boolean canOrder;

    /**
     * The delivery window and the order window (FromDate, ToDate) are separate ranges, each taken
     * as sent.
     */
    @Expose
    @SerializedName("DeliveryFromDate")
    private String deliveryFromDate;

    @Expose
    @SerializedName("DeliveryToDate")
    private String deliveryToDate;

    @Expose
    @SerializedName("FromDate")
    private String fromDate;

    @Expose
    @SerializedName("ToDate")
    private String toDate;

    public String getDeliveryFromDate() {
        return deliveryFromDate;
    }

    public String getDeliveryToDate() {
        return deliveryToDate;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }


}
