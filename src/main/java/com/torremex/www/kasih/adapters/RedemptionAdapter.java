/*
 * Binds each redemption reward to a reward_wallet_items row and reports taps back through
 * OnRedeemListener, which the owner sets after construction. Rows are recycled through a
 * ViewHolder kept in the view's tag. Every bind rewrites the text, image, alpha and both click
 * listeners, so nothing from the row's previous reward survives. updateData replaces the rewards
 * but keeps the points value given to the constructor.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.RedemptionRewardsModel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Rows of the reward wallet: image, title, description, cost in points and a Redeem button.
 * Rewards that cost more than currentPoints have their button dimmed; RewardWallet still decides
 * on the click.
 */
public class RedemptionAdapter extends ArrayAdapter<RedemptionRewardsModel.Datum> {

    private Context context;
    private List<RedemptionRewardsModel.Datum> items;
    /**
     * Fixed at construction and untouched by updateData, so a changed balance needs a new adapter
     * before the dimming follows it.
     */
    private int currentPoints;
    /**
     * May stay null, in which case both clicks do nothing.
     */
    private OnRedeemListener listener;

    public RedemptionAdapter(Context context, int resource, List<RedemptionRewardsModel.Datum> objects, int currentPoints) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        this.currentPoints = currentPoints;
    }

    public void setOnRedeemListener(OnRedeemListener listener) {
        this.listener = listener;
    }

    public void updateData(List<RedemptionRewardsModel.Datum> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }

    @Override
    public RedemptionRewardsModel.Datum getItem(int position) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.reward_wallet_items, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.pointsText = (TextView) convertView.findViewById(R.id.pointsText);
            holder.redeemButton = (Button) convertView.findViewById(R.id.redeemButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RedemptionRewardsModel.Datum reward = items.get(position);
        holder.title.setText(reward.getTitle());
        holder.description.setText(reward.getDescription());
        // Concatenating with an empty string prints a null cost as the text null instead of
        // throwing.
        holder.pointsText.setText("" + reward.getNumberOfPoints());
        // Example: with currentPoints 300, a 500-point reward gets alpha 0.5, while a 300- or
        // 200-point one gets full alpha. A null cost also gets full alpha, because the null check
        // runs first and keeps the boxed cost from being unboxed.
        holder.redeemButton.setAlpha(reward.getNumberOfPoints() != null && reward.getNumberOfPoints() > currentPoints ? 0.5f : 1f);

        // Picasso cancels any load still pending for this ImageView, so a recycled row does not
        // end up showing the previous reward's picture. The placeholder stays until the new image
        // arrives.
        RequestCreator creator = Picasso.get().load(reward.getImageUrl());
        creator.placeholder(R.drawable.place_holder);
        creator.into(holder.image);

        // The position is captured on every bind, so a recycled row reports the item it shows now.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(holder.image, position);
            }
        });
        holder.redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRedeemClick(position);
            }
        });

        return convertView;
    }

    public class ViewHolder {
        ImageView image;
        TextView title, description, pointsText;
        Button redeemButton;
    }

    /**
     * Implemented by the owning screen. Positions index the adapter's current list, so
     * getItem(position) returns the reward that was tapped.
     */
    public interface OnRedeemListener {
        void onItemClick(View view, int position);

        void onRedeemClick(int position);
    }
}
