/*
 * Gson maps a reply that lists point schemes, each holding a brand name, a discount and a percent
 * value. Callers take the list and read each scheme through its getters.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PointSchemaItems {

    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("PointsSchemaModel")
    private List<PointsSchemaModel> pointsSchemaModel = null;

    public List<PointsSchemaModel> getPointsSchemaModel() {
        return pointsSchemaModel;
    }

    /**
     * Non-static inner class; building one in Java needs an enclosing PointSchemaItems.
     */
    public class PointsSchemaModel {

        @Expose
        @SerializedName("BrandName")
        private String brandName;
        @Expose
        @SerializedName("Discount")
        private Double discount;
        /**
         * Named with the key's own spelling; both numbers are boxed and null when absent.
         */
        @Expose
        @SerializedName("PersentValue")
        private Double persentValue;

        public String getBrandName() {
            return brandName;
        }

        public Double getDiscount() {
            return discount;
        }

        public Double getPersentValue() {
            return persentValue;
        }

    }

   }
