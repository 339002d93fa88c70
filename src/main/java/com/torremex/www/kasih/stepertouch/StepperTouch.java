/*
 * Builds its three children in code: minus, value and plus TextViews added in that order to a
 * horizontal row. Both buttons and the ValueStepper methods go through Stepper.change, which
 * clamps the new value and, only when it differs from the old one, updates the shown number and
 * tells the listener whether a tap caused it. tapEnabled is read only by the buttons, so setValue,
 * setMin and setMax work regardless.
 */
package com.torremex.www.kasih.stepertouch;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A quantity stepper: a minus button, the value and a plus button in a row. The value and its
 * bounds are reached through stepper. The buttons step the value only after setTapEnabled(true).
 */
public class StepperTouch extends LinearLayout {

    /**
     * Public and final, so callers reach value, bounds and listener here; the buttons cast it to
     * its private Stepper type to pass fromUser true.
     */
    public final ValueStepper stepper = new Stepper();

    private final TextView valueText;
    /**
     * Starts false, so taps are ignored until setTapEnabled(true).
     */
    private boolean tapEnabled;

    public StepperTouch(Context context) {
        this(context, null);
    }

    public StepperTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView minus = addText("\u2212");
        valueText = addText("");
        TextView plus = addText("+");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step goes through change: with min 0 and value 0, minus asks for -1, which
                // is clamped to 0, equals the value and so reports nothing.
                if (tapEnabled) {
                    ((Stepper) stepper).change(stepper.getValue() - 1, true);
                }
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tapEnabled) {
                    ((Stepper) stepper).change(stepper.getValue() + 1, true);
                }
            }
        });
        // Shows the starting 0 here, because change updates the text only when the value differs.
        valueText.setText(String.valueOf(stepper.getValue()));
    }

    public void setTapEnabled(boolean tapEnabled) {
        this.tapEnabled = tapEnabled;
    }

    private TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setGravity(Gravity.CENTER);
        // 12 dp in pixels, for example 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        // Each part is as wide as its text and as tall as the row.
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Keeps the value within min and max. A change of value, by a button (fromUser true) or by
     * setValue (fromUser false), is shown and reported to the listener.
     */
    private class Stepper implements ValueStepper {
        /**
         * Starts at 0 with bounds 0 and Integer.MAX_VALUE, so negative values are clamped to 0
         * until setMin lowers the floor.
         */
        private int value;
        private int min = 0;
        private int max = Integer.MAX_VALUE;
        private OnValueChangeListener listener;

        void change(int newValue, boolean fromUser) {
            // With min 0 and max 10, 12 becomes 10 and -1 becomes 0; if min is above max, min wins
            // (min 5, max 3 gives 5).
            newValue = Math.max(min, Math.min(max, newValue));
            if (newValue != value) {
                value = newValue;
                valueText.setText(String.valueOf(value));
                if (listener != null) {
                    listener.onValueChanged(value, fromUser);
                }
            }
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public void setValue(int value) {
            change(value, false);
        }

        @Override
        public void setMin(int min) {
            this.min = min;
            // Clamps the current value again against the new bound, so raising min above the value
            // moves the value and notifies the listener with fromUser false; setMax does the same.
            change(value, false);
        }

        @Override
        public void setMax(int max) {
            this.max = max;
            change(value, false);
        }

        @Override
        public void setOnValueChangeListener(OnValueChangeListener listener) {
            // One listener only: a new one replaces the last, and null stops notifications.
            this.listener = listener;
        }
    }
}
