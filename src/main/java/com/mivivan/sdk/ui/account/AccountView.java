/*
 * Base for the views in the dialog's main area: subclasses build their tree, re-render in update,
 * and may override the inline error style, body padding and detach hook.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.view.View;

/** 主体区视图。 */
abstract class AccountView {

    protected final AccountCenterDialog d;
    protected final Context c;
    protected View root;

    AccountView(AccountCenterDialog d, Context c) {
        this.d = d;
        this.c = c;
    }

    abstract String name();

    abstract View build();

    /** 重新渲染。 */
    abstract void update();

    /** 该视图是否用内联错误样式。 */
    boolean inlineError() {
        return false;
    }

    /** 主体内边距 [l, t, r, b]（dp）。 */
    int[] padding() {
        return new int[]{20, 20, 20, 22};
    }

    /** 视图移除时回调。 */
    void onDetach() {
    }
}
