/*
 * Shared toolbar set-up for the app's screens. setupToolbar builds the MaterialMenuDrawable in the
 * colour that navigationIconColor returns. installToolbar then makes the toolbar the action bar,
 * with that drawable as its icon. setToolbarTitle writes the title to the action bar, or directly
 * to the toolbar when no action bar is installed.
 */
package com.torremex.www.kasih;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.utils.AppState;

/**
 * Base of the screens with a toolbar. A subclass binds toolbar (findViewById) before it calls the
 * set-up methods. The navigation icon finishes the screen unless the subclass sets its own click
 * listener or builds a drawer on the toolbar afterwards.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected MaterialMenuDrawable materialMenu;

    /**
     * Builds materialMenu (mirrored for "ar") and installs the toolbar as the action bar with it as
     * the navigation icon.
     */
    protected void setupToolbar() {
        materialMenu = new MaterialMenuDrawable(this, navigationIconColor(), MaterialMenuDrawable.Stroke.THIN);
        // Mirroring is on only when AppState.cachedPhone equals "ar".
        materialMenu.setRTLEnabled("ar".equals(AppState.cachedPhone));
        installToolbar();
    }

    /**
     * For a subclass that built materialMenu itself: installs the toolbar as the action bar with
     * materialMenu as the navigation icon, then sets the title as setToolbarTitle does.
     */
    protected void setupToolbar(Resources resources, int titleRes, String title) {
        installToolbar();
        setToolbarTitle(resources, titleRes, title);
    }

    /**
     * Shows title, or the string titleRes when title is null.
     */
    protected void setToolbarTitle(Resources resources, int titleRes, String title) {
        String text = title != null ? title : resources.getString(titleRes);
        // The else branch covers calls made before installToolbar has set the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        } else {
            toolbar.setTitle(text);
        }
    }

    /**
     * Package-private hook; BaseBlackActivity overrides it to change the icon colour.
     */
    int navigationIconColor() {
        return Color.WHITE;
    }

    private void installToolbar() {
        setSupportActionBar(toolbar);
        // Both steps need toolbar and materialMenu already set, so binding and building the icon
        // must come first.
        toolbar.setNavigationIcon(materialMenu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener set later by a subclass replaces this one.
                finish();
            }
        });
    }
}
