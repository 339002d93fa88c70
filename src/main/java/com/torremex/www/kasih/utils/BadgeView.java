/*
 * Draws a rounded, partly transparent red count label over another view and keeps it attached
 * there. The constructor styles the label, then attachTo puts the target inside a tagged
 * FrameLayout and adds the label above it. That frame is made on first use and reused later, with
 * any older badge removed. Only after attachTo can setBadgePosition cast the label's layout params
 * to FrameLayout.LayoutParams. The label stays GONE until show() is called, and hide() removes it
 * from view again.
 */
package com.torremex.www.kasih.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * A small count badge drawn over a target view, such as a toolbar icon. The first badge wraps the
 * target in a FrameLayout that takes the target's place in its parent; a later badge for the same
 * target reuses that frame and replaces the badge left there. The badge starts hidden: show() makes
 * it visible.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    /**
     * Marks the frames attachTo makes, so a second badge for the same target finds that frame
     * instead of wrapping the target again.
     */
    private static final String FRAME_TAG = "BadgeViewFrame";

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by the screen density: at density 2.0 the padding is 10 px and
        // the corner radius 16 px.
        int padding = (int) (5 * density);
        float radius = 8 * density;
        float[] radii = new float[8];
        // RoundRectShape takes an x and a y radius for each of the four corners, eight values in
        // all.
        Arrays.fill(radii, radius);
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(Color.parseColor("#CCFF0000"));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        setPadding(padding, 0, padding, 0);
        // A minimum width of two radii stops a one-character badge from being narrower than its
        // two rounded ends.
        setMinWidth((int) (2 * radius));
        setVisibility(View.GONE);
        // attachTo must come first, because setBadgePosition needs the FrameLayout.LayoutParams
        // that the frame's addView gives the label.
        attachTo(target);
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    private void attachTo(View target) {
        FrameLayout frame;
        // The target must already be inside a ViewGroup.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout && FRAME_TAG.equals(parent.getTag())) {
            frame = (FrameLayout) parent;
            // Walks backwards so that removing a child does not shift the children still to be
            // checked.
            for (int i = frame.getChildCount() - 1; i >= 0; i--) {
                if (frame.getChildAt(i) instanceof BadgeView) {
                    frame.removeViewAt(i);
                }
            }
        } else {
            // The new frame takes the target's index and layout params, so the parent lays it out
            // exactly where the target was.
            ViewGroup.LayoutParams params = target.getLayoutParams();
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            frame = new FrameLayout(getContext());
            frame.setTag(FRAME_TAG);
            parent.addView(frame, index, params);
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Added after the target, so the label is drawn on top of it.
        frame.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 2, top right, is the only position the app uses.
     */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
    }

    public void show(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
    }

    public void hide(boolean animate) {
        // Stops a fade-in still running from show(true) before the label is hidden.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
