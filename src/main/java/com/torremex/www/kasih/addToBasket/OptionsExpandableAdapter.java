/*
 * Feeds an expandable list in which each option group from the product is a bold header and each
 * of its items is a row. A row shows the item name, a two-decimal price hidden when zero, and
 * either a checkbox or a radio button depending on the group type. Every group and child lookup
 * indexes directly into the list returned by getOptions, so list positions follow that list's
 * order. Rows are recycled through a view holder kept in each view's tag. The checked state shown
 * comes only from each item's isSelected flag when the row is bound.
 */
package com.torremex.www.kasih.addToBasket;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.AddToBasketNetworkItems;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This file helps to show food options and sub options
 */
public class OptionsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to obtain the layout inflater in getChildView and getGroupView.
     */
    private Context _context;

    private List<AddToBasketNetworkItems.OptionItems> optionGroups=new ArrayList<>();
    /**
     * Backs getGroup, getChild and both counts, so group and child positions are plain indexes
     * into this list and its items lists.
     */
    private List<AddToBasketNetworkItems.ProductItemOptions> productGroups;

    public OptionsExpandableAdapter(Context context, AddToBasketNetworkItems object) {
        this._context = context;
        this.productGroups = object.getOptions();

        AddToBasketNetworkItems.OptionItems optionItem=new AddToBasketNetworkItems().new OptionItems();

        for (int i=0;i<object.getOptions().size();i++){
            for (int j=0;j<object.getOptions().get(i).getItems().size();j++){
                optionItem.setProductOptionItemId(object.getOptions().get(i).getItems().get(j).getProductOptionItemId());
                optionItem.setName(object.getOptions().get(i).getItems().get(j).getName());
                optionItem.setPrice(object.getOptions().get(i).getItems().get(j).getPrice());
                optionItem.setSelected(object.getOptions().get(i).getItems().get(j).isSelected());
            }

            optionGroups.add(i,optionItem);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // There is no bounds check, so a position outside either list throws
        // IndexOutOfBoundsException.
        return this.productGroups.get(groupPosition).getItems()
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the child position; since hasStableIds returns false, ids need not
        // survive data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // These casts assume every group is a ProductItemOptions and every item in its list is an
        // OptionItems.
        final AddToBasketNetworkItems.OptionItems childText = (AddToBasketNetworkItems.OptionItems) getChild(groupPosition, childPosition);
        final AddToBasketNetworkItems.ProductItemOptions group = (AddToBasketNetworkItems.ProductItemOptions) getGroup(groupPosition);



        OptionViewHolder holder;
        // On first use the row layout is inflated and its four views are cached in a holder stored
        // as the tag; a recycled row reuses that holder, so each view state set below must be
        // reset on every bind or the row keeps values from its previous item.
        if (convertView == null) {
            // create new holder if view is null
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.checkbox_layout,
                    parent, false);

            holder = new OptionViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.checkTitle);
            holder.price = (TextView) convertView.findViewById(R.id.checkPrice);
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.checkBox);
            holder.radioButton = (AppCompatRadioButton) convertView.findViewById(R.id.radioButton);
            convertView.setTag(holder);

        }else {
            holder= (OptionViewHolder)convertView.getTag();
        }

        holder.title.setText(childText.getName());
        // A zero price uses INVISIBLE rather than GONE, so the label still takes its space;
        // otherwise the price is formatted with exactly two fraction digits in the default locale,
        // for example 3.5 becomes 3.50.
        if (childText.getPrice() == 0) {
            holder.price.setVisibility(View.INVISIBLE);
        } else {
            holder.price.setVisibility(View.VISIBLE);
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            String output = formatter.format(childText.getPrice());
            holder.price.setText(output + "");
        }

        // Keeps the compound buttons from taking focus so the list row itself still receives click
        // events.
        holder.checkBox.setFocusable(false);
        holder.radioButton.setFocusable(false);


        // Type 1 shows a checkbox and type 2 a radio button; any other type leaves visibility and
        // checked state as inflated or as left by a recycled row.
        if (group.getType() == 1) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.radioButton.setVisibility(View.GONE);

            if (childText.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else if (group.getType() == 2) {
            holder.checkBox.setVisibility(View.GONE);
            holder.radioButton.setVisibility(View.VISIBLE);
            if (childText.isSelected()) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.productGroups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.productGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.productGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        AddToBasketNetworkItems.ProductItemOptions headerTitle = (AddToBasketNetworkItems.ProductItemOptions) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the layout params of the XML root; a recycled
            // header view is reused and only its text and bold typeface are set again.
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.textView2);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        lblListHeader.setText(headerTitle.getOptionLable());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions are used as ids, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets the list deliver click events for child rows.
        return true;
    }



    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * Caches the row's views so recycled rows skip repeated findViewById calls.
     */
    private class OptionViewHolder{

        TextView title;
        TextView price;
        AppCompatCheckBox checkBox;
        AppCompatRadioButton radioButton;


    }
}
