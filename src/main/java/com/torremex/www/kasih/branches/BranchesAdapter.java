/*
 * Feeds a list with one row per branch, inflating branches_items and putting the branch name in
 * its title view. Rows are read from the adapter's own list field, not from ArrayAdapter's
 * storage, so updateBranches can swap in a new list and redraw. Drawing either of the last two
 * rows calls loadNextPage on the Branches listener, so scrolling toward the end pulls in more
 * pages.
 */
package com.torremex.www.kasih.branches;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.kasih.R;

import java.util.List;

/**
 * BranchesAdapter shows one branch name per row and asks Branches for the next page when a row
 * near the end is drawn
 */
public class BranchesAdapter extends ArrayAdapter<BranchesResponse.Branch> {

	private Context context;
	private List<BranchesResponse.Branch> branches;
	/**
	 * May be null; then no further pages are requested.
	 */
	private Branches loadMoreListener;

	public BranchesAdapter(Context context, int resource, List<BranchesResponse.Branch> objects, Branches loadMoreListener) {
		super(context, resource, objects);
		this.context = context;
		this.branches = objects;
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * The given list replaces the current one by reference; getCount, getItem and getView read it
	 * from then on, and notifyDataSetChanged makes the list redraw.
	 */
	public void updateBranches(List<BranchesResponse.Branch> objects) {
		this.branches = objects;
		notifyDataSetChanged();
	}

	@Override public BranchesResponse.Branch getItem(int position) {
		return branches.get(position);
	}

	@Override public int getCount() {
		return branches.size();
	}

	/**
	 * Ids are positions, so an id names a row only until the list changes.
	 */
	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already holds its ViewHolder in its tag, so findViewById runs once per
		// inflated row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.branches_items, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(branches.get(position).getName());

		// Ask Branches for the next page when the end of the list is near
		if (position + 2 >= getCount()) {
			// For example, with 20 branches positions 18 and 19 get here (18 + 2 >= 20); every
			// redraw of those rows calls loadNextPage again, not once per page.
			if (loadMoreListener != null) {
				loadMoreListener.loadNextPage();
			}
		}

		return convertView;
	}

	class ViewHolder {
		TextView title;
	}
}
