/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (library android-gif-drawable), whose native
 * decoder can't load under Robolectric. It is a plain ImageView: a GIF resource shows as a still
 * drawable (its first frame).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
