/*
 * Renders each line of one order as a list row: name, quantity, image, price with the order's
 * currency abbreviation, optional special instructions and a comma-joined list of chosen options.
 * Rows are recycled through a view holder kept in each view's tag, so every getView call must set
 * or hide every view it touches. The row list and the order that supplies the currency live in
 * fields that updateData replaces before asking the list to redraw. Count, item lookup and row
 * binding all read those fields.
 */
package com.torremex.www.kasih.ordering;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.OrderDetailItems;
import com.torremex.www.kasih.utils.AppUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class OrderDetailsAdapter extends ArrayAdapter<OrderDetailItems.OrderItems> {


    private Context context;
    private List<OrderDetailItems.OrderItems> items;
    private OrderDetailItems orderDetailItems;
    /**
     * Scratch text rebuilt for each row that has options; getView overwrites it before use, as it
     * does totalPrice below.
     */
    private String options = new String();
    private double totalPrice;

    public OrderDetailsAdapter(@NonNull Context context, int resource, @NonNull List<OrderDetailItems.OrderItems> objects, OrderDetailItems orderDetailItems) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        this.orderDetailItems = orderDetailItems;
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when updateData swaps the list.
        return position;
    }

    @Nullable
    @Override
    public OrderDetailItems.OrderItems getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list and the currency source together; the ArrayAdapter superclass keeps the
     * list given to its constructor, but this class's count and rows read only the field.
     */
    public void updateData(List<OrderDetailItems.OrderItems> mitems, OrderDetailItems orderDetailItems) {
        items = mitems;
        this.orderDetailItems = orderDetailItems;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }


    @SuppressLint({"InflateParams", "ViewHolder"})
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        viewHolder holder;
        // Inflates and looks up child views only for a fresh row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_details_items, parent, false);
            holder = new viewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.quantityPlay = convertView.findViewById(R.id.quantityPlay);
            holder.price = convertView.findViewById(R.id.price);
            holder.image = convertView.findViewById(R.id.image);
            holder.addOnes = convertView.findViewById(R.id.addOnes);
            holder.separatorView = convertView.findViewById(R.id.separatorView);
            holder.specialInstructions = convertView.findViewById(R.id.specialInstructions);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).getName());
        totalPrice = items.get(position).getTotalPriceWithOptionItemsPrices();
        totalPrice = AppUtils.round(totalPrice, 2);
        // Shows the currency abbreviation, a space, then the rounded line total including option
        // prices.
        holder.price.setText(orderDetailItems.getCurrencyAbbreviation() + " " + totalPrice);
        // Appending an empty string makes a String; passing the int itself would call the setText
        // overload that takes a string resource id.
        holder.quantityPlay.setText(items.get(position).getQuantity() + "");


        RequestCreator placeholder = Picasso.get().load(items.get(position).getUrl());
        // Decodes the image at 300 by 300 pixels instead of its full size.
        placeholder.resize(300, 300);
        placeholder.into(holder.image);


        // matches("") is true only for the empty string, so the line shows only when instructions
        // are non-null and non-empty.
        if (items.get(position).getSpecialInstructions() != null && !items.get(position).getSpecialInstructions().matches("")) {
            String instructions = context.getResources().getString(R.string.orderSpecialInstructions_st, items.get(position).getSpecialInstructions());
            holder.specialInstructions.setText(instructions);
            holder.specialInstructions.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed because a recycled row may still show an earlier row's
            // instructions.
            holder.specialInstructions.setVisibility(View.GONE);
        }


        if (items.get(position).getOrderItemOptions().size() > 0) {
            // Reset first so names from an earlier row are not carried into this one.
            options = "";
            for (int j = 0; j < items.get(position).getOrderItemOptions().size(); j++) {
                options = options + items.get(position).getOrderItemOptions().get(j).getName() + " , ";
            }

            // Drops the last two characters of the trailing separator; for options Cheese and Ham
            // the text goes from "Cheese , Ham , " to "Cheese , Ham ".
            options = options.substring(0, options.length() - 2);
            holder.addOnes.setText(options);
            holder.addOnes.setVisibility(View.VISIBLE);
            holder.separatorView.setVisibility(View.VISIBLE);

        } else {
            // Both views are hidden together so a recycled row loses options text from its earlier
            // use.
            holder.addOnes.setVisibility(View.GONE);
            holder.separatorView.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Holds one row's child views so binding skips findViewById on recycled rows.
     */
    public class viewHolder {

        TextView title;
        TextView quantityPlay;
        TextView price;
        ImageView image;
        TextView addOnes;
        View separatorView;
        TextView specialInstructions;
    }
}
