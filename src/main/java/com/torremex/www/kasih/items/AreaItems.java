/*
 * Holds a parsed list of areas, each with an id and a name.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AreaItems
{

    @Expose
    @SerializedName("AreasList")
    private List<AreasList> areasList = null;
    /**
     * errors and isSucceeded are parsed without getters; only the list is read out.
     */
    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;

    /**
     * Null when AreasList is absent from the answer.
     */
    public List<AreasList> getAreasList() {
        return areasList;
    }



    /**
     * Id is boxed, so it is null when missing.
     */
    @SuppressWarnings("unused")
    public class AreasList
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
