/*
 * Callback receiving a stepper's new integer value and whether the user caused the change.
 */
package com.torremex.www.kasih.stepertouch;

public interface OnValueChangeListener {
    void onValueChanged(int value, boolean fromUser);
}
