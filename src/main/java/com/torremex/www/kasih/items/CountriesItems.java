/*
 * Holds a parsed country list, where each country gives its calling code, id and name.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Fields here carry only @SerializedName, while the other models also carry @Expose.
 */
public class CountriesItems
{

    @SerializedName("CountriesList")
    private List<CountriesList> countriesList = null;
    /**
     * errors and isSucceeded have no getters.
     */
    @SerializedName("Errors")
    private Object errors;
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    /**
     * Null when CountriesList is absent.
     */
    public List<CountriesList> getCountriesList() {
        return countriesList;
    }



    public class CountriesList
    {

        /**
         * Kept as a String, so the calling code comes back exactly as sent.
         */
        @SerializedName("CallingCode")
        private String callingCode;
        /**
         * Boxed, so it is null when Id is missing.
         */
        @SerializedName("Id")
        private Integer id;
        @SerializedName("Name")
        private String name;

        public String getCallingCode() {
            return callingCode;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
