package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds fourteen captured values and replays them, in constructor order, to a static method on
 * LoginShellDialog when run.
 */
public final /* synthetic */ class LoginShellDialog$$ExternalSyntheticLambda64 implements Runnable {
    public final /* synthetic */ LoginShellDialog f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ LinearLayout f$8;
    public final /* synthetic */ TextView f$9;
    public final /* synthetic */ LinearLayout f$10;
    public final /* synthetic */ Context f$11;
    public final /* synthetic */ EditText f$12;
    /**
     * Only the array reference is stored, so writes made through it by the target method are seen
     * by every holder of the same array.
     */
    public final /* synthetic */ boolean[] f$13;

    public /* synthetic */ LoginShellDialog$$ExternalSyntheticLambda64(LoginShellDialog dialog, TextView firstText, TextView secondText, TextView thirdText, LinearLayout firstRow, LinearLayout secondRow, TextView fourthText, TextView fifthText, LinearLayout thirdRow, TextView sixthText, LinearLayout fourthRow, Context context, EditText input, boolean[] pending) {
        this.f$0 = dialog;
        this.f$1 = firstText;
        this.f$2 = secondText;
        this.f$3 = thirdText;
        this.f$4 = firstRow;
        this.f$5 = secondRow;
        this.f$6 = fourthText;
        this.f$7 = fifthText;
        this.f$8 = thirdRow;
        this.f$9 = sixthText;
        this.f$10 = fourthRow;
        this.f$11 = context;
        this.f$12 = input;
        this.f$13 = pending;
    }

    /**
     * The argument order must match the target method's parameter order exactly, since several
     * arguments share the types TextView and LinearLayout.
     */
    public final void run() {
        LoginShellDialog.$r8$lambda$V1NyvPZytnhybxto5_L3pEkaHnc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
