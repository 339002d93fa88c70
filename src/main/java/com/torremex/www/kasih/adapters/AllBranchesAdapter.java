/*
 * Adapts BranchesLocation.AllBranches items to BranchNamesAdapter by giving it each branch's name
 * through getName; the layout and the list pass through unchanged.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;

import com.torremex.www.kasih.items.BranchesLocation;

import java.util.List;

/**
 * Rows of the check-in list in Master when every branch is offered.
 */
public class AllBranchesAdapter extends BranchNamesAdapter<BranchesLocation.AllBranches> {

    public AllBranchesAdapter(Context context, int resource, List<BranchesLocation.AllBranches> objects) {
        super(context, resource, objects);
    }

    @Override
    protected String getName(BranchesLocation.AllBranches item) {
        return item.getName();
    }
}
