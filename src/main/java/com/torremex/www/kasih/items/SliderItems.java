/*
 * Holds a Gson-mapped slider response. The "Data" array becomes a list of Datum slides, each with
 * an image URL, a HasProduct flag, a product item id and a product name. "Errors" maps to Error
 * entries, each holding a code and a message, and "IsSucceeded" maps to a flag. Only the slide
 * list and the slide fields have getters.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SliderItems {

    @SerializedName("Data")
    @Expose
    private List<Datum> data = null;
    @SerializedName("Errors")
    @Expose
    private List<Error> errors = null;
    @SerializedName("IsSucceeded")
    @Expose
    private Boolean isSucceeded;

    public List<Datum> getData() {
        return data;
    }



    public class Datum {

        @SerializedName("HasProduct")
        @Expose
        private Boolean hasProduct;
        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("ImageUrl")
        @Expose
        private String imageUrl;
        @SerializedName("ProductItemId")
        @Expose
        private Integer productItemId;
        @SerializedName("ProductName")
        @Expose
        private String productName;

        public Boolean getHasProduct() {
            return hasProduct;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Integer getProductItemId() {
            return productItemId;
        }

        public String getProductName() {
            return productName;
        }
    }
    public class Error {

        @SerializedName("ErrorCode")
        @Expose
        private Integer errorCode;
        @SerializedName("ErrorMessage")
        @Expose
        private String errorMessage;

    }
}
