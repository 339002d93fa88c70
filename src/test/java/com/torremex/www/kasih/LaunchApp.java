/*
 * Walks the app from its launcher activity through as many screens as the screens property allows
 * (3 by default). Each screen gets settleMs of real looper time (3000 by default) and is saved as
 * a PNG, and the walk then follows the next activity that screen started. The walk ends early when
 * a screen starts nothing.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the store stand-in on 127.0.0.1, then the manifest's MAIN/LAUNCHER activity,
 * following each screen it starts, with a PNG screenshot of each. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Host.server();
        File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screens limit is read on every pass, and a null from nextStarted ends the loop.
        for (int screen = 1; intent != null && screen <= Integer.getInteger("screens", 3); screen++) {
            Activity activity = Host.open(intent);
            Host.run(Long.getLong("settleMs", 3000));
            // Files are named by step number and activity simple name, such as 2-Master.png, so
            // they sort in the order they were visited.
            File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            screenshot(activity, png);
            System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
            intent = Host.nextStarted();
        }
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        android.view.View decor = activity.getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap rejects zero, which a decor view
        // not yet laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // The result code is ignored; idling the main looper afterwards lets the posted completion
        // run before the bitmap is compressed.
        PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
            }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
