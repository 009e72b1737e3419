package com.mivivan.sdk.session;

import org.json.JSONObject;

/**
 * Mutable holder of login-flow state with public fields and no synchronization.
 */
public final class LoginUiState {
    public String screen = "login_methods";
    public boolean fromAccountSwitch;
    public boolean guestBindThenPay;
    public boolean guestPayGate; // guest-first-pay gate.
    public DeviceAccount switchTarget;
    public String switchFromUserId = ""; // user id the account switch started from
    public int generation = 0; // PaymentGeneration captured when the flow began
    public boolean manualLoginConfirmed; // user confirmed a manual login
    // /init_check user_session_check flag.
    public boolean userSessionCheck;
    // view root of the last outward account switcher opening ("" = none).
    public String accountCenterView = "";
    // Return target of a floating-window-launched game account switch.
    public String returnToAccountCenter = "";
    public int floatShow = -1;  // -1 auto, 0 hide, 1 show.
    public String error = "";
    // transient confirmation data for a pending cancellation.
    public JSONObject pendingCancellation;
    // /init_check subsystem state.
    public String initStatus = "idle";
    public String initError = "";
    public JSONObject failureDetails = new JSONObject();
    public String traceId = "";

    /**
     * Clears only per-attempt error data; screen, flags, switch target and init status survive.
     * failureDetails gets a new object, so references taken earlier keep their old content.
     */
    public void resetTransient() { error = ""; pendingCancellation = null; failureDetails = new JSONObject(); traceId = ""; }
}
