/*
 * Sets up PicassoProvider under the package name plus ".com.squareup.picasso" before
 * KasihApplication.onCreate runs, so the application's own startup already finds it.
 */
package com.torremex.www.kasih;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/** Robolectric's stand-in for KasihApplication: it also creates the manifest's content provider, as a device does. */
public class TestKasihApplication extends KasihApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        super.onCreate();
    }
}
