/*
 * Maps a product's JSON details, with its images, prices and selectable options, onto nested Gson
 * models. Getters return fields exactly as parsed, so an absent key gives null. Some getters are
 * named differently from their keys: getTotalPriceLimit reads OrderTotalPriceLimitation,
 * getVideoUrl reads Url, and getPrices and getOptions read the price and option lists. OptionItems
 * alone adds a selection flag with no @SerializedName key, plus setters that callers use to change
 * options in place.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AddToBasketNetworkItems
{

    @Expose
    @SerializedName("CategoryId")
    private Integer categoryId;
    @Expose
    @SerializedName("Description")
    private String description;
    /**
     * Kept as an untyped Object with no getter; Gson fills it with whatever JSON structure
     * arrives.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("HasOptions")
    private Boolean hasOptions;
    @Expose
    @SerializedName("Id")
    private Integer id;
    @Expose
    @SerializedName("IncludedInTotalPriceLimitation")
    private Boolean includedInTotalPriceLimitation;
    /**
     * isSucceeded and label are parsed but have no getters.
     */
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("Label")
    private String label;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("OrderTotalPriceLimitation")
    private Double orderTotalPriceLimitation;
    @Expose
    @SerializedName("ProductItemImageModel")
    private List<ProductItemImageModel> productItemImageModel = null;
    @Expose
    @SerializedName("ProductItemOptions")
    private List<ProductItemOptions> productItemOptions = null;
    @Expose
    @SerializedName("ProductItemPriceModel")
    private List<ProductItemPriceModel> productItemPriceModel = null;
    @Expose
    @SerializedName("Url")
    private String url;

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the boxed value, so using it directly in a condition throws NullPointerException
     * when HasOptions was absent.
     */
    public Boolean hasOptions() {
        return hasOptions;
    }

    public Integer getId() {
        return id;
    }

    public Boolean isIncludedInTotalPriceLimitation() {
        return includedInTotalPriceLimitation;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads OrderTotalPriceLimitation and returns null when that key is missing, so check it
     * before unboxing.
     */
    public Double getTotalPriceLimit() {
        return orderTotalPriceLimitation;
    }

    public List<ProductItemImageModel> getProductItemImageModel() {
        return productItemImageModel;
    }

    /**
     * Returns the list object as parsed, so changes made to its OptionItems stay in this model.
     */
    public List<ProductItemOptions> getOptions() {
        return productItemOptions;
    }

    public List<ProductItemPriceModel> getPrices() {
        return productItemPriceModel;
    }

    /**
     * Returns the value stored under the Url key.
     */
    public String getVideoUrl() {
        return url;
    }



    @SuppressWarnings("unused")
    public class ProductItemImageModel
    {

        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("Url")
        private String url;

        public String getUrl() {
            return url;
        }

    }


    /**
     * getItems may return null.
     */
    @SuppressWarnings("unused")
    public class ProductItemOptions
    {

        @Expose
        @SerializedName("OptionId")
        private Integer optionId;
        @Expose
        @SerializedName("OptionItems")
        private List<OptionItems> optionItems;
        @Expose
        @SerializedName("OptionLable")
        private String optionLable;
        @Expose
        @SerializedName("OptionName")
        private String optionName;
        @Expose
        @SerializedName("OptionType")
        private Integer optionType;

        public Integer getOptionId() {
            return optionId;
        }

        public List<OptionItems> getItems() {
            return optionItems;
        }

        public String getOptionLable() {
            return optionLable;
        }

        public String getName() {
            return optionName;
        }

        public Integer getType() {
            return optionType;
        }

    }


    @SuppressWarnings("unused")
    public class ProductItemPriceModel
    {

        /**
         * CurrancyDisplayName is read through getUnit, while Size has no getter.
         */
        @Expose
        @SerializedName("CurrancyDisplayName")
        private String currancyDisplayName;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("Price")
        private Double price;
        @Expose
        @SerializedName("Size")
        private String size;

        public String getUnit() {
            return currancyDisplayName;
        }

        public Integer getId() {
            return id;
        }

        public Double getPrice() {
            return price;
        }

    }


    @SuppressWarnings("unused")
    public class OptionItems
    {

        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("Price")
        private Double price;
        @Expose
        @SerializedName("ProductOptionItemId")
        private Integer productOptionItemId;
        private boolean IsSelected=false;

        public boolean isSelected() {
            return IsSelected;
        }

        public String getName() {
            return name;
        }

        public Double getPrice() {
            return price;
        }

        public Integer getProductOptionItemId() {
            return productOptionItemId;
        }

        /**
         * Mutates this parsed object in place, so every holder of the same OptionItems sees the
         * new selection.
         */
        public void setSelected(boolean isSelected) {
            IsSelected = isSelected;
        }

        /**
         * These setters let callers build or overwrite an option outside JSON parsing.
         */
        public void setName(String name) {
            this.name = name;
        }

        public void setPrice(Double price) {
            this.price = price;
        }

        public void setProductOptionItemId(Integer productOptionItemId) {
            this.productOptionItemId = productOptionItemId;
        }
    }
}
