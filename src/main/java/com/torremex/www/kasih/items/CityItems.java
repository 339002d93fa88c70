/*
 * Holds a parsed list of cities, each with an id and a name.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CityItems
{

    @Expose
    @SerializedName("CitiesList")
    private List<CitiesList> citiesList = null;
    /**
     * errors and isSucceeded are parsed but have no getters.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    /**
     * Null when CitiesList is absent, while an empty JSON array gives an empty list.
     */
    public List<CitiesList> getCitiesList() {
        return citiesList;
    }



    public class CitiesList
    {

        @Expose
        @SerializedName("Id")
        private Integer id;
        @Expose
        @SerializedName("Name")
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
