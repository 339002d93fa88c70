/*
 * Binds a list of user orders to list rows, one recycled row layout per order. getView fills a
 * view holder cached in the row's tag with the order number, the creation and delivery dates, and
 * a status icon and label chosen by the numeric status id. The re-order and rate buttons appear
 * only for status 6. Taps on the three row buttons go, with the row position, to an optional
 * OnCustomListClicked listener. Binding either of the last two rows asks the OrderHistory owner to
 * load more orders, and setItems swaps in a new list and refreshes the widget.
 */
package com.torremex.www.kasih.ordering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.OrderHistoryItems;
import com.torremex.www.kasih.utils.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderHistoryAdapter extends ArrayAdapter<OrderHistoryItems.UserOrderModel> {


    private Context context;
    /**
     * Backing list read by getCount, getItem and getView; setItems replaces this reference, so the
     * list given to the constructor is read only until then.
     */
    private List<OrderHistoryItems.UserOrderModel> items;
    /**
     * May stay null; each click handler checks it before calling, so taps made before a listener
     * is set are dropped.
     */
    private OnCustomListClicked listener;
    /**
     * Receives loadMoreOrders calls from getView without a null check, so it must be non-null.
     */
    private OrderHistory orderHistory;

    public OrderHistoryAdapter(Context context, int resourceID, List<OrderHistoryItems.UserOrderModel> objects, OrderHistory orderHistory) {
        super(context, resourceID, objects);
        this.context = context;
        this.items = objects;
        this.orderHistory = orderHistory;


    }

    public void setOnCustomListClickedListener(OnCustomListClicked listener) {
        this.listener = listener;
    }

    @Override
    public OrderHistoryItems.UserOrderModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list and calls notifyDataSetChanged so the widget asks getCount again and
     * rebinds the visible rows.
     */
    public void setItems(List<OrderHistoryItems.UserOrderModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The id is the position, so it names a slot rather than an order and can point at a different
     * order after setItems.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {


        final viewHolder holder;
        // Inflate and look up child views only when there is no recycled row; a recycled row
        // already carries its holder in its tag, set below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false applies the layout params from the row XML
            // without adding the row to the list here.
            convertView = inflater.inflate(R.layout.order_history_items, parent, false);


            holder = new viewHolder();
            holder.OrderIdTxt = (TextView) convertView.findViewById(R.id.OrderIdTxt);
            holder.DateTxt = (TextView) convertView.findViewById(R.id.DateTxt);
            holder.DeliveryDateTxt = (TextView) convertView.findViewById(R.id.DeliveryDateTxt);
            holder.orderStatusTxt = (TextView) convertView.findViewById(R.id.orderStatusTxt);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.ViewOrderLayout = (LinearLayout) convertView.findViewById(R.id.ViewOrderLayout);
            holder.RateOrderLayout = (LinearLayout) convertView.findViewById(R.id.RateOrderLayout);
            holder.ReOrderLayout = (LinearLayout) convertView.findViewById(R.id.ReOrderLayout);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }


        // Each text is a localized label, a space, then the value; the creation time goes through
        // formatTimeWithOffset while the delivery time goes through formatTime.
        holder.OrderIdTxt.setText(context.getResources().getString(R.string.OrderNumber_st) + " " + items.get(position).getId());
        holder.DateTxt.setText(context.getResources().getString(R.string.CreationDate_st) + " " + DateUtils.formatDay(items.get(position).getCreationDate()) + " " + DateUtils.formatTimeWithOffset(items.get(position).getCreationDate()));
        holder.DeliveryDateTxt.setText(context.getResources().getString(R.string.DeliveryDate_st) + " " + DateUtils.formatDay(items.get(position).getDeliveryDate()) + " " + DateUtils.formatTime(items.get(position).getDeliveryDate()));

        // Both optional buttons are hidden first because a recycled row may still show them from a
        // closed order; only case 6 turns them back on.
        holder.RateOrderLayout.setVisibility(View.GONE);
        holder.ReOrderLayout.setVisibility(View.GONE);

        // Example: status 6 with getIsRated false shows both re-order and rate, and the same order
        // once rated shows only re-order.
        switch (items.get(position).getStatusID()) {

            case 1:
                Picasso.get().load(R.drawable.pending_for_review).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.PendingForReview_st));
                break;

            case 2:
                Picasso.get().load(R.drawable.approved).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.Approved_st));
                break;

            case 3:
                Picasso.get().load(R.drawable.order_is_cooked).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderInKitchen_st));
                break;

            case 4:
                Picasso.get().load(R.drawable.delivery_icon).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderReadyForDelivery_st));
                break;

            case 5:
                Picasso.get().load(R.drawable.canceled).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderIsCanceled_st));
                break;

            case 6:
                holder.ReOrderLayout.setVisibility(View.VISIBLE);

                if (!items.get(position).getIsRated()) {
                    holder.RateOrderLayout.setVisibility(View.VISIBLE);
                }

                Picasso.get().load(R.drawable.closed).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderIsClosed_st));
                break;
        }


        // Handlers are set again on every bind so each one captures this call's position, not the
        // position the recycled row was first built for.
        holder.ViewOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listener != null)
                    listener.onViewOrderClick(position);
            }
        });


        holder.RateOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listener != null)
                    listener.onRateOrderClick(position);
            }
        });


        holder.ReOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listener != null)
                    listener.onReOrderClick(position);
            }
        });


        // With 20 orders, binding position 18 or 19 meets position + 2 >= 20 and calls
        // loadMoreOrders; this runs on every such bind, not once per page.
        if ((position + 2) >= this.getCount())
            orderHistory.loadMoreOrders();


        return convertView;

    }

    /**
     * Stored in the row's tag so rebinding skips the findViewById lookups.
     */
    public class viewHolder {

        TextView OrderIdTxt, DateTxt, DeliveryDateTxt, orderStatusTxt;
        LinearLayout ViewOrderLayout, RateOrderLayout, ReOrderLayout;
        ImageView image;


    }


    /**
     * Implemented by the screen that hosts the list; each method gets the adapter position of the
     * tapped row, which indexes the current items list.
     */
    public interface OnCustomListClicked {
        void onViewOrderClick(int position);

        void onRateOrderClick(int position);

        void onReOrderClick(int position);
    }

}
