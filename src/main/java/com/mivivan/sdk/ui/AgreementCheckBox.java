package com.mivivan.sdk.ui;

import android.content.res.ColorStateList;
import android.widget.CheckBox;

/**
 * Look of the terms-agreement check box: the given colour when ticked, a tertiary grey box
 * otherwise, and no padding so it lines up with the first line of the agreement text.
 */
public final class AgreementCheckBox {
    private AgreementCheckBox() { }

    public static void style(CheckBox box, int color) {
        box.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color, Tokens.TEXT_TERTIARY}));
        box.setPadding(0, 0, 0, 0);
        box.setMinWidth(0);
        box.setMinHeight(0);
        box.setMinimumWidth(0);
        box.setMinimumHeight(0);
    }
}
