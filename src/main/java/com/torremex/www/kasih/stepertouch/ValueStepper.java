/*
 * Contract for an integer stepper: read or set its value, set min and max, and register a change
 * listener.
 */
package com.torremex.www.kasih.stepertouch;

public interface ValueStepper {
    int getValue();

    void setValue(int value);

    void setMin(int min);

    void setMax(int max);

    void setOnValueChangeListener(OnValueChangeListener listener);
}
