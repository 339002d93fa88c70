package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

public class CategoriesItems
{
    @a_2
    @c_2("CategoryModel")
    private List<CategoryModel> categoryModel = null;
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
     * canOrder and canBeOrdered are held but have no getters here.
     */
    @a_2
    @c_2("CanOrder")
    private Boolean canOrder;

    public List<CategoryModel> getCategoryModel() {
        return categoryModel;
    }

    /**
     * Null when unset; unboxing it into an int throws.
     */
    public Integer getTotalNumberofResult() {
        return totalNumberofResult;
    }

    /**
     * Inner class tied to its CategoriesItems instance.
     */
    public class CategoryModel
    {

        @a_2
        @c_2("BackgroundImageUrl")
        private String backgroundImageUrl;
        @a_2
        @c_2("CanBeOrdered")
        private Boolean canBeOrdered;
        @a_2
        @c_2("EndTime")
        private String endTime;
        @a_2
        @c_2("HasSubCategory")
        private Boolean hasSubCategory;
        @a_2
        @c_2("Id")
        private Integer id;
        /**
         * Primitive boolean, so getIsMostPopular boxes it and never returns null; unset reads as
         * false.
         */
        @a_2
        @c_2("IsMostPopular")
        private boolean IsMostPopular;
        @a_2
        @c_2("Name")
        private String name;
        @a_2
        @c_2("OpeningHours")
        private String openingHours;
        @a_2
        @c_2("StartTime")
        private String startTime;

        public String getBackgroundImageUrl() {
            return backgroundImageUrl;
        }

        /**
         * Unlike getIsMostPopular, this may return null when unset.
         */
        public Boolean getHasSubCategory() {
            return hasSubCategory;
        }

        public Integer getId() {
            return id;
        }

        public Boolean getIsMostPopular() {
            return IsMostPopular;
        }

        public String getName() {
            return name;
        }

    }
}
