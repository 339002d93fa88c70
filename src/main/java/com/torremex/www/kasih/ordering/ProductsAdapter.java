/*
 * Binds product items to rows built from the product_item_header layout, showing each product's
 * image loaded through Picasso, its name, and the first entry of its price list. Rows are recycled
 * through a view holder stored in the row tag and filled by initViews on first inflation. When
 * either of the last two rows is bound, the adapter asks the owning ProductsFragment to load more,
 * and setItems swaps in a new list and refreshes the widget.
 */
package com.torremex.www.kasih.ordering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.products.ProductsFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class ProductsAdapter extends ArrayAdapter<ProductsItems.ProductItems> {

    private Context context;
    /**
     * Backing list for getCount, getItem and getView; setItems replaces this reference.
     */
    private List<ProductsItems.ProductItems> items;
    /**
     * Optional: getView checks it for null before calling loadMore, so the adapter still works
     * without a fragment but then never asks for more.
     */
    private ProductsFragment productsFragment;

    private String selectedBrandName, selectedBrandId;


    public ProductsAdapter(Context context, int resourceID, List<ProductsItems.ProductItems> objects, ProductsFragment productsFragment, String selectedBrandName, String selectedBrandId) {
        super(context, resourceID, objects);
        this.context = context;
        this.items = objects;
        this.productsFragment = productsFragment;

        this.selectedBrandName = selectedBrandName;
        this.selectedBrandId = selectedBrandId;

    }

    @Override
    public ProductsItems.ProductItems getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list and calls notifyDataSetChanged so visible rows are rebound against the new
     * items.
     */
    public void setItems(List<ProductsItems.ProductItems> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }


    /**
     * Runs once per inflated row; afterwards the holder's references are reused for every item
     * bound to that row.
     */
    private void initViews(View convertView, final viewHolder holder) {

        holder.productTitle = (TextView) convertView.findViewById(R.id.productTitle);
        holder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
        holder.priceUnitHeader = (TextView) convertView.findViewById(R.id.priceUnitHeader);
    }

    /**
     * The id is the position, so it does not stay tied to a product once the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {


        final viewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.product_item_header, parent, false);


            holder = new viewHolder();
            initViews(convertView, holder);
            convertView.setTag(holder);

        } else {
            holder = (viewHolder) convertView.getTag();
        }

        // Picasso cancels any earlier request into the same ImageView, so a recycled row ends with
        // this item's image; the placeholder shows until loading ends, and fit waits for the view
        // to be measured, then scales the image to its bounds.
        RequestCreator requestCreator = Picasso.get().load(items.get(position).getUrl());
        requestCreator.placeholder(R.drawable.place_holder);
        requestCreator.fit();
        requestCreator.into(holder.productImage);


        holder.productTitle.setText(items.get(position).getName());


        // Only the first price entry is shown. If the price list is null or empty, priceUnitHeader
        // is hidden as for a zero price, so a recycled view shows no earlier item's price.
        if (items.get(position).getProductItemPrices() != null && items.get(position).getProductItemPrices().size() > 0) {
            if (items.get(position).getProductItemPrices().get(0).getPrice() == 0)
                holder.priceUnitHeader.setVisibility(View.INVISIBLE);
            else
                holder.priceUnitHeader.setVisibility(View.VISIBLE);
            holder.priceUnitHeader.setText(items.get(position).getProductItemPrices().get(0).getPrice() + " " + items.get(position).getProductItemPrices().get(0).getCurrancyDisplayName());
        } else {
            holder.priceUnitHeader.setVisibility(View.INVISIBLE);
        }

        // With 10 products, binding position 8 or 9 calls loadMore; it fires on every such bind,
        // so loadMore may be called more than once for the same page.
        if ((position + 2) >= this.getCount()) {
            if (productsFragment != null)
                productsFragment.loadMore();
        }

        return convertView;

    }


    /**
     * Kept in the row's tag so a recycled row skips the findViewById calls in initViews.
     */
    public class viewHolder {


        private TextView productTitle, priceUnitHeader;
        private ImageView productImage;


    }


}
