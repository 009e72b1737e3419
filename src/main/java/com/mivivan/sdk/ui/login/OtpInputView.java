/*
 * Six-box one-time-code entry: a row of six TextViews shows the digits while a nearly invisible
 * EditText over the whole frame holds the real text, focus and SMS autofill. Each change is
 * cleaned to at most six digits, then render copies it into the boxes, animates new digits and
 * reports to the Listener. paint redraws box outlines from the error flag, focus and current
 * length, and setBoxesEnabled gates focus.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

final class OtpInputView extends FrameLayout {
    /**
     * onChanged fires on every render; onFilled also fires each time the rendered code has exactly
     * six digits.
     */
    interface Listener { void onChanged(String code); void onFilled(String code); }

    static final int LENGTH = 6;
    private final TextView[] boxes = new TextView[LENGTH];
    private final LinearLayout row;
    private final EditText edit;
    private Listener listener;
    private boolean error;
    private boolean enabledState = true;
    /**
     * Code from the previous render, used to tell growth from deletion so only growth animates.
     */
    private String lastCode = "";

    OtpInputView(Context context) {
        super(context);
        row = Ui.row(context);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < LENGTH; i++) {
            TextView box = Ui.text(context, "", 22, Tokens.TEXT_PRIMARY);
            Ui.weight(box, 600);
            box.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(56), 1);
            if (i > 0) params.leftMargin = Ui.dp(9);
            box.setLayoutParams(params);
            box.setMaxWidth(Ui.dp(52));
            boxes[i] = box;
            row.addView(box);
        }
        addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Runs after layout so getWidth is known; the row is capped at 357dp, e.g. a 320dp-wide
        // frame gives 320dp.
        row.post(() -> {
            int width = Ui.dp(357);
            FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams) row.getLayoutParams();
            rowParams.width = Math.min(width, getWidth());
            row.setLayoutParams(rowParams);
        });
        edit = new EditText(context);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Strips non-digits from incoming text, then caps input at six characters. The watcher
        // below also strips non-digits, because pasted or autofilled text can contain them.
        edit.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String digits = source.subSequence(start, end).toString().replaceAll("\\D", "");
            // Returning null keeps the incoming text as is; otherwise only its digits go in, e.g.
            // pasting "12a4" inserts "124".
            return digits.length() == end - start ? null : digits;
        }, new InputFilter.LengthFilter(LENGTH)});
        edit.setBackground(null);
        edit.setCursorVisible(false);
        edit.setTextColor(Color.TRANSPARENT);
        edit.setAlpha(0.01f);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        // API 35's View has no SMS one-time-code hint; this is the value of androidx.autofill's
        // HintConstants.AUTOFILL_HINT_SMS_OTP.
        edit.setAutofillHints("smsOTPCode");
        // Match-parent size puts the editor over every box, so a tap on any box lands on it.
        addView(edit, new FrameLayout.LayoutParams(-1, -1));
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int s, int c, int a) { }
            @Override public void onTextChanged(CharSequence text, int s, int b, int c) { }
            @Override public void afterTextChanged(Editable editable) {
                String next = editable.toString().replaceAll("\\D", "");
                if (next.length() > LENGTH) next = next.substring(0, LENGTH);
                // Writing the cleaned text fires this watcher again and that pass renders;
                // returning avoids rendering the uncleaned text.
                if (!next.equals(editable.toString())) {
                    edit.setText(next);
                    edit.setSelection(next.length());
                    return;
                }
                render(next);
            }
        });
        edit.setOnFocusChangeListener((view, hasFocus) -> paint());
        setOnClickListener(view -> focus());
        row.setOnClickListener(view -> focus());
        render("");
    }

    void setListener(Listener value) { listener = value; }
    String getCode() { return edit.getText().toString(); }
    /**
     * Resetting lastCode first means the empty render that follows starts with no history.
     */
    void clear() { lastCode = ""; edit.setText(""); }

    /**
     * Same cleaning as the watcher: null becomes "", and "12 34 567" becomes "123456".
     */
    void setCode(String code) {
        String value = code == null ? "" : code.replaceAll("\\D", "");
        if (value.length() > LENGTH) value = value.substring(0, LENGTH);
        edit.setText(value);
        edit.setSelection(value.length());
    }

    void setError(boolean value) { error = value; paint(); }

    /**
     * Disabling also drops focusability and dims the row to 40%, so focus then does nothing.
     */
    void setBoxesEnabled(boolean value) {
        enabledState = value;
        edit.setEnabled(value);
        edit.setFocusable(value);
        edit.setFocusableInTouchMode(value);
        row.setAlpha(value ? 1.0f : 0.4f);
        paint();
    }

    void focus() {
        if (!enabledState) return;
        edit.requestFocus();
        edit.setSelection(edit.length());
        Ui.showKeyboard(edit);
    }

    void blur() {
        edit.clearFocus();
        Ui.hideKeyboard(edit);
    }

    void shake() { Anim.shake(row); }

    private void render(String code) {
        for (int i = 0; i < LENGTH; i++) {
            String value = i < code.length() ? String.valueOf(code.charAt(i)) : "";
            boolean changed = !value.equals(boxes[i].getText().toString());
            boxes[i].setText(value);
            // A box pops only when its digit changed and the code grew: "12" to "123" pops the
            // third box, deleting back to "12" pops none.
            if (changed && !value.isEmpty() && code.length() > lastCode.length()) Anim.codePop(boxes[i]);
        }
        lastCode = code;
        paint();
        if (listener != null) {
            listener.onChanged(code);
            if (code.length() == LENGTH) listener.onFilled(code);
        }
    }

    private void paint() {
        // Clamped so a full code keeps the last box highlighted: six digits give index 5, three
        // give index 3, the next empty box.
        int active = Math.min(getCode().length(), LENGTH - 1);
        boolean focused = edit.hasFocus();
        for (int i = 0; i < LENGTH; i++) {
            // An error outlines every box in the brand colour; otherwise only the active box, and
            // only while focused.
            int stroke = error || (focused && i == active) ? Tokens.BRAND : Tokens.BORDER_INPUT;
            boxes[i].setBackground(Ui.rounded(Color.WHITE, 12, stroke, 1.5f));
        }
    }
}
