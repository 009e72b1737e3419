package com.mivivan.sdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.datastatistic.DataStatisticMgr;
import com.mivivan.sdk.internal.InitMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.pay.RechargeMgr;
import com.mivivan.sdk.session.DeviceAccounts;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginResultCallback;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.account.AccountCenterDialog;
import com.mivivan.sdk.ui.floatbar.FloatBar;
import com.mivivan.sdk.ui.login.LoginShellDialog;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login flow manager: startup login, manual login gate, floating-ball
 * control, account center entry points, logout, and account deletion.
 */
public final class LoginMgr {
    private static final String CLASS_NAME = "LoginMgr";

    private static LoginMgr instance;
    /**
     * Set just before quickLogin or refreshLogin and cleared in both outcomes; blocks a second
     * automatic request while one is in flight.
     */
    private boolean automaticLoginActive;

    public static synchronized LoginMgr getInstance() {
        if (instance == null) instance = new LoginMgr();
        return instance;
    }

    private LoginMgr() {}

    private SessionManager session() { return SessionManager.get(); }
    private LoginUiState ui() { return session().ui(); }
    private Activity activity() { return Sdk.get().activity(); }

    /**
     * Re-armed at each entry point so that, whichever flow completes, code 0 reaches the host as
     * onLoginSuccess and anything else as onLoginFail.
     */
    private void armHostCallback() {
        session().setCallbackHandler((code, message, user) -> {
            if (code == 0) YxdSdkImpl.getInstance().onLoginSuccess(user);
            else YxdSdkImpl.getInstance().onLoginFail(message);
        });
    }

    public void login() {
        // Repeated calls in quick succession are dropped without any callback.
        if (SdkUtil.isDoubleCall()) {
            YxdLog.LogInfo(CLASS_NAME, "isDoubleClick=true");
            return;
        }
        armHostCallback();
        InitMgr.getInstance().initializeLoginApp(new InitMgr.InitCallback() {
            @Override public void onReady() { continueLogin(); }
            // Initialization failure still opens the login shell, with initStatus "error" and a
            // non-empty initError.
            @Override public void onFailed(String message) {
                YxdLog.LogErr(CLASS_NAME, "V1.1 game initialization failed: " + message);
                ui().initStatus = "error";
                ui().initError = TextUtils.isEmpty(message) ? "init failed" : message;
                openLoginShell(null);
            }
        });
    }

    private void continueLogin() {
        final SessionManager manager = session();
        // Captured before any request, so a failure arriving after a newer login path started can
        // be discarded.
        int epoch = LoginEpoch.current();
        // Order matters: a confirmed session wins first, then disabled auto-login forces the
        // manual screens, then an already checked session.
        if (ui().manualLoginConfirmed && manager.logged()) {
            completeAutomaticLogin(manager.user(), false);
            return;
        }
        if (!manager.autoLoginEnabled()) {
            DeviceAccounts.rememberCurrent(manager.user());
            // No remembered accounts shows the method list; one or more shows quick login.
            ui().screen = DeviceAccounts.list().isEmpty() ? "login_methods" : "quick_login";
            openLogin(true);
            return;
        }
        if (ui().userSessionCheck && manager.logged()) {
            completeAutomaticLogin(manager.user(), false);
            return;
        }
        LoginResultCallback callback = new LoginResultCallback() {
            @Override public void onSuccess(User user) {
                automaticLoginActive = false;
                completeAutomaticLogin(user, true);
            }

            @Override public void onFailure(ApiResponse failure) {
                automaticLoginActive = false;
                // Another startup/manual path superseded this callback.
                if (LoginEpoch.stale(epoch)) return;
                // An interrupted startup request is not an authentication failure.
                if (failure.status == -2) return;
                enterManualLogin(failure);
            }
        };
        if (manager.hasUsableLocalSession()) {
            // A call while an automatic request is pending returns without opening any UI.
            if (automaticLoginActive) return;
            automaticLoginActive = true;
            manager.quickLogin(epoch, callback);
        } else if (manager.hasUsableRefreshSession()) {
            if (automaticLoginActive) return;
            automaticLoginActive = true;
            manager.refreshLogin(SaveOptions.preserve(epoch), callback);
        } else {
            // With no usable local or refresh session, go straight to the login shell.
            openLogin(false);
        }
    }

    /**
     * @param fullScreen true keeps the current session as is; false resets a user that still
     *                   holds a token before the login shell is opened.
     */
    private void openLogin(boolean fullScreen) {
        armHostCallback();
        if (!fullScreen && !TextUtils.isEmpty(session().user().token())) {
            session().resetUser("relogin");
        }
        openLoginShell(null);
    }

    private void completeAutomaticLogin(User user, boolean showSuccess) {
        // Marks the session checked so the next continueLogin enters the game without a request.
        ui().userSessionCheck = true;
        // After a fresh automatic login show the success screen; otherwise enter the game directly.
        if (showSuccess) {
            ui().error = "";
            ui().pendingCancellation = null;
            ui().screen = "login_success";
            openLoginShell("login_success");
        } else {
            enterGame(true);
        }
        // Called on both paths, after the success screen or game entry has been scheduled.
        session().notifyLoginSuccess(user);
    }

    /**
     * Invoked when the quiet startup login fails: remember the current account and open the
     * login shell, preferring quick login over the method list when known accounts exist.
     */
    private void enterManualLogin(ApiResponse failure) {
        armHostCallback();
        DeviceAccounts.rememberCurrent(session().user());
        String screen = session().enterLoginFromFailure(failure, LoginFailure.isTransient(failure));
        // The failure decides the screen; a method-list result becomes quick login when remembered
        // accounts exist.
        if ("login_methods".equals(screen) && !DeviceAccounts.list().isEmpty()) ui().screen = "quick_login";
        openLoginShell(null);
    }

    /**
     * Render the login shell on the main thread. {@code screen} allows an explicit screen override,
     * otherwise {@code ui.screen} is used.
     */
    public void openLoginShell(final String screen) {
        // Resolved before posting, so later changes to ui().screen do not alter this open.
        final String target = (screen != null) ? screen : ui().screen;
        Sdk.get().runOnMain(() -> {
            final Activity act = activity();
            // Without an Activity nothing is shown and no error is reported.
            if (act == null) return;
            FloatBar.get().setVisible(false);
            LoginShellDialog.open(act, target);
        });
    }

    public void openAccountCenter(final String view) {
        // Stored rather than captured, because the posted task reads the field when it runs; null
        // becomes empty.
        ui().accountCenterView = (view == null) ? "" : view;
        Sdk.get().runOnMain(() -> {
            final Activity act = activity();
            if (act == null) return;
            AccountCenterDialog.open(act, ui().accountCenterView);
        });
    }

    public void enterGame(boolean ok) {
        if (ok) ui().userSessionCheck = true;
        // Resets the shell to the method list for the next open.
        ui().screen = "login_methods";
        ui().error = "";
        ui().pendingCancellation = null;
        SDKGlobal.loginStatus = session().logged();
        // Visibility is forced back on only when the float bar is enabled; otherwise floatShow is
        // left unchanged.
        if (Sdk.get().appInfo().floatBar()) ui().floatShow = 1;
        showFloatAfterOverlayClosed();
        DataStatisticMgr.getInstance().dataStatisticAccountLogin(Sdk.get().context(), null);
        RechargeMgr.getInstance().queryPurchase();
    }

    /**
     * Switch account. If a user is logged in, open the account center's switch view;
     * otherwise go straight into the login flow.
     */
    public void switchAccount() {
        armHostCallback();
        if (!session().logged()) {
            openLoginShell(null);
        } else {
            openAccountCenter("switch");
        }
    }

    public void logout() {
        // Log out the current session only.
        session().logoutCurrentSession(null);
        hideFloat();
        // Clear the Google Credential Manager cache.
        GoogleLogin.getInstance().signOut();
        // Reported at once; logoutCurrentSession is given no callback to wait on.
        YxdSdkImpl.getInstance().onLogoutSuccess("注销成功"); // 注销成功
    }

    public void deleteAccount(String userData) {
        if (SdkUtil.isDoubleDeleteCall()) return;
        ApiClient.post("/user/delete")
                .param("confirmation", "DELETE")
                .param("user_data", userData == null ? "" : userData)
                .execute(response -> {
                    if (response.ok()) {
                        session().applyAccountDeletion(response.dataOrEmpty());
                        hideFloat();
                        // 100017 on success; 100018 with the server message otherwise.
                        YxdSdkImpl.getInstance().onDeleteAccount(100017, "");
                    } else {
                        YxdSdkImpl.getInstance().onDeleteAccount(100018, response.message);
                    }
                });
    }

    /** Fetch the bind state of the enabled third-party providers as JSON. */
    public void getBindList(final YxdSdkImpl.BindListCallback callback) {
        ApiClient.post("/user/identity/list").execute(response -> {
            JSONObject out = new JSONObject();
            JSONArray list = new JSONArray();
            try {
                // On any failure or missing data the result is {"list": []}.
                if (response.ok() && response.dataArray != null) {
                    // Provider name and platId; only providers whose login switch is enabled are listed.
                    String[][] all = {{"google", "10"}, {"facebook", "12"}};
                    for (String[] pi : all) {
                        if (!Sdk.get().appInfo().isEnabled("login_" + pi[0])) continue;
                        JSONObject hit = null;
                        for (int i = 0; i < response.dataArray.length(); i++) {
                            JSONObject o = response.dataArray.optJSONObject(i);
                            // If a provider appears more than once, the last entry wins.
                            if (o != null && pi[0].equals(o.optString("provider"))) hit = o;
                        }
                        JSONObject item = new JSONObject();
                        item.put("platId", Integer.parseInt(pi[1]));
                        item.put("isBind", hit != null ? 1 : 0);
                        String nickName = (hit == null) ? "" : hit.optString("name", "");
                        // The name falls back to account; unbound providers get an empty nickname.
                        if (TextUtils.isEmpty(nickName) && hit != null) nickName = hit.optString("account", "");
                        item.put("nickName", nickName);
                        list.put(item);
                    }
                }
                out.put("list", list);
            } catch (Exception ignore) {}
            // Always invoked, even when building the list threw.
            callback.onList(out);
        });
    }

    public void showFloat() {
        Sdk.get().runOnMain(() -> {
            // Log every skip condition to locate why the float ball is invisible.
            if (!Sdk.get().appInfo().floatBar()) {
                YxdLog.LogInfo(CLASS_NAME, "float skipped: float_bar off");
                return;
            }
            if (!session().logged()) {
                YxdLog.LogInfo(CLASS_NAME, "float skipped: not logged in");
                return;
            }
            if (ui().floatShow == 0) {
                YxdLog.LogInfo(CLASS_NAME, "float skipped: hidden (floatShow=0)");
                return;
            }
            // Stay hidden while any overlay is open.
            if (OverlayDialog.anyShowing()) {
                YxdLog.LogInfo(CLASS_NAME, "float skipped: overlay showing (" + OverlayDialog.showingCount() + ")");
                return;
            }
            Activity act = activity();
            // The Activity may exist but be finishing or destroyed during teardown.
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                YxdLog.LogInfo(CLASS_NAME, "float skipped: no live activity");
                return;
            }
            FloatBar.get().attach(act);
            FloatBar.get().refresh();
            FloatBar.get().setVisible(true);
        });
    }

    public void showFloatAfterOverlayClosed() {
        // Show now, and once more after a short delay in case an overlay was still closing.
        showFloat();
        // The 350 ms retry re-runs every check, so it shows nothing if the conditions still fail.
        Sdk.get().postMain(this::showFloat, 350L);
    }

    public void hideFloat() { Sdk.get().runOnMain(() -> FloatBar.get().setVisible(false)); }

    /**
     * floatShow stays 0, blocking showFloat, until enterGame restores it.
     */
    public void hideFloatByHost() { ui().floatShow = 0; hideFloat(); }

    /**
     * Host Activity destroy hook: detach the float ball and reset the login flag.
     */
    public void onActivityDestroyed() {
        FloatBar.get().detach();
        // SDKGlobal.loginStatus is set to false, though the session itself is not touched here.
        SDKGlobal.loginStatus = false;
    }

    /** Called when overlays open or close: hide the float ball while any is showing, otherwise try to show it. */
    public void onOverlaysChanged(boolean anyShowing) {
        if (anyShowing) hideFloat();
        else showFloat();
    }
}
