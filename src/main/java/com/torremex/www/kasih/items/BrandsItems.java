package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

/**
 * No getters are declared anywhere in this class or in BrandModel.
 */
@SuppressWarnings("all")
public class BrandsItems
{

    @a_2
    @c_2("BrandModel")
    private List<BrandModel> brandModel = null;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("TotalNumberofResult")
    private Integer totalNumberofResult;

    /**
     * Inner, not static: each BrandModel holds a reference to its BrandsItems.
     */
    public class BrandModel
    {

        @a_2
        @c_2("CloseTime")
        private String closeTime;
        /**
         * Wrapper Booleans here are null when unset.
         */
        @a_2
        @c_2("HasDailyDish")
        private Boolean hasDailyDish;
        @a_2
        @c_2("Id")
        private Integer id;
        @a_2
        @c_2("ImageUrl")
        private String imageUrl;
        @a_2
        @c_2("IsOpen")
        private Boolean isOpen;
        @a_2
        @c_2("MostPopularImageUrl")
        private String mostPopularImageUrl;
        @a_2
        @c_2("MostPopularText")
        private String mostPopularText;
        @a_2
        @c_2("Name")
        private String name;
        @a_2
        @c_2("OpenTime")
        private String openTime;
        @a_2
        @c_2("OpeningHours")
        private String openingHours;

    }
}
