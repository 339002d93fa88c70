/*
 * Shows a modal dialog with a GIF, title, message and up to two buttons, configured through a
 * chained Builder. Each setter stores one value and returns the same Builder, so they can be
 * called in any order; show() reads them all at once, inflates the fancygifdialog layout, fills
 * its views and wires the buttons before displaying the dialog. A button is shown only when its
 * text was set, and tapping it runs its listener, if any, then dismisses the dialog. The returned
 * FancyGifDialog carries no state, so the dialog can't be closed through it.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torremex.www.kasih.R;

import pl.droidsonroids.gif.GifImageView;

public class FancyGifDialog {
    
    public static class Builder {
        int gifResource;
        private Activity activity;
        /**
         * Defaults to false, so unless setCancelable(true) is called the dialog can't be dismissed
         * with Back or a tap outside; only its buttons close it.
         */
        private boolean cancelable;
        private String title, message, positiveText, negativeText;
        /**
         * Colour strings handed to Color.parseColor, e.g. "#0169AF"; a string it can't parse
         * throws IllegalArgumentException inside show().
         */
        private String positiveColor, negativeColor;
        private ButtonClickListener positiveListener, negativeListener;
        
        public Builder(Activity context) {
            activity = context;
        }
        
        public Builder setNegativeListener(ButtonClickListener listener) {
            this.negativeListener = listener;
            return Builder.this;
        }
        
        public Builder setPositiveListener(ButtonClickListener listener) {
            this.positiveListener = listener;
            return Builder.this;
        }
        
        /**
         * Call this last, after every setter, since later changes to the Builder don't reach a
         * dialog already shown.
         */
        public FancyGifDialog show() {
            final Dialog dialog = new Dialog(activity);
            // The no-title feature has to be requested before setContentView, and the transparent
            // window background lets only the layout's own drawing show around the content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(cancelable);
            dialog.setContentView(R.layout.fancygifdialog);
            
            TextView titleTv = (TextView) dialog.findViewById(R.id.title);
            TextView messageTv = (TextView) dialog.findViewById(R.id.message);
            Button negativeBtn = (Button) dialog.findViewById(R.id.negativeBtn);
            Button positiveBtn = (Button) dialog.findViewById(R.id.positiveBtn);
            GifImageView gif = (GifImageView) dialog.findViewById(R.id.gifImageView);
            gif.setImageResource(gifResource);
            // Title and message are set even when null, which leaves those text views empty.
            titleTv.setText(title);
            messageTv.setText(message);
            
            if (positiveText != null) {
                positiveBtn.setText(positiveText);
                if (positiveColor != null) {
                    // The cast requires the button's background in the layout to be a
                    // GradientDrawable, such as a shape drawable; anything else throws
                    // ClassCastException.
                    GradientDrawable gradientDrawable = (GradientDrawable) (positiveBtn.getBackground());
                    gradientDrawable.setColor(Color.parseColor(positiveColor));
                }
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, so it still sees the dialog open; with
                        // no listener the button only closes the dialog.
                        if (positiveListener != null) {
                            positiveListener.onClick();
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // With no positive text the button is removed from the layout instead of being
                // shown blank.
                positiveBtn.setVisibility(View.GONE);
            }
            if (negativeText != null) {
                negativeBtn.setText(negativeText);
                
    
    
                    negativeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (negativeListener != null) {
                                negativeListener.onClick();
                            }
                            dialog.dismiss();
                        }
                    });
                    // Same rule as the positive colour: the negative button's background must also
                    // be a GradientDrawable for the colour to apply.
                    if (negativeColor != null) {
                        GradientDrawable gradientDrawable = (GradientDrawable) (negativeBtn.getBackground());
                        gradientDrawable.setColor(Color.parseColor(negativeColor));
                    }
                
                
            } else {
                negativeBtn.setVisibility(View.GONE);
            }
            dialog.show();
            // A fresh, empty FancyGifDialog; the Dialog itself is not kept anywhere.
            return new FancyGifDialog();
        }
        
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return Builder.this;
        }
        
        public Builder setGifResource(int gifResource) {
            this.gifResource = gifResource;
            return Builder.this;
        }
        
        public Builder setMessage(String message) {
            this.message = message;
            return Builder.this;
        }
        
        public Builder setNegativeColor(String negativeColor) {
            this.negativeColor = negativeColor;
            return Builder.this;
        }
        
        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return Builder.this;
        }
        
        public Builder setPositiveColor(String positiveColor) {
            this.positiveColor = positiveColor;
            return Builder.this;
        }
        
        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return Builder.this;
        }
        
        public Builder setTitle(String title) {
            this.title = title;
            return Builder.this;
        }
    }
}
