package com.torremex.www.kasih.addToBasket;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torremex.www.kasih.items.ProductsItems;

/**
 * This file helps to show food items within different categories
 * and calls ItemDetailsFragment.newInstance method to show fragment view for each item
 */
public class ProductPagerAdapter extends FragmentPagerAdapter {


    private ProductsItems products;
    private String selectedBrandName;
    private String selectedBrandId;

    public ProductPagerAdapter(FragmentManager fm, Context context,
                               ProductsItems products, String selectedBrandName,
                               String selectedBrandId) {
        super(fm);
        this.products = products;
        this.selectedBrandName = selectedBrandName;
        this.selectedBrandId = selectedBrandId;
    }


    @Override
    public int getCount() {
        // products and its item list must be set. The count and every page are read by position
        // from that list.
        return products.getProductItems().size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return products.getProductItems().get(position).getName();
    }

    @Override
    public Fragment getItem(int position) {
        // The product id is passed as a string, and selectedBrandName and selectedBrandId go unchanged to
        // every page.
        return ItemDetailsFragment.newInstance(products.getProductItems().get(position).getName(),
                products.getProductItems().get(position).getId()+"",
                products.getProductItems().get(position).getUrl(),
                products.getProductItems().get(position).getHasOnlineOrdering(),
                selectedBrandName, selectedBrandId);
    }

    @Override
    public int getItemPosition(Object object) {
        // always recreate pages when the data changes
        return POSITION_NONE;
    }

}
