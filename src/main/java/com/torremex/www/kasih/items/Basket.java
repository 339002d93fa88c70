/*
 * Models a basket of items and their chosen options with no Gson annotations, so a default Gson
 * maps each JSON key to the field of the same name. Every value, numbers included, is held as a
 * String, so callers parse quantities and prices themselves.
 */
package com.torremex.www.kasih.items;

import java.util.List;

@SuppressWarnings("all")
public class Basket
{
    /**
     * Matched to the key BasketItems, capital B included, and null when that key is missing.
     */
    private List<BasketItem> BasketItems = null;

    public List<BasketItem> getBasketItems() {
        return BasketItems;
    }


    public class BasketItem
    {

        private String HasOptions;
        private String ItemBrandId;
        /**
         * ItemBrandName, ItemIncludedInTotalPriceLimitation and ItemPrice are held but have no
         * getters.
         */
        private String ItemBrandName;
        private String ItemCategoryId;
        private String ItemId;
        private String ItemIncludedInTotalPriceLimitation;
        private String ItemInstructions;
        private String ItemName;
        private String ItemPrice;
        /**
         * Unlike its neighbours this field starts in lowercase, so its key is itemOptions.
         */
        private List<ItemOption> itemOptions;
        private String ItemPriceId;
        private String ItemPriceUnit;
        private String ItemQuantity;
        private String ItemTotalPrice;
        private String ItemURL;
        private String ItemUniqueId;

        public String getHasOptions() {
            return HasOptions;
        }

        public String getItemBrandId() {
            return ItemBrandId;
        }

        public String getItemCategoryId() {
            return ItemCategoryId;
        }

        public String getItemId() {
            return ItemId;
        }

        public String getItemInstructions() {
            return ItemInstructions;
        }

        public String getItemName() {
            return ItemName;
        }

        public List<ItemOption> getItemOptions() {
            return itemOptions;
        }

        public String getItemPriceId() {
            return ItemPriceId;
        }

        public String getItemPriceUnit() {
            return ItemPriceUnit;
        }

        public String getItemQuantity() {
            return ItemQuantity;
        }

        /**
         * Returned as text exactly as stored; no arithmetic with quantity or price happens here.
         */
        public String getItemTotalPrice() {
            return ItemTotalPrice;
        }

        public String getItemURL() {
            return ItemURL;
        }

        public String getItemUniqueId() {
            return ItemUniqueId;
        }

        public class ItemOption
        {

            /**
             * optionPrice has no getter, and the other three are returned as the stored strings.
             */
            private String optionId;
            private String optionName;
            private String optionParentId;
            private String optionPrice;

            public String getOptionId() {
                return optionId;
            }

            public String getOptionName() {
                return optionName;
            }

            public String getOptionParentId() {
                return optionParentId;
            }
        }


    }


}
