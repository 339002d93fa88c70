/*
 * Shows one image from the ImageURL extra full screen in a zoomable PhotoView, under a toolbar
 * titled from the Title extra. Back and the toolbar arrow both run closeWithZoomOut. When
 * FromCheckOut is false, it leaves at once with the slide transition. When true, it first reloads
 * the same URL as a 300 by 300 transformed image at half opacity, fades it to full over 300 ms,
 * and leaves when the fade ends.
 */
package com.torremex.www.kasih;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageActivity extends BaseBlackActivity {

    private PhotoView photoView;
    private ImageView notificationIcon;

    private String title;
    private String imageUrl;
    private boolean fromCheckOut;

    //region Methods
    private void closeWithZoomOut() {

        // Both paths call super.onBackPressed directly, because this class's onBackPressed would
        // call this method again.
        if (!fromCheckOut) {
            super.onBackPressed();
            com.torremex.www.kasih.utils.ActivityTransitions.overrideSlideTransition(this);
        } else {
            photoView.setAlpha(0.5f);

            RequestCreator request = Picasso.get().load(imageUrl);
            request.resize(300, 300);
            // CircleTransform is applied to the 300 by 300 bitmap, which then replaces the full
            // image in the same view.
            request.transform(new com.torremex.www.kasih.utils.CircleTransform());

            request.into(photoView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    photoView.animate().setDuration(300).alpha(1f)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // ImageActivity.super reaches the base back handling from
                                    // inside the listener; the plain onBackPressed here would
                                    // restart the zoom-out.
                                    ImageActivity.super.onBackPressed();
                                    com.torremex.www.kasih.utils.ActivityTransitions.overrideSlideTransition(ImageActivity.this);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            })
                            .start();
                }

                @Override
                public void onError(Exception e) {

                    // The image could not be shown again: close at once, as without the zoom-out.
                    ImageActivity.super.onBackPressed();
                    com.torremex.www.kasih.utils.ActivityTransitions.overrideSlideTransition(ImageActivity.this);
                }
            });

        }

    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notificationIcon = (ImageView) findViewById(R.id.notification);
        photoView = (PhotoView) findViewById(R.id.photoView);
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onBackPressed() {
        closeWithZoomOut();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread
                .setDefaultUncaughtExceptionHandler(new com.torremex.www.kasih.utils.CrashHandler(
                        getApplicationContext(), ImageActivity.class,"ImageActivity"));
        setContentView(R.layout.image_activity);
        Intent intent = getIntent();
        // getExtras() must return a bundle, so the launching intent has to carry extras. A missing
        // FromCheckOut reads as false and gives the plain close.
        title = intent.getExtras().getString("Title");
        imageUrl = intent.getExtras().getString("ImageURL");
        fromCheckOut = intent.getExtras().getBoolean("FromCheckOut");
        // bindViews assigns the inherited toolbar field, so it must run before setupToolbar and
        // the listener below.
        bindViews();
        setupToolbar();

        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), 0, title);

        toolbar
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeWithZoomOut();
                    }
                });

        notificationIcon.setVisibility(View.GONE);

        RequestCreator request = Picasso.get().load(imageUrl);
        // A width of 0 lets Picasso keep the aspect ratio while scaling the image to 1000 px tall.
        request.resize(0, 1000);
        request.into(photoView);
    }
    //endregion
}
