package com.torremex.www.kasih.items;

import c.c.b.v.c_2;

import java.util.List;

/**
 * Fields here carry only c_2, while the other models also carry a_2.
 */
public class CountriesItems
{

    @c_2("CountriesList")
    private List<CountriesList> countriesList = null;
    @c_2("Errors")
    private Object errors;
    @c_2("IsSucceeded")
    private Boolean isSucceeded;

    public List<CountriesList> getCountriesList() {
        return countriesList;
    }



    public class CountriesList
    {

        /**
         * Held as text and returned unchanged.
         */
        @c_2("CallingCode")
        private String callingCode;
        @c_2("Id")
        private Integer id;
        @c_2("Name")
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
