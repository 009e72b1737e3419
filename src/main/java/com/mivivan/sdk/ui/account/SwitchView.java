/*
 * Puts the shared AccountSwitchListView inside the account dialog. Row select and remove events go
 * to the dialog. update() pushes the signed-in user's id, the dialog's device-account list and the
 * pending flag into the list.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.view.View;

import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.login.AccountSwitchListView;

/** Device account list — current-account highlight, switch select, removable rows. */
final class SwitchView extends AccountView {
    private AccountSwitchListView list;

    SwitchView(AccountCenterDialog d, Context c) {
        super(d, c);
    }

    @Override String name() {
        return "switch";
    }

    @Override View build() {
        list = new AccountSwitchListView(c).setListener(new AccountSwitchListView.Listener() {
            @Override public void onSelect(DeviceAccount account) {
                d.selectDeviceAccount(account);
            }

            @Override public void onRemove(DeviceAccount account) {
                d.removeDeviceAccount(account);
            }
        });
        root = list;
        return list;
    }

    @Override void update() {
        // The current user id comes from the session, not the dialog, so the highlight follows
        // whoever is signed in. Rows stay removable in this view.
        list.setCurrentUserId(SessionManager.get().user().userId()).setRemovable(true);
        list.setAccounts(d.localDeviceAccounts);
        // Passing the pending state lets the list react while a switch or removal is in progress.
        list.setPending(d.pending);
    }
}
