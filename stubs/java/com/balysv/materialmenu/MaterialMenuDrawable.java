/*
 * Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (library material-menu 2.0.0), which no
 * registry here serves. It keeps only what the app calls: the (Context, color, Stroke) constructor,
 * setIconState and setRTLEnabled. It draws the chosen icon at once, without the morph animation.
 */
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws either three horizontal lines or a left-pointing arrow in a 24 dp box, using a rounded
 * stroke whose width is scaled by screen density. It mirrors horizontally when RTL is set and
 * redraws on every state change.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW
    }

    public enum Stroke {
        THIN(2);

        private final int strokeWidth;

        Stroke(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;
    private boolean rtlEnabled;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.strokeWidth * density);
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
        invalidateSelf();
    }

    /** With RTL enabled the icon is mirrored, so the arrow points right. */
    public void setRTLEnabled(boolean rtlEnabled) {
        this.rtlEnabled = rtlEnabled;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width();
        float h = b.height();
        canvas.save();
        canvas.translate(b.left, b.top);
        if (rtlEnabled) {
            canvas.scale(-1, 1, w / 2, h / 2);
        }
        float l = w * 0.2f, r = w * 0.8f, t = h * 0.3f, m = h * 0.5f, d = h * 0.7f;
        switch (iconState) {
            case BURGER:
                canvas.drawLine(l, t, r, t, paint);
                canvas.drawLine(l, m, r, m, paint);
                canvas.drawLine(l, d, r, d, paint);
                break;
            case ARROW:
                canvas.drawLine(l, m, r, m, paint);
                canvas.drawLine(l, m, w / 2, t - h * 0.05f, paint);
                canvas.drawLine(l, m, w / 2, d + h * 0.05f, paint);
                break;
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
