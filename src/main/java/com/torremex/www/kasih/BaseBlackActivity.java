/*
 * Toolbar screens whose navigation icon uses Colors.menuIconColor instead of white, through the
 * navigationIconColor hook.
 */
package com.torremex.www.kasih;

import com.torremex.www.kasih.utils.Colors;

/**
 * Base of the screens with a back arrow on the toolbar: the same set-up as BaseActivity, with the
 * navigation icon drawn in Colors.menuIconColor.
 */
public class BaseBlackActivity extends BaseActivity {

    @Override
    int navigationIconColor() {
        return Colors.menuIconColor;
    }
}
