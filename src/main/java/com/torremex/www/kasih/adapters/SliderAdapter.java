/*
 * Supplies ViewPager pages for a fixed list of slides. instantiateItem inflates pager_item, starts
 * the Picasso load behind a spinner and attaches the click. It then adds the page to the container
 * and returns the page itself as the key. isViewFromObject and destroyItem both rely on that key
 * being the inflated root view.
 */
package com.torremex.www.kasih.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.addToBasket.AddToBasketActivity;
import com.torremex.www.kasih.items.SliderItems;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One image page per slide of Master's slider. Tapping a slide that has a product opens that
 * product in AddToBasketActivity, with the extras CheckOutOrder sends for a basket line.
 */
public class SliderAdapter extends PagerAdapter {

    private Context context;
    private List<SliderItems.Datum> slides;
    private LayoutInflater inflater;

    public SliderAdapter(Context context, List<SliderItems.Datum> slides) {
        this.context = context;
        this.slides = slides;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the inflated root, so this cast needs pager_item's root to be a
        // RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.pager_item, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // MULTIPLY blends the colour with the spinner drawable's own colours instead of replacing
        // them.
        progressBar.getIndeterminateDrawable().setColorFilter(
                context.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        final SliderItems.Datum slide = slides.get(position);
        // The spinner hides on failure as well as on success, so a slide whose image fails to load
        // is left blank with no spinner.
        Picasso.get().load(slide.getImageUrl()).into(image, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed: a slide flagged with a product may still lack its id,
                // and the null check keeps intValue from running on null. A slide without a
                // product ignores taps.
                if (Boolean.TRUE.equals(slide.getHasProduct()) && slide.getProductItemId() != null) {
                    Intent intent = new Intent(context, AddToBasketActivity.class);
                    intent.putExtra("Title", slide.getProductName());
                    intent.putExtra("id", slide.getProductItemId().intValue());
                    intent.putExtra("UrlImage", slide.getImageUrl());
                    // Slide products are always sent as orderable.
                    intent.putExtra("HasOnlineOrdering", true);
                    context.startActivity(intent);
                }
            }
        });

        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // removes it again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }
}
