/*
 * Holds app colour constants as ARGB ints, parsed once from hex strings when the class is first
 * loaded, so a malformed string fails class initialization. Several names share the value #000000
 * but are separate fields, so each can be changed alone.
 */
package com.torremex.www.kasih.utils;

import android.graphics.Color;

public class Colors {
    public static final int primaryBlue = Color.parseColor("#0169AF");
    public static final int darkBlue = Color.parseColor("#024E81");

    public static final int black = Color.parseColor("#000000");
    public static final int white = Color.parseColor("#FFFFFF");
    public static final int shadowBlack = Color.parseColor("#000000");
    public static final int brown = Color.parseColor("#8c6e49");
    public static final int accent = Color.parseColor("#cf0a2c");
    public static final int dialogColor = Color.parseColor("#000000");
    public static final int dividerColor = Color.parseColor("#585555");
    public static final int editTextColor = Color.parseColor("#000000");
    public static final int menuIconColor = Color.parseColor("#000000");

    static {
        Color.parseColor("#585555");
    }
}
