package com.veltetra.onegws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivan.backend.BackendStub;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.internal.InitMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.ILoginCallback;
import com.mivivan.sdk.listeners.ISDKListener;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.model.LoginUserInfo;
import com.mivivan.sdk.session.SessionManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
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

    /** Types into the shown EditText whose hint contains the given text; false when there is none. */
    public static boolean type(String hint, String text) {
        Dialog d = window();
        EditText e = d == null ? null : findInput(d.getWindow().getDecorView(), hint);
        if (e == null) {
            return false;
        }
        e.requestFocus();
        e.setText(text);
        return true;
    }

    private static EditText findInput(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findInput(g.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A second start of the game's process: the activity goes, the SDK's sign-in state held in memory
     * (SessionManager, LoginMgr, InitMgr, SDKGlobal flags) is dropped while stored preferences stay, and a new
     * activity starts as in boot(). The game's part (initAndLogin) is left to the caller.
     */
    public AppHarness restart() {
        Dialog d = window();
        if (d != null) {
            d.dismiss();
        }
        controller.pause().stop().destroy();
        try {
            SessionManager fresh = declared(SessionManager.class);
            for (Field f : SessionManager.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(SessionManager.get(), f.get(fresh));
                }
            }
            for (Class<?> c : new Class<?>[] {LoginMgr.class, InitMgr.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SDKGlobal.initState = false;
        SDKGlobal.loginStatus = false;
        SDKGlobal.userInfo.clear();
        events.clear();
        user = null;
        return boot();
    }

    private static <T> T declared(Class<T> c) throws ReflectiveOperationException {
        Constructor<T> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    /** The first view of the given type in the SDK window showing now (e.g. its WebView), or null. */
    public static <T extends View> T viewOf(Class<T> type) {
        Dialog d = window();
        return d == null ? null : viewOf(d.getWindow().getDecorView(), type);
    }

    private static <T extends View> T viewOf(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = viewOf(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** initAndLogin, then the player taps "Play now as a guest"; true once the game got onLoginSuccess. */
    public boolean initAndLoginAsGuest() {
        initAndLogin();
        pumpUntil(() -> window() != null, 10000);
        tap("Play now as a guest");
        return pumpUntil(() -> has("onLoginSuccess"), 20000);
    }

    /** initAndLogin, then the player signs in with e-mail and password; true once the game got onLoginSuccess. */
    public boolean initAndLoginWithEmail(String email, String password) {
        initAndLogin();
        pumpUntil(() -> showing("Continue with email"), 30000);
        tap("Continue with email");
        pumpUntil(() -> type("Enter your email", email), 10000);
        type("Enter password", password);
        tap("Sign in");
        return pumpUntil(() -> has("onLoginSuccess"), 60000);
    }

    /**
     * An e-mail account that has signed in before signs in through the login window, then opens the account
     * center from the floating ball's menu; true once the ball was there to tap.
     */
    public boolean openAccountCenterAs(String email, String password) {
        backend.addEmailAccount(email, password);
        if (!initAndLoginWithEmail(email, password) || !pumpUntil(this::tapFloatBall, 5000)) {
            return false;
        }
        tap("Account");
        return true;
    }

    /** The player taps the floating ball (a touch down and up on it); false when it is not attached. */
    public boolean tapFloatBall() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View root = decor.getChildAt(decor.getChildCount() - 1);
        if (!root.getClass().getName().endsWith("FloatBar$Root") || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        View ball = ((ViewGroup) root).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        pump(300);
        return true;
    }

    /** Types into the index-th shown EditText of the SDK window (for fields without a hint). */
    public static boolean typeAt(int index, String text) {
        List<EditText> inputs = new ArrayList<>();
        Dialog d = window();
        if (d != null) {
            inputs(d.getWindow().getDecorView(), inputs);
        }
        if (index >= inputs.size()) {
            return false;
        }
        inputs.get(index).requestFocus();
        inputs.get(index).setText(text);
        return true;
    }

    private static void inputs(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            out.add((EditText) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                inputs(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Clicks the last shown view of the SDK window whose text is exactly the given text (e.g. the lower of two rows). */
    public boolean tapLast(String text) {
        List<View> hits = new ArrayList<>();
        Dialog d = window();
        if (d != null) {
            exact(d.getWindow().getDecorView(), text, hits);
        }
        return !hits.isEmpty() && hits.get(hits.size() - 1).performClick();
    }

    private static void exact(View v, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && v.isClickable() && text.equals(String.valueOf(((TextView) v).getText()))) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                exact(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    /** Clicks the link (ClickableSpan) whose text is the given text in the SDK window; false when none. */
    public static boolean tapLink(String text) {
        Dialog d = window();
        View v = d == null ? null : find(d.getWindow().getDecorView(), text);
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) {
            return false;
        }
        Spanned s = (Spanned) ((TextView) v).getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(v);
                return true;
            }
        }
        return false;
    }

    /**
     * Another device (or the game's server) calls the backend stand-in: a form POST with the given token (or null)
     * and field pairs; returns the JSON envelope.
     */
    public JSONObject backendPost(String path, String token, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
            c.setDoOutput(true);
            if (token != null) {
                c.setRequestProperty("yxdtoken", token);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Runs r with System.exit turned into a SecurityException: the update installer ends the app after it starts. */
    public static void withoutExit(Runnable r) {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {
                if (p.getName().startsWith("exitVM")) {
                    throw new SecurityException("System.exit");
                }
            }
        });
        try {
            r.run();
        } finally {
            System.setSecurityManager(null);
        }
    }

    public void close() {
        if (backend != null) {
            backend.stop();
        }
    }
}
