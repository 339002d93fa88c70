package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

/**
 * The nested classes are inner, not static: each instance holds its enclosing
 * AddToBasketNetworkItems, and creating one outside needs an outer instance, as in outer.new
 * OptionItems().
 */
@SuppressWarnings("unused")
public class AddToBasketNetworkItems
{

    @a_2
    @c_2("CategoryId")
    private Integer categoryId;
    @a_2
    @c_2("Description")
    private String description;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("HasOptions")
    private Boolean hasOptions;
    @a_2
    @c_2("Id")
    private Integer id;
    @a_2
    @c_2("IncludedInTotalPriceLimitation")
    private Boolean includedInTotalPriceLimitation;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("Label")
    private String label;
    @a_2
    @c_2("Name")
    private String name;
    @a_2
    @c_2("OrderTotalPriceLimitation")
    private Double orderTotalPriceLimitation;
    /**
     * These lists start as null and stay null when never filled; callers must check before
     * iterating.
     */
    @a_2
    @c_2("ProductItemImageModel")
    private List<ProductItemImageModel> productItemImageModel = null;
    @a_2
    @c_2("ProductItemOptions")
    private List<ProductItemOptions> productItemOptions = null;
    @a_2
    @c_2("ProductItemPriceModel")
    private List<ProductItemPriceModel> productItemPriceModel = null;
    @a_2
    @c_2("Url")
    private String url;

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Boolean wrapper, null when unset, so unboxing it in a condition throws.
     */
    public Boolean getHasOptions() {
        return hasOptions;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIncludedInTotalPriceLimitation() {
        return includedInTotalPriceLimitation;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when unset; unboxing into a double throws.
     */
    public Double getOrderTotalPriceLimitation() {
        return orderTotalPriceLimitation;
    }

    public List<ProductItemImageModel> getProductItemImageModel() {
        return productItemImageModel;
    }

    public List<ProductItemOptions> getProductItemOptions() {
        return productItemOptions;
    }

    public List<ProductItemPriceModel> getProductItemPriceModel() {
        return productItemPriceModel;
    }

    public String getUrl() {
        return url;
    }



    @SuppressWarnings("unused")
    public class ProductItemImageModel
    {

        @a_2
        @c_2("Id")
        private Integer id;
        @a_2
        @c_2("Url")
        private String url;

        public String getUrl() {
            return url;
        }

    }


    /**
     * getOptionItems may return null, and optionName is held without a getter.
     */
    @SuppressWarnings("unused")
    public class ProductItemOptions
    {

        @a_2
        @c_2("OptionId")
        private Integer optionId;
        @a_2
        @c_2("OptionItems")
        private List<OptionItems> optionItems;
        @a_2
        @c_2("OptionLable")
        private String optionLable;
        @a_2
        @c_2("OptionName")
        private String optionName;
        @a_2
        @c_2("OptionType")
        private Integer optionType;

        public Integer getOptionId() {
            return optionId;
        }

        public List<OptionItems> getOptionItems() {
            return optionItems;
        }

        public String getOptionLable() {
            return optionLable;
        }

        public Integer getOptionType() {
            return optionType;
        }

    }


    /**
     * Price and id are wrappers and may be null; with no setters, nothing in this class changes
     * them.
     */
    @SuppressWarnings("unused")
    public class ProductItemPriceModel
    {

        @a_2
        @c_2("CurrancyDisplayName")
        private String currancyDisplayName;
        @a_2
        @c_2("Id")
        private Integer id;
        @a_2
        @c_2("Price")
        private Double price;
        @a_2
        @c_2("Size")
        private String size;

        public String getCurrancyDisplayName() {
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

        @a_2
        @c_2("Name")
        private String name;
        @a_2
        @c_2("Price")
        private Double price;
        @a_2
        @c_2("ProductOptionItemId")
        private Integer productOptionItemId;
        /**
         * Unlike the fields above it carries no annotations; it starts false and changes only
         * through setIsSelected.
         */
        private boolean IsSelected=false;

        public boolean getIsSelected() {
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
         * The setters change this object in place, so every holder of the same instance sees the
         * new value.
         */
        public void setIsSelected(boolean isSelected) {
            IsSelected = isSelected;
        }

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
