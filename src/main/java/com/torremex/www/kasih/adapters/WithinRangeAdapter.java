/*
 * Lists within-range branches by name and supplies only getName; inflation, recycling and data
 * swaps come from BranchNamesAdapter.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;

import com.torremex.www.kasih.items.BranchesLocation;

import java.util.List;

/**
 * Rows of the check-in list in Master when several branches are within range.
 */
public class WithinRangeAdapter extends BranchNamesAdapter<BranchesLocation.WithinTheRangeBranch> {

    public WithinRangeAdapter(Context context, int resource, List<BranchesLocation.WithinTheRangeBranch> objects) {
        super(context, resource, objects);
    }

    @Override
    protected String getName(BranchesLocation.WithinTheRangeBranch item) {
        // Returned as is; a null name leaves the row's title blank.
        return item.getName();
    }
}
