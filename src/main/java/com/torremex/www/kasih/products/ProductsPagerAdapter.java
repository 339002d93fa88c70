/*
 * Builds one page for each category in the list it is given. A category with subcategories gets a
 * CategoriesFragment, any other gets a ProductsFragment, and tab titles are the category names.
 */
package com.torremex.www.kasih.products;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torremex.www.kasih.items.CategoriesItems;

public class ProductsPagerAdapter extends FragmentPagerAdapter {

    private CategoriesItems categories;
    private String selectedBrandName, selectedBrandId;

    public ProductsPagerAdapter(FragmentManager fm, Context context, CategoriesItems categories, String selectedBrandName, String selectedBrandId) {
        super(fm);
        this.categories = categories;
        this.selectedBrandName = selectedBrandName;
        this.selectedBrandId = selectedBrandId;
    }


    @Override
    public int getCount() {
        // Reads the list size on each call rather than a stored count.
        return categories.getCategoryModel().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.getCategoryModel().get(position).getName();
    }


    @Override
    public Fragment getItem(int position) {

        // getHasSubCategory decides the fragment type, and the brand name and id are passed to
        // either kind.
        if (categories.getCategoryModel().get(position).getHasSubCategory()) {

            return CategoriesFragment.newInstance(categories.getCategoryModel().get(position).getId(),
                    selectedBrandName, selectedBrandId);
        }

        // The category's name, id and most-popular flag travel as the fragment's arguments.
        return ProductsFragment.newInstance(categories.getCategoryModel().get(position).getId(), categories.getCategoryModel().get(position).getName(),
                categories.getCategoryModel().get(position).getIsMostPopular(), selectedBrandName, selectedBrandId);

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are recreated whenever the data set changes
        return POSITION_NONE;
    }
}
