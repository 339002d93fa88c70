/*
 * Keeps its own reference to the item list, which updateItems swaps before a redraw, and getItem
 * and getCount read that list. getView binds one basket line into a recycled row through
 * viewHolder: text fields, an image loaded by Picasso, and the optional instructions and options
 * rows, which are shown or hidden on every bind. Taps are passed on as positions to the listener
 * set with setListener.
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
import com.torremex.www.kasih.items.Basket;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Adapter for the basket lines in CheckOutOrder. Each row shows the line's name, quantity, total
 * price with its unit, image, option names and instructions, and a delete control. The image and
 * the delete control report back through OnCustomListClicked.
 */
public class OrderAdapter extends ArrayAdapter<Basket.BasketItem> {

    private Context context;
    private List<Basket.BasketItem> items;
    /**
     * Set after construction with setListener; while it is null, image and delete taps do nothing.
     */
    private OnCustomListClicked listener;

    public OrderAdapter(Context context, int resource, List<Basket.BasketItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
    }

    public void setListener(OnCustomListClicked listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list by reference; positions reported after this index the new list.
     */
    public void updateItems(List<Basket.BasketItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Basket.BasketItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a row only until the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final viewHolder holder;
        // A recycled row already holds its viewHolder in its tag, so the seven findViewById
        // lookups run once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_items, parent, false);
            holder = new viewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.quantityPlay = convertView.findViewById(R.id.quantityPlay);
            holder.price = convertView.findViewById(R.id.price);
            holder.image = convertView.findViewById(R.id.image);
            holder.addOnes = convertView.findViewById(R.id.addOnes);
            holder.specialInstructions = convertView.findViewById(R.id.specialInstructions);
            holder.delete = convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        Basket.BasketItem item = items.get(position);
        holder.title.setText(item.getItemName());
        holder.quantityPlay.setText(item.getItemQuantity());
        // Unit, then one space, then the total; for example unit "SAR" and total "12.5" give "SAR
        // 12.5".
        holder.price.setText(item.getItemPriceUnit() + " " + item.getItemTotalPrice());

        // Picasso shows place_holder while loading, scales the image to 300 by 300 pixels and sets
        // it into the row's ImageView; a new request for the same view replaces the one a recycled
        // row had.
        RequestCreator creator = Picasso.get().load(item.getItemURL());
        creator.placeholder(R.drawable.place_holder);
        creator.resize(300, 300);
        creator.into(holder.image);

        // matches("") is true only for the empty string, so any non-empty instructions, even only
        // spaces, are shown through the orderSpecialInstructions_st format.
        if (item.getItemInstructions() != null && !item.getItemInstructions().matches("")) {
            holder.specialInstructions.setText(context.getResources().getString(R.string.orderSpecialInstructions_st, item.getItemInstructions()));
            // Visibility is set in both branches because a recycled row keeps the state of the
            // item it showed last.
            holder.specialInstructions.setVisibility(View.VISIBLE);
        } else {
            holder.specialInstructions.setVisibility(View.GONE);
        }

        if (item.getItemOptions() != null && item.getItemOptions().size() > 0) {
            // Joins the option names with " , ", for example options A and B give "A , B".
            String options = "";
            for (int j = 0; j < item.getItemOptions().size(); j++) {
                options = options + (j > 0 ? " , " : "") + item.getItemOptions().get(j).getOptionName();
            }
            holder.addOnes.setText(options);
            holder.addOnes.setVisibility(View.VISIBLE);
        } else {
            holder.addOnes.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, so a recycled row reports its current position,
        // not that of the item it showed before.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDeleteClicked(position);
            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row's ImageView itself, so the listener gets the view that was
                // tapped.
                if (listener != null)
                    listener.onImageClicked(holder.image, position);
            }
        });

        return convertView;
    }

    /**
     * Filled once per inflated row and kept in the row's tag; non-static, so each holder belongs
     * to an adapter instance.
     */
    public class viewHolder {
        TextView title;
        TextView quantityPlay;
        TextView price;
        ImageView image;
        TextView addOnes;
        TextView specialInstructions;
        ImageView delete;
    }

    /**
     * Positions passed here are indexes into the adapter's current items list.
     */
    public interface OnCustomListClicked {
        void onDeleteClicked(int index);

        void onImageClicked(View view, int position);
    }
}
