package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

public class AddressItems
{
    @a_2
    @c_2("Addresses")
    private List<Address> addresses = null;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Null when unset.
     */
    public Boolean getIsSucceeded() {
        return isSucceeded;
    }



    /**
     * Inner class: each Address keeps a reference to its AddressItems.
     */
    @SuppressWarnings("unused")
    public class Address
    {

        @a_2
        @c_2("Address")
        private String address;
        /**
         * cityId has no getter; only cityName is exposed.
         */
        @a_2
        @c_2("CityId")
        private Integer cityId;
        @a_2
        @c_2("CityName")
        private String cityName;
        /**
         * Null when unset; unboxing it into a sum throws rather than adding 0.
         */
        @a_2
        @c_2("DeliveryFees")
        private Double deliveryFees;
        @a_2
        @c_2("Id")
        private Integer id;
        @a_2
        @c_2("Name")
        private String name;
        @a_2
        @c_2("Phone")
        private String phone;

        public String getAddress() {
            return address;
        }

        public String getCityName() {
            return cityName;
        }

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
