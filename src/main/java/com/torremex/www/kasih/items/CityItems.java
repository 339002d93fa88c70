package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

public class CityItems
{

    /**
     * Null when never filled; check before iterating.
     */
    @a_2
    @c_2("CitiesList")
    private List<CitiesList> citiesList = null;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;

    public List<CitiesList> getCitiesList() {
        return citiesList;
    }



    /**
     * Inner class: each CitiesList entry holds its CityItems instance.
     */
    public class CitiesList
    {

        @a_2
        @c_2("Id")
        private Integer id;
        @a_2
        @c_2("Name")
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
