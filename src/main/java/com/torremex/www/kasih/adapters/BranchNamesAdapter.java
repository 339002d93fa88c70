/*
 * Turns a list of any branch type into one-line rows of home_branches_items, reading each row's
 * text through the subclass's getName. getItem, getCount and getView all read the items reference,
 * so updateData swaps the whole list and redraws. Rows are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.kasih.R;

import java.util.List;

/**
 * Rows of the check-in list in Master: one branch name per row. The branch types of
 * BranchesLocation share no type, so each list gets a subclass that reads the name. The click is
 * handled by Master.
 */
public abstract class BranchNamesAdapter<T> extends ArrayAdapter<T> {

    private Context context;
    private List<T> items;

    public BranchNamesAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
    }

    /**
     * Called on every bind, and the result goes straight into the title; TextView shows a null
     * result as empty text.
     */
    protected abstract String getName(T item);

    public void updateData(List<T> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The index doubles as the id, so ids shift whenever updateData changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its title; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.home_branches_items, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(getName(items.get(position)));

        return convertView;
    }

    public class ViewHolder {
        TextView title;
    }
}
