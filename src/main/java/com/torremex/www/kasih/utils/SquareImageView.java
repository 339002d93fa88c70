package com.torremex.www.kasih.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This widget can be used just like ImageView and is capable of
 * scaling its size to a square.
 *
 */

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super.onMeasure must run first so getMeasuredWidth() is valid. The height is then forced to
     * the width, whatever the height spec: measured 300x120 becomes 300x300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
