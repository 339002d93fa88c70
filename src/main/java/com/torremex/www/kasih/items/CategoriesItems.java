/*
 * Holds a parsed category list with its result count; each category gives its background image,
 * subcategory flag, id, popularity flag and name.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesItems
{
    @Expose
    @SerializedName("CategoryModel")
    private List<CategoryModel> categoryModel = null;
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("TotalNumberofResult")
    private Integer totalNumberofResult;
    /**
     * canOrder, errors and isSucceeded have no getters here.
     */
    @Expose
    @SerializedName("CanOrder")
    private Boolean canOrder;

    public List<CategoryModel> getCategoryModel() {
        return categoryModel;
    }

    /**
     * Boxed, so it is null when TotalNumberofResult is absent; unbox it only after a check.
     */
    public Integer getTotalNumberofResult() {
        return totalNumberofResult;
    }

    public class CategoryModel
    {

        @Expose
        @SerializedName("BackgroundImageUrl")
        private String backgroundImageUrl;
        /**
         * canBeOrdered, endTime, openingHours and startTime are parsed but not exposed.
         */
        @Expose
        @SerializedName("CanBeOrdered")
        private Boolean canBeOrdered;
        @Expose
        @SerializedName("EndTime")
        private String endTime;
        @Expose
        @SerializedName("HasSubCategory")
        private Boolean hasSubCategory;
        @Expose
        @SerializedName("Id")
        private Integer id;
        /**
         * A primitive, so a missing IsMostPopular key leaves it false.
         */
        @Expose
        @SerializedName("IsMostPopular")
        private boolean IsMostPopular;
        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("OpeningHours")
        private String openingHours;
        @Expose
        @SerializedName("StartTime")
        private String startTime;

        public String getBackgroundImageUrl() {
            return backgroundImageUrl;
        }

        /**
         * May return null, unlike getIsMostPopular.
         */
        public Boolean getHasSubCategory() {
            return hasSubCategory;
        }

        /**
         * Null when the category JSON has no Id.
         */
        public Integer getId() {
            return id;
        }

        /**
         * Boxes the primitive field, so it never returns null.
         */
        public Boolean getIsMostPopular() {
            return IsMostPopular;
        }

        public String getName() {
            return name;
        }

    }
}
