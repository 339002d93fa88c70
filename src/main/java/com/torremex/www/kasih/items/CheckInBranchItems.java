/*
 * Declares a branch list with no getters; Gson matches its keys to the field names exactly,
 * lowercase errors and isSucceeded included.
 */
package com.torremex.www.kasih.items;

import java.util.ArrayList;
import java.util.List;

public class CheckInBranchItems
{
    private int TotalNumberofResult;
    private List<BranchModel> BranchModel=new ArrayList<>();
    private Object errors;
    private boolean isSucceeded;

    @SuppressWarnings("unused")
    public class BranchModel
    {
        private int Id;

        private String Name;
    }
}
