package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.ui.AvatarDrawable;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
  private boolean bannerWindow;
  private Runnable bindCountdown;
  private Runnable bindError;
  private Runnable bindOtp;
  private Runnable bindPending;
  private boolean cancelConfirmPending;
  private int countdown;
  private JSONObject loginSuccessData;
  private boolean otpExpired;
  private boolean otpShake;
  private OtpInputView otpView;
  private boolean pending;
  private boolean registrationProfilePending;
  private boolean resending;
  private String mobile;
  private String email;
  private String otpPurpose;
  private String otpCode;
  private String newAccountNickname;
  private String loginSuccessMethod;
  private String alertMessage;
  private String cancelConfirmError;
  private final List<ValueAnimator> stageAnimators;
  private String screen;
  private String errorMessage;
  private String initStatus;
  private String initError;

  private View buildOtp(Context context) {
    LinearLayout form = form(context);

    LinearLayout message = Ui.column(context);
    message.setGravity(Gravity.CENTER_HORIZONTAL);
    message.setLayoutParams(LoginWidgets.lpMatchWrap());
    Ui.pad(message, 0, 4, 0, 4);
    if ("email_otp".equals(screen)) {
      FrameLayout iconBox = new FrameLayout(context);
      iconBox.setBackground(Ui.circle(Tokens.FILL_BRAND_06));
      iconBox.addView(
          Ui.image(context, R.drawable.yxd_login_email, 26), Ui.flp(26, 26, Gravity.CENTER));
      LinearLayout.LayoutParams iconLp = Ui.lp(56, 56);
      iconLp.gravity = Gravity.CENTER_HORIZONTAL;
      message.addView(iconBox, iconLp);
    }
    // Every screen other than "mobile_otp" shows the email address as the destination.
    String destination = "mobile_otp".equals(screen) ? mobile : email;
    SpannableStringBuilder text =
        new SpannableStringBuilder(t("otpSentPrefix") + " ");
    // The bold span covers only the destination and starts right after the prefix and its trailing
    // space.
    int start = text.length();
    text.append(destination);
    text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    String hint = otpHint();
    if (!TextUtils.isEmpty(hint)) {
      text.append("\n").append(hint);
    }
    TextView messageView = LoginWidgets.description(context, text);
    messageView.setGravity(Gravity.CENTER);
    LoginWidgets.add(message, messageView, 8);
    LoginWidgets.add(form, message, 0);
    otpView = new OtpInputView(context);
    otpView.setLayoutParams(LoginWidgets.lpMatchWrap());
    otpView.setCode(otpCode);
    LoginWidgets.add(form, otpView, 14);
    TextView otpError = LoginWidgets.formError(context, "", true);
    LoginWidgets.add(form, otpError, 14);
    LinearLayout hintRow = Ui.row(context);
    hintRow.setLayoutParams(LoginWidgets.lpMatchWrap());
    TextView valid = Ui.text(context, "", 12, LoginWidgets.TEXT_40);
    // The validity hint takes the remaining width, and the countdown wraps at the right edge.
    hintRow.addView(valid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView cd = Ui.text(context, "", 12, Tokens.TEXT_TERTIARY);
    hintRow.addView(cd, new LinearLayout.LayoutParams(-2, -2));
    LoginWidgets.add(form, hintRow, 14);
    TextView submit = LoginWidgets.primary(context, otpPrimaryLabel());
    // Once the code expires, the primary button resends a code instead of verifying, which matches
    // the label set in bindOtp.
    submit.setOnClickListener(v -> {
      if (otpExpired) resendOtp();
      else verifyOtp();
    });
    LoginWidgets.add(form, submit, 14);
    TextView resend = LoginWidgets.ghost(context, t("resend"));
    resend.setOnClickListener(v -> resendOtp());
    LoginWidgets.add(form, resend, 14);
    // The "change email" note appears only when the code was requested for registration.
    if ("register".equals(otpPurpose)) {
      LinearLayout noteCard = LoginWidgets.noteCard(context, false);
      SpannableStringBuilder noteText =
          new SpannableStringBuilder(t("otpNotReceived") + " ");
      noteText.append(
          LoginWidgets.clickable(
              t("changeEmail"), this::registerAnotherEmail, Tokens.BRAND_TEXT, true));
      TextView noteTv = LoginWidgets.noteText(context, noteText);
      LoginWidgets.linkify(noteTv);
      LoginWidgets.add(noteCard, noteTv, 0);
      LoginWidgets.add(form, noteCard, 14);
    }
    otpView.setListener(
        new OtpInputView.Listener() {
          @Override
          public void onChanged(String code) {
            // Typing clears any shown error and the shake flag. bindOtp then re-evaluates whether
            // the submit button may be enabled.
            otpCode = code;
            if (!TextUtils.isEmpty(errorMessage)) setError("");
            otpShake = false;
            if (bindOtp != null) bindOtp.run();
          }

          @Override
          public void onFilled(String code) {
            otpCode = code;
            // Verification is posted to the root view so it runs after the current input callback
            // returns. This keeps it out of the middle of the OTP view's own text handling.
            root.post(() -> verifyOtp());
          }
        });
    // One lambda is assigned to all three hooks, so any change to pending state, the countdown or
    // the typed code rebuilds the whole OTP control state. Code that runs only one of these hooks
    // still refreshes everything.
    bindPending =
        bindCountdown =
            bindOtp =
                () -> {
                  // While a request is pending or the code has expired, the digit boxes stay
                  // locked. Input resumes only after a fresh code is sent.
                  boolean locked = pending || otpExpired;
                  otpView.setBoxesEnabled(!locked);
                  if (otpExpired) {
                    LoginWidgets.setButtonLabel(
                        submit, t(resending ? "sendingCode" : "resendCode"), resending);
                    LoginWidgets.setDisabled(submit, pending || resending);
                    submit.setAlpha(pending || resending ? 0.4f : 1f);
                  } else {
                    LoginWidgets.setButtonLabel(submit, otpPrimaryLabel(), pending);
                    LoginWidgets.setDisabled(submit, pending || !otpFilled());
                    submit.setAlpha(pending || !otpFilled() ? 0.4f : 1f);
                  }
                  // The separate resend button appears only while the code is still valid and the
                  // countdown has reached zero. After expiry, the primary button takes over that
                  // role.
                  resend.setVisibility(!otpExpired && countdown == 0 ? View.VISIBLE : View.GONE);
                  LoginWidgets.setButtonLabel(resend, t(resending ? "sendingCode" : "resend"), resending);
                  LoginWidgets.setDisabled(resend, pending);
                  String validHint = otpValidText();
                  valid.setText(validHint);
                  cd.setText(countdown > 0 ? t("otpResendIn", "seconds", countdown) : "");
                  cd.setVisibility(countdown > 0 ? View.VISIBLE : View.GONE);
                  // The hint row collapses only when there is neither a validity hint nor a
                  // running countdown.
                  hintRow.setVisibility(
                      TextUtils.isEmpty(validHint) && countdown <= 0 ? View.GONE : View.VISIBLE);
                };
    bindError =
        () -> {
          LoginWidgets.setFormError(otpError, errorMessage, true, false);
          // Any non-empty error or a pending shake marks the boxes as errored. Every run of
          // bindError in that state shakes them again.
          boolean shown = !TextUtils.isEmpty(errorMessage) || otpShake;
          otpView.setError(shown);
          if (shown) otpView.shake();
        };
    bindOtp.run();
    bindError.run();
    // Focus goes to the boxes only when no code is entered and no alert is showing. It is posted
    // so the view is attached before focus is requested.
    if (TextUtils.isEmpty(otpCode) && TextUtils.isEmpty(alertMessage)) {
      root.post(
          () -> {
            if (otpView != null) otpView.focus();
          });
    }
    return form;
  }

  private View buildInitDialog() {
    Context context = getContext();
    // Width is 320dp, reduced to keep 24dp on each side on narrow screens. For example, a 360dp
    // screen gives 312dp and a 400dp screen gives 320dp.
    int dialogW = Math.min(Ui.dp(320), Ui.screenWidth() - Ui.dp(48));
    // The width override below casts to FrameLayout.LayoutParams, so dialogCard must have set that
    // type; otherwise the cast throws.
    LinearLayout card = LoginWidgets.dialogCard(context, 0, 322, 22, 26);
    ((FrameLayout.LayoutParams) card.getLayoutParams()).width = dialogW;
    if ("loading".equals(initStatus)) {
      ValueAnimator[] holder = new ValueAnimator[1];
      LoginWidgets.add(card, LoginWidgets.loadingSpinner(context, holder), 0);
      // holder[0] is the animator created for the spinner. It is kept with the other stage
      // animators.
      stageAnimators.add(holder[0]);
      LoginWidgets.add(card, LoginWidgets.dialogTitle(context, t("initializing")), 14);
      LoginWidgets.add(card, LoginWidgets.dialogBody(context, t("initializingHint")), 14);
    } else {
      LoginWidgets.add(card, LoginWidgets.failureMark(context, "!"), 0);
      LoginWidgets.add(card, LoginWidgets.dialogTitle(context, t("initFailed")), 14);
      LoginWidgets.add(card, LoginWidgets.dialogBody(context, initError), 14);
      TextView retry = LoginWidgets.primary(context, t("retry"));
      LoginWidgets.height(retry, 48);
      retry.setOnClickListener(v -> loadInitConfig());
      LoginWidgets.add(card, retry, 14);
    }
    return card;
  }

  private View buildDialog() {
    Context context = getContext();
    boolean processing = "login_processing".equals(screen);
    boolean cancelPending = "account_cancel_pending".equals(screen);
    LinearLayout card;
    // The processing card returns early with no buttons. bindError and bindPending are not
    // reassigned on this path.
    if (processing) {
      card = LoginWidgets.dialogCard(context, 240, 240, 24, 28);
    } else {
      card = LoginWidgets.dialogCard(context, 0, 322, 22, 26);
    }
    if (processing) {
      ValueAnimator[] holder = new ValueAnimator[1];
      LoginWidgets.add(card, LoginWidgets.loadingSpinner(context, holder), 0);
      stageAnimators.add(holder[0]);
      LinearLayout row = Ui.row(context);
      row.setGravity(Gravity.CENTER);
      row.setLayoutParams(LoginWidgets.lpMatchWrap());
      ImageView icon = Ui.image(context, currentProviderIcon(), 18);
      LinearLayout.LayoutParams iconLp = Ui.lp(18, 18);
      iconLp.rightMargin = Ui.dp(8);
      row.addView(icon, iconLp);
      TextView text =
          Ui.text(
              context, t("processing", "provider", providerLabel()), 14.5f, Tokens.TEXT_PRIMARY);
      Ui.weight(text, 600);
      text.setGravity(Gravity.CENTER);
      row.addView(text, new LinearLayout.LayoutParams(-2, -2));
      LoginWidgets.add(card, row, 14);
      LoginWidgets.add(card, LoginWidgets.dialogBody(context, t("processingHint")), 14);
      return card;
    }
    FrameLayout mark;
    if ("provider_failed".equals(screen)) {
      mark = LoginWidgets.providerFailureMark(context, currentProviderIcon());
    } else if (cancelPending) {
      mark = new FrameLayout(context);
      mark.setLayoutParams(Ui.lp(56, 56));
      mark.setBackground(Ui.circle(Tokens.FILL_BRAND_08));
      TextView hourglass = Ui.text(context, "\u231B", 24, Tokens.TEXT_PRIMARY);
      hourglass.setGravity(Gravity.CENTER);
      mark.addView(hourglass, Ui.flp(-1, -1, Gravity.CENTER));
    } else {
      // An account whose cancellation has completed shows a cross; other failure screens show "!".
      String markGlyph = "account_cancel_completed".equals(screen) ? "\u00D7" : "!";
      mark = LoginWidgets.failureMark(context, markGlyph);
    }
    LoginWidgets.add(card, mark, 0);
    LoginWidgets.add(card, LoginWidgets.dialogTitle(context, dialogTitle()), 14);
    TextView message;
    // The pending-cancellation message is rendered as HTML. Other messages go through plainBody,
    // where only line breaks are interpreted.
    if (cancelPending) {
      message =
          LoginWidgets.dialogBody(context, LoginWidgets.html(cancelPendingMessage()));
      message.setTextColor(Tokens.TEXT_SECONDARY);
      LoginWidgets.add(card, message, 6);
    } else {
      message = LoginWidgets.dialogBody(context, plainBody(errorMessage));
      LoginWidgets.add(card, message, 14);
    }
    // Keep the message text in sync when the error or pending message changes.
    TextView messageRef = message;
    bindError =
        () ->
            messageRef.setText(
                cancelPending ? LoginWidgets.html(cancelPendingMessage()) : plainBody(errorMessage));
    // At most one of these three leading buttons is added, and retry takes precedence over the
    // screen-specific ones.
    if (retryAvailable()) {
      addDialogButton(card, LoginWidgets.primary(context, t("retry")), 48, this::retryLogin);
    } else if ("session_revoked".equals(screen)) {
      addDialogButton(card, LoginWidgets.primary(context, t("retry")), 48, this::showMethods);
    } else if ("identity_conflict".equals(screen)) {
      addDialogButton(card, LoginWidgets.primary(context, t("switchToAccount")), 48, this::continueConflict);
    }
    if ("account_cancel_completed".equals(screen)) {
      addDialogButton(card, LoginWidgets.primary(context, t("chooseAnotherMethod")), 48, this::showMethods);
    } else if (cancelPending) {
      TextView undo = LoginWidgets.primary(context, t("undoCancel"));
      LoginWidgets.setTextSize(undo, 14.5f);
      undo.setElevation(0);
      addDialogButton(card, undo, 50, this::cancelDeletion);
    }
    if (("account_cancel_completed".equals(screen) || "account_disabled".equals(screen))
        && supportEnabled()) {
      addDialogButton(
          card, LoginWidgets.outline(context, t("contactSupport")), 48, this::openSupport);
    }
    if (showOtherMethodButton()) {
      TextView other = LoginWidgets.outline(context, t(cancelPending ? "cancel" : "other"));
      if (cancelPending) LoginWidgets.setTextSize(other, 13.5f);
      addDialogButton(card, other, cancelPending ? 46 : 48, this::showMethods);
    }
    // Reactive disable: action buttons follow pending toggles.
    List<View> clickable = new ArrayList<>();
    for (int i = 0; i < card.getChildCount(); i++) {
      if (card.getChildAt(i) instanceof TextView && card.getChildAt(i).isClickable()) {
        clickable.add(card.getChildAt(i));
      }
    }
    bindPending = () -> {
      for (View v : clickable) LoginWidgets.setDisabled(v, pending);
    };
    bindPending.run();
    return card;
  }

  /**
   * Null becomes an empty string. Each <br>, <br/> or <BR > in any case becomes a newline, so
   * "a<br/>b<BR >c" becomes "a\nb\nc".
   */
  private static String plainBody(String s) {
    if (s == null) return "";
    return s.replaceAll("(?i)<br\\s*/?>", "\n");
  }

  private void addDialogButton(
      LinearLayout card, TextView button, int heightDp, Runnable action) {
    LoginWidgets.height(button, heightDp);
    button.setOnClickListener(v -> action.run());
    LoginWidgets.add(card, button, 14);
  }

  private View buildNewAccountSheet() {
    Context context = getContext();
    NewAccountWelcomeView welcome =
        new NewAccountWelcomeView(
            context,
            newAccountPassID(),
            newAccountNickname,
            pending,
            registrationProfilePending,
            newAccountVerifiedEmail(),
            errorMessage,
            new NewAccountWelcomeView.Listener() {
              @Override
              public void onNickname(String value) {
                newAccountNickname = value;
              }

              @Override
              public void onReroll() {
                rerollNewAccountName();
              }

              @Override
              public void onStart() {
                startNewAccount();
              }

              @Override
              public void onLater() {
                laterNewAccount();
              }

              @Override
              public void onCheckEmail() {
                checkAnotherEmail();
              }
            });
    Ui.pad(welcome, 24, 26, 24, 30);
    FrameLayout overlay = wrapSheet(context, welcome);
    bindPending = () -> welcome.setPending(pending);
    bindError = () -> welcome.setError(errorMessage);
    // On this sheet, bindOtp carries the nickname rather than OTP state, so a reroll updates the
    // text field.
    bindOtp = () -> welcome.setNickname(newAccountNickname);
    return overlay;
  }

  private View buildCancelConfirmSheet() {
    Context context = getContext();
    AccountCancelConfirmView view =
        new AccountCancelConfirmView(
            context,
            new AccountCancelConfirmView.Listener() {
              @Override
              public void onKeep() {
                keepAccount();
              }

              @Override
              public void onConfirm() {
                confirmAccountCancel();
              }
            });
    view.setPending(cancelConfirmPending);
    view.setError(cancelConfirmError);
    // The confirm sheet refreshes its error through bindPending; it does not assign a separate
    // bindError.
    bindPending =
        () -> {
          view.setPending(cancelConfirmPending);
          view.setError(cancelConfirmError);
        };
    return wrapSheet(context, view);
  }

  private FrameLayout wrapSheet(Context context, View sheet) {
    FrameLayout overlay = new FrameLayout(context);
    overlay.setBackground(Ui.roundedTop(Color.WHITE, 24f));
    overlay.setElevation(Ui.dpf(24));
    // A clickable sheet consumes taps on its own area so they do not reach views behind it.
    overlay.setClickable(true);
    FrameLayout.LayoutParams overlayLp =
        new FrameLayout.LayoutParams(
            Math.min(Ui.screenWidth(), Ui.dp(480f)), -2);
    overlayLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    overlay.setLayoutParams(overlayLp);
    LoginWidgets.MaxHeightScrollView scroll = new LoginWidgets.MaxHeightScrollView(context);
    // Scrolling starts once content would come within 24dp of the status bar.
    scroll.setMaxHeight(Ui.screenHeight() - Ui.dp(24) - Ui.statusBarHeight(context));
    scroll.addView(sheet, new FrameLayout.LayoutParams(-1, -2));
    overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -2));
    return overlay;
  }

  /**
   * Shrinks the window to a compact banner at the top of the screen that takes
   * no focus and lets touches outside it pass through.
   */
  private void applyBannerWindow(View content) {
    Window window = getWindow();
    if (window == null || content == null) return;
    Context context = getContext();
    int margin = Ui.dp(16);
    FrameLayout.LayoutParams childLp = (FrameLayout.LayoutParams) content.getLayoutParams();
    // An explicit positive width on the content is kept. Otherwise the width is capped at 480dp
    // with 16dp per side, so a 360dp screen gives 328dp.
    int widthPx =
        childLp != null && childLp.width > 0
            ? childLp.width
            : Math.min(Ui.screenWidth() - Ui.dp(32), Ui.dp(480));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, -2);
    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    lp.setMargins(margin, margin, margin, margin);
    content.setLayoutParams(lp);
    // Measure at the banner width, bounded by the screen height.
    content.measure(
        View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(Ui.screenHeight(), View.MeasureSpec.AT_MOST));
    // The banner is never shorter than 68dp, even if the content measures smaller.
    int measuredContent = Math.max(content.getMeasuredHeight(), Ui.dp(68));
    int inset = margin * 2;
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    // The window adds the 16dp content margin on each side. For example, a 328dp banner gives a
    // 360dp by (height + 32dp) window.
    wlp.width = widthPx + inset;
    wlp.height = measuredContent + inset;
    wlp.x = 0;
    // Subtracting the margin places the content's top 18dp below the status bar. The value is
    // clamped at zero.
    wlp.y = Math.max(0, Ui.statusBarHeight(context) + Ui.dp(18) - margin);
    wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    window.setAttributes(wlp);
    // The root stops consuming touches so the banner window's empty area does not block input.
    root.setClickable(false);
    bannerWindow = true;
  }

  /** Restores the full-screen window layout after banner mode. */
  private void restoreFullWindow() {
    // Only a window that entered banner mode is restored. The flag is cleared before the window
    // check, so a missing window still ends banner mode.
    if (!bannerWindow) return;
    bannerWindow = false;
    Window window = getWindow();
    if (window == null) return;
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.NO_GRAVITY;
    wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
    wlp.x = 0;
    wlp.y = 0;
    wlp.flags &=
        ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.setAttributes(wlp);
    root.setClickable(true);
  }

  /** Builds the login-success banner with the provider icon, avatar and title. */
  private View buildSuccessBanner() {
    Context context = getContext();
    String category = loginSuccessName();
    // Missing success data is treated as an empty object. The identity falls back to the session
    // user's email when the email is absent or empty.
    JSONObject data = loginSuccessData == null ? new JSONObject() : loginSuccessData;
    String emailValue = data.optString("email", "");
    String identity =
        TextUtils.isEmpty(emailValue) ? session().user().email() : emailValue;
    AvatarDrawable fallback =
        AvatarDrawable.forUser(loginSuccessMethod, identity, category);
    return new LoginSuccessBanner(
        context,
        Icons.provider(loginSuccessMethod),
        fallback,
        loginSuccessAvatarUrl(),
        loginSuccessTitle(),
        this::openAccountCenterFromSuccess);
  }
}
