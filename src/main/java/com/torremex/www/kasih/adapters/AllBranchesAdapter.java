package com.torremex.www.kasih.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.BranchesLocation;

import java.util.List;

/**
 * Rows of the check-in list in Master when every branch is offered: one name per branch. The
 * click is handled by Master.
 */
public class AllBranchesAdapter extends ArrayAdapter<BranchesLocation.AllBranches> {

    private Context context;
    private List<BranchesLocation.AllBranches> items;

    public AllBranchesAdapter(Context context, int resource, List<BranchesLocation.AllBranches> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
    }

    public void updateData(List<BranchesLocation.AllBranches> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }

    @Override
    public BranchesLocation.AllBranches getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.home_branches_items, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).getName());

        return convertView;
    }

    public class ViewHolder {
        TextView title;
    }
}
