/*
 * Holds a parsed address list response and gives each address's text, city name, delivery fee, id
 * and name.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressItems
{
    @Expose
    @SerializedName("Addresses")
    private List<Address> addresses = null;
    /**
     * Untyped and without a getter; only the list and the success flag are read out.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Null, not false, when IsSucceeded is missing.
     */
    public Boolean getIsSucceeded() {
        return isSucceeded;
    }



    /**
     * cityId and phone are parsed but have no getters.
     */
    @SuppressWarnings("unused")
    public class Address
    {

        @Expose
        @SerializedName("Address")
        private String address;
        @Expose
        @SerializedName("CityId")
        private Integer cityId;
        @Expose
        @SerializedName("CityName")
        private String cityName;
        @Expose
        @SerializedName("DeliveryFees")
        private Double deliveryFees;
        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("Phone")
        private String phone;

        public String getAddress() {
            return address;
        }

        public String getCityName() {
            return cityName;
        }

        /**
         * A Double that is null when DeliveryFees is absent, so any sum must check it before
         * unboxing.
         */
        public Double getDeliveryFees() {
            return deliveryFees;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
