package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

/**
 * areasList stays null when never filled; AreasList is an inner class tied to its AreaItems
 * instance.
 */
public class AreaItems
{

    @a_2
    @c_2("AreasList")
    private List<AreasList> areasList = null;
    @a_2
    @c_2("Errors")
    private Object errors;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;

    public List<AreasList> getAreasList() {
        return areasList;
    }



    @SuppressWarnings("unused")
    public class AreasList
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
