/*
 * Callback run by FancyGifDialog's buttons before the dialog is dismissed.
 */
package com.torremex.www.kasih.utils;

public interface ButtonClickListener {
    void onClick();
}
