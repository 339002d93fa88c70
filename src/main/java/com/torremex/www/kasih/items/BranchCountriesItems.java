/*
 * Declares a countries list response with no getters, so none of its parsed fields can be read
 * through this class.
 */
package com.torremex.www.kasih.items;

import java.util.ArrayList;
import java.util.List;

public class BranchCountriesItems
{
    private Object Errors;
    private Boolean IsSucceeded;

    private List<CountriesList> CountriesList=new ArrayList<>();

    @SuppressWarnings("unused")
    public class CountriesList
    {
        private Integer Id;

        private String Name;
    }
}
