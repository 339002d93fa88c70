package com.torremex.www.kasih.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 *
 *         Picasso {@link Transformation} that crops the image to a circle.
 */
public class CircleTransform implements Transformation {

    /**
     * Crops the bitmap to a centered circle.
     *
     * @param source bitmap to be transformed
     * @return final transformed bitmap
     */
    @Override
    public Bitmap transform(Bitmap source) {

        // Takes the largest centered square. For example, 400x300 gives size 300, x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);

        // createBitmap can return source itself when the crop covers the whole image. Source is
        // recycled only when a new bitmap was made, because Picasso expects the input recycled
        // when a different bitmap is returned.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The circle is already drawn into bitmap, so the squared copy is no longer needed.
        squaredBitmap.recycle();
        return bitmap;
    }

    /**
     * @return transformation key
     */
    @Override
    public String key() {
        // Picasso uses this string in its cache key, so it must stay constant for this
        // transformation.
        return "circle";
    }
}
