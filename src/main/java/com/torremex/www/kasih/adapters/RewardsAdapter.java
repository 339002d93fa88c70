/*
 * Binds each user reward to a rewards_items row and drives paging. getView calls loadNextPage on
 * the activity given at construction whenever either of the last two rows is bound. Rows then
 * arrive through updateData, which swaps in the list and redraws. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.RewardsListActivity;
import com.torremex.www.kasih.items.RewardItems;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Rows of the user's rewards: image, title, description and expiry date. Taken or expired
 * rewards are dimmed. Binding a row near the end asks RewardsListActivity for the next page.
 */
public class RewardsAdapter extends ArrayAdapter<RewardItems.RewardModel> {

    private Context context;
    private List<RewardItems.RewardModel> items;
    /**
     * May be null, in which case the adapter never asks for more pages.
     */
    private RewardsListActivity loadMoreListener;

    public RewardsAdapter(Context context, int resource, List<RewardItems.RewardModel> objects, RewardsListActivity loadMoreListener) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        this.loadMoreListener = loadMoreListener;
    }

    public void updateData(List<RewardItems.RewardModel> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }

    @Override
    public RewardItems.RewardModel getItem(int position) {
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
            convertView = inflater.inflate(R.layout.rewards_items, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RewardItems.RewardModel reward = items.get(position);
        holder.title.setText(reward.getTitle());
        holder.description.setText(reward.getDescription());
        holder.dateText.setText(reward.getExpiryDate());

        RequestCreator creator = Picasso.get().load(reward.getImageUrl());
        creator.placeholder(R.drawable.place_holder);
        creator.into(holder.image);

        // Boolean.TRUE.equals treats a null flag as false, so a reward with missing flags shows at
        // full alpha.
        boolean used = Boolean.TRUE.equals(reward.getHasTaken()) || Boolean.TRUE.equals(reward.getIsExpired());
        // Alpha is set on every bind, not only for used rewards, because the view may be recycled
        // from a dimmed row.
        convertView.setAlpha(used ? 0.5f : 1f);

        // Example: with 20 items, positions 18 and 19 trigger (18 + 2 >= 20) but 17 does not; with
        // one or two items every bind triggers. This runs on each bind of those rows, so scrolling
        // back and forth there calls loadNextPage again.
        if (position + 2 >= getCount()) {
            if (loadMoreListener != null) {
                loadMoreListener.loadNextPage();
            }
        }

        return convertView;
    }

    public class ViewHolder {
        ImageView image;
        TextView title, description, dateText;
    }
}
