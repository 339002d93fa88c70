/*
 * Feeds the category ListView: it inflates one row per category, fills its title and background
 * image, and asks CategoriesFragment for the next page when a row near the end is drawn. Rows are
 * read from its own categories field rather than ArrayAdapter storage, so getCount, getItem and
 * getView follow whichever list updateCategories last set.
 */
package com.torremex.www.kasih.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.CategoriesItems;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<CategoriesItems.CategoryModel> {

    /**
     * The fragment's list reference, so rows appended there show up here without copying.
     */
    private List<CategoriesItems.CategoryModel> categories;
    private Context context;
    private CategoriesFragment loadMoreListener;
    public CategoryAdapter(Context context, int resource, List<CategoriesItems.CategoryModel> objects, CategoriesFragment loadMoreListener,String brandName, String brandId) {
        super(context, resource, objects);
        this.context = context;
        this.categories = objects;
        this.loadMoreListener = loadMoreListener;
    }
    @Override
    public CategoriesItems.CategoryModel getItem(int position) {
        return categories.get(position);
    }

    /**
     * Swaps the list reference and redraws. The fragment passes the same list after each appended
     * page.
     */
    public void updateCategories(List<CategoriesItems.CategoryModel> objects) {
        this.categories = objects;
        notifyDataSetChanged();
    }
    @Override
    public int getCount(){
        return categories.size();
    }

    @Override
    public long getItemId(int position){
        // A row's id is its position, so the id changes whenever the rows before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // Only new rows inflate the layout and cache their view lookups in a ViewHolder tag.
        // Recycled rows reuse the holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sub_categories_items, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(categories.get(position).getName().toUpperCase());

        // The placeholder shows while Picasso loads, and fit with centerCrop sizes the image to
        // the ImageView's bounds.
        RequestCreator creator = Picasso.get().load(categories.get(position).getBackgroundImageUrl());
        creator.placeholder(R.drawable.long_place_holder);
        creator.fit();
        creator.centerCrop();
        creator.into(holder.image);

        // Ask the fragment for the next page when the end of the list is near
        if (position + 2 >= getCount()) {
            // Example: with 20 rows, drawing positions 18 and 19 meets position + 2 >= 20. The
            // fragment's loading flag turns the second call into a no-op.
            if (loadMoreListener != null) {
                loadMoreListener.loadNextPage();
            }
        }

        return convertView;
    }

    public class ViewHolder {
        TextView title;
        ImageView image;
    }
}
