/*
 * Stores a login dialog with the views and state of its email-taken step, so the static
 * LoginShellDialog.bindEmailTaken call can be handed around as a Runnable and run later. The
 * constructor only records references, and run passes them back unchanged.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EmailTakenBinder implements Runnable {
    public final LoginShellDialog dialog;
    public final TextView emailTakenBadge;
    public final TextView emailAvailableIcon;
    public final TextView emailTakenError;
    public final LinearLayout passwordField;
    public final LinearLayout agreementRow;
    public final TextView submit;
    public final TextView takenLogin;
    public final LinearLayout backRow;
    public final TextView login;
    public final LinearLayout switchNote;
    public final Context context;
    public final EditText emailInput;
    /**
     * Held as an array so the flag stays shared with whoever created it: the binder keeps that
     * same array object, so a write through it is seen on both sides.
     */
    public final boolean[] emailFocused;

    public EmailTakenBinder(LoginShellDialog dialog, TextView emailTakenBadge, TextView emailAvailableIcon, TextView emailTakenError, LinearLayout passwordField, LinearLayout agreementRow, TextView submit, TextView takenLogin, LinearLayout backRow, TextView login, LinearLayout switchNote, Context context, EditText emailInput, boolean[] emailFocused) {
        this.dialog = dialog;
        this.emailTakenBadge = emailTakenBadge;
        this.emailAvailableIcon = emailAvailableIcon;
        this.emailTakenError = emailTakenError;
        this.passwordField = passwordField;
        this.agreementRow = agreementRow;
        this.submit = submit;
        this.takenLogin = takenLogin;
        this.backRow = backRow;
        this.login = login;
        this.switchNote = switchNote;
        this.context = context;
        this.emailInput = emailInput;
        this.emailFocused = emailFocused;
    }

    /**
     * Passes the fields in the order the constructor received them, so each run repeats the bind
     * with the same references.
     */
    public final void run() {
        LoginShellDialog.bindEmailTaken(this.dialog, this.emailTakenBadge, this.emailAvailableIcon, this.emailTakenError, this.passwordField, this.agreementRow, this.submit, this.takenLogin, this.backRow, this.login, this.switchNote, this.context, this.emailInput, this.emailFocused);
    }
}
