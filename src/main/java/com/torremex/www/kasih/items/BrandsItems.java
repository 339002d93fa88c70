/*
 * Declares a brand list answer with per-brand hours, open state and popular-item fields, but
 * defines no getters, so parsed values cannot be read through this class.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("all")
public class BrandsItems
{

    @Expose
    @SerializedName("BrandModel")
    private List<BrandModel> brandModel = null;
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    /**
     * Boxed, so it stays null when TotalNumberofResult is missing.
     */
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;

    /**
     * BrandModel likewise has no getters; Gson fills its fields through reflection.
     */
    public class BrandModel
    {

        @Expose
        @SerializedName("CloseTime")
        private String closeTime;
        @Expose
        @SerializedName("HasDailyDish")
        private Boolean hasDailyDish;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("ImageUrl")
        private String imageUrl;
        /**
         * Boolean rather than boolean, so a missing IsOpen gives null.
         */
        @Expose
        @SerializedName("IsOpen")
        private Boolean isOpen;
        /**
         * MostPopularImageUrl and MostPopularText arrive as plain strings.
         */
        @Expose
        @SerializedName("MostPopularImageUrl")
        private String mostPopularImageUrl;
        @Expose
        @SerializedName("MostPopularText")
        private String mostPopularText;
        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("OpenTime")
        private String openTime;
        @Expose
        @SerializedName("OpeningHours")
        private String openingHours;

    }
}
