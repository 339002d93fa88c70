/*
 * Applies the slide-left enter and exit animations to the next activity switch; the given context
 * must be an Activity or the cast throws.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.content.Context;

import com.torremex.www.kasih.R;

/**
 * Simple class for application transitions.
 *
 */

public class ActivityTransitions {

    public static void overrideSlideTransition(Context context) {
        ((Activity) context).overridePendingTransition(R.anim.slide_left_enter,
                R.anim.slide_left_exit);
    }
}
