package com.veltetra.onegws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivan.backend.BackendStub;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.ILoginCallback;
import com.mivivan.sdk.listeners.ISDKListener;
import com.mivivan.sdk.model.LoginUserInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Boots the app as its host does (the Application from the manifest, then the Unity activity) against the backend
 * stand-in, and plays the game's part: initialize, login. Used by the start command and the job tests.
 */
public final class AppHarness {
    /** Every callback the SDK gave the game, in order, e.g. "initResult 10005 ...". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final BackendStub backend;
    public ActivityController<OnegwsUnityPlayerActivity> controller;
    public OnegwsUnityPlayerActivity activity;
    public LoginUserInfo user;

    public final ISDKListener listener = new ISDKListener() {
        @Override public void initResult(int code, String message) { events.add("initResult " + code + " " + message); }
        @Override public void logoutResult(int code, String message) { events.add("logoutResult " + code + " " + message); }
        @Override public void deleteAccount(int code, String message) { events.add("deleteAccount " + code + " " + message); }
        @Override public void nftEvent(String action, String payloadJson) { events.add("nftEvent " + action + " " + payloadJson); }
    };

    public final ILoginCallback loginCallback = new ILoginCallback() {
        @Override public void onLoginSuccess(LoginUserInfo info) { user = info; events.add("onLoginSuccess " + info.uid); }
        @Override public void onLoginFail(int code, String message) { events.add("onLoginFail " + code + " " + message); }
    };

    /** Starts the backend stand-in on the given port (0: any free one, SDK_HOST pointed at it); null: no backend. */
    public AppHarness(Integer backendPort) {
        backend = backendPort == null ? null : BackendStub.start(backendPort);
    }

    /** The activity through its real lifecycle; the Application from the manifest has already run. */
    public AppHarness boot() {
        if (backend != null) {
            YxdSdkImpl.getInstance().getSdkConfig().put("SDK_HOST", backend.url());
        }
        controller = Robolectric.buildActivity(OnegwsUnityPlayerActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** The game's start: initialize with an app id and key, and login once init answers 10005. */
    public AppHarness initAndLogin() {
        GWYxdSDK.getInstance().initialize("10001", "test-app-key", "", false, new ISDKListener() {
            @Override public void initResult(int code, String message) {
                listener.initResult(code, message);
                if (code == 10005) {
                    GWYxdSDK.getInstance().login(loginCallback);
                }
            }
            @Override public void logoutResult(int code, String message) { listener.logoutResult(code, message); }
            @Override public void deleteAccount(int code, String message) { listener.deleteAccount(code, message); }
            @Override public void nftEvent(String action, String payloadJson) { listener.nftEvent(action, payloadJson); }
        });
        pumpUntil(() -> has("initResult"), 20000);
        return this;
    }

    /** Runs the main looper (and its clock) while background requests are in flight, until done or the time is up. */
    public boolean pumpUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets the looper run for the given fake time (banners, debounces, countdowns). */
    public void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    public boolean has(String eventPrefix) {
        for (String e : events) {
            if (e.startsWith(eventPrefix)) {
                return true;
            }
        }
        return false;
    }

    /** The SDK window showing now (the newest dialog), or null. */
    public static Dialog window() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Texts of the SDK window showing now, in layout order. */
    public static List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = window();
        if (d != null && d.getWindow() != null) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    public static boolean showing(String text) {
        for (String s : screenTexts()) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the first shown view whose text (or content description) contains the given text. */
    public boolean tap(String text) {
        Dialog d = window();
        View v = d == null ? null : find(d.getWindow().getDecorView(), text);
        if (v == null) {
            v = find(activity.getWindow().getDecorView(), text);
        }
        if (v == null) {
            return false;
        }
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v != null && v.performClick();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence cd = v.getContentDescription();
        if ((v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text))
                || (cd != null && cd.toString().contains(text))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public void close() {
        if (backend != null) {
            backend.stop();
        }
    }
}
