/*
 * Shows a full-screen, single-instance overlay that lists customer-service contact channels, each
 * row with an icon, the contact text and a button that opens the channel's link or copies the
 * text. open() shows the dialog and then calls getInfo(), which fills the shared info map first
 * from a Prefs cache and then from a POST to /customer/info. Every update rebuilds the rows
 * through renderRows(). Only entries whose status is truthy are shown, in CHANNELS order. A
 * successful response replaces the whole map and is written back to the cache.
 */
package com.mivivan.sdk.ui.support;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Customer-service contact options (QQ / WeChat / Email / Facebook / Discord / Naver). */
public final class ContactServiceDialog extends OverlayDialog {

    private static final String TAG = "ContactService";
    /**
     * Prefs key under which toJson() output is stored and from which getInfo() reads it back on
     * the next open.
     */
    private static final String CACHE_KEY = "customerInfo_v1";

    /**
     * The one tracked instance; open() hands it back while alive, and onDismissed clears it only
     * when it still points at the dismissed dialog.
     */
    private static ContactServiceDialog current;

    /**
     * Display order of rows; HelpUrl is absent here, so it is stored and cached but never
     * rendered.
     */
    private static final String[] CHANNELS = {"Facebook", "QQ", "WeChat", "Email", "Discord", "Naver"};

    /**
     * Every key read from the cache or the response and kept in info; toJson() writes all of them.
     */
    private static final String[] ALL_KEYS = {"QQ", "WeChat", "Email", "Facebook", "Discord", "Naver", "HelpUrl"};

    /**
     * Starts with one empty Entry per key (status false), so no row shows until cached or fetched
     * data arrives; LinkedHashMap keeps ALL_KEYS order for toJson().
     */
    private final Map<String, Entry> info = createCustomerInfo();

    private static final int TEXT_COLOR2 = Color.parseColor("#2b2b2b"); // title / ids
    private static final int LINE_COLOR1 = Color.parseColor("#9c9c9c"); // dividers / header split

    private static final int BUTTON_FILL = Color.parseColor("#3478f6"); // copy / go icon button background

    // Sizes from a 1080px-wide design, scaled to a 390-unit width.
    private static final float BOX_PAD = px(47.0F);
    private static final float NAV_HEIGHT = px(140.0F);
    private static final float LOGO_BOX = px(90.0F);
    private static final float BACK_W = px(80.0F);
    private static final float BACK_H = px(84.0F);
    private static final float TITLE_FONT = px(50.0F);
    private static final float SPLIT_MARGIN = px(50.0F);
    private static final float INFO_TOP = px(140.0F);
    private static final float INFO_FONT = px(50.0F);
    private static final float ROW_PAD = px(17.0F);
    private static final float ICON = px(60.0F);
    private static final float ICON_ML = px(24.0F);
    private static final float ICON_MR = px(18.0F);
    private static final float TEXT_FONT = px(40.0F);
    private static final float EMAIL_PR = px(16.0F);
    private static final float BTN_PAD_V = px(20.0F);
    private static final float BTN_PAD_H = px(70.0F);
    private static final float BTN_RADIUS = px(5.0F);
    private static final float BTN_COL = px(200.0F);
    private static final float CONTAINER_PB = px(160.0F);

    /**
     * Null until createContent runs; renderRows() returns early while it is null.
     */
    private LinearLayout rows;

    private ContactServiceDialog(Activity activity) {
        super(activity);
    }

    private static Map<String, Entry> createCustomerInfo() {
        Map<String, Entry> map = new LinkedHashMap<>();
        for (String key : ALL_KEYS) {
            map.put(key, new Entry());
        }
        return map;
    }

    /**
     * While a live dialog exists it is returned as is, so a second call neither builds a new view
     * nor fetches again.
     */
    public static ContactServiceDialog open(Activity activity) {
        if (current != null && current.isAlive()) {
            return current;
        }
        current = new ContactServiceDialog(activity);
        current.show();
        current.getInfo();
        return current;
    }

    public static boolean isOpen() { return current != null && current.isAlive(); }

    /**
     * Dismisses whether or not the dialog is alive; clearing current is left to onDismissed.
     */
    public static void closeIfOpen() {
        if (current != null) current.dismiss();
    }

    /**
     * No dimming behind the dialog; the white root fills the whole parent instead.
     */
    @Override protected int scrimColor() { return Color.TRANSPARENT; }

    @Override protected void onDismissed() { if (current == this) current = null; }

    @Override protected View createContent(Context ctx) {
        LinearLayout root = Ui.column(ctx);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setPadding(Ui.dp(BOX_PAD), 0, Ui.dp(BOX_PAD), 0);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Keep the horizontal box padding and add the system window insets on every side.
            v.setPadding(Ui.dp(BOX_PAD) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    Ui.dp(BOX_PAD) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        root.addView(buildHeader(ctx));

        rows = Ui.column(ctx);
        LinearLayout container = Ui.column(ctx);
        container.setPadding(0, Ui.dp(INFO_TOP), 0, Ui.dp(CONTAINER_PB));
        container.addView(rows, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area take all space left below the header.
        root.addView(Ui.scroll(ctx, container), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Renders whatever info already holds, so data applied before the view existed also
        // appears.
        renderRows();
        return root;
    }

    // Header: spacer · centered title · back button (right), then a divider line.
    private View buildHeader(Context ctx) {
        LinearLayout header = Ui.column(ctx);

        LinearLayout nav = Ui.row(ctx);
        nav.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(NAV_HEIGHT)));

        View spacer = new View(ctx); // hold the title centered
        nav.addView(spacer, Ui.lp(Math.round(LOGO_BOX), Math.round(LOGO_BOX)));

        TextView title = Ui.text(ctx, I18n.pay("contact_service.title"), TITLE_FONT, TEXT_COLOR2);
        title.setGravity(Gravity.CENTER);
        Ui.singleLineEllipsize(title);
        nav.addView(title, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        ImageView back = Ui.image(ctx, R.drawable.yxd_sdk_icon_back, Math.round(BACK_W));
        back.setLayoutParams(Ui.lp(Math.round(BACK_W), Math.round(BACK_H)));
        back.setClickable(true);
        back.setOnClickListener(v -> dismiss());
        Ui.pressEffect(back);
        nav.addView(back);
        header.addView(nav);

        View line = Ui.divider(ctx, LINE_COLOR1);
        LinearLayout.LayoutParams lp2 = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // At least one pixel, so the divider stays visible when Ui.dp(1f) rounds to zero.
        lp2.height = Math.max(1, Ui.dp(1f));
        lp2.bottomMargin = Ui.dp(SPLIT_MARGIN);
        header.addView(line, lp2);
        return header;
    }

    private void renderRows() {
        if (rows == null) return;
        // Each call rebuilds every row from scratch, so repeated renders never duplicate rows.
        rows.removeAllViews();
        Context ctx = rows.getContext();
        for (String key : CHANNELS) {
            Entry e = info.get(key);
            // Skips keys with no entry and entries whose status is false.
            if (e == null || !e.status) continue;
            rows.addView(buildRow(ctx, key, e));
        }
    }

    /**
     * A contact row: icon · contact text (weight 1) · action button column · separator.
     * Email rows get a copy button; other rows open their link, or copy the text when there is no link.
     */
    private View buildRow(Context ctx, String channel, Entry entry) {
        LinearLayout row = Ui.column(ctx);

        LinearLayout top = Ui.row(ctx);
        top.setPadding(0, Ui.dp(ROW_PAD), 0, Ui.dp(ROW_PAD));

        View icon;
        if ("Naver".equals(channel)) { // Naver has no drawable — show the letter "N"
            TextView n = Ui.text(ctx, "N", INFO_FONT, TEXT_COLOR2);
            n.setGravity(Gravity.CENTER);
            icon = n;
        } else {
            // channelIcon gives 0 for any key it does not list.
            icon = Ui.image(ctx, channelIcon(channel), Math.round(ICON));
        }
        LinearLayout.LayoutParams ilp = Ui.lp(Math.round(ICON), Math.round(ICON));
        Ui.margins(ilp, ICON_ML, 0, ICON_MR, 0);
        top.addView(icon, ilp);

        boolean isEmail = "Email".equals(channel);
        TextView idLabel = Ui.text(ctx, entry.msg, TEXT_FONT, TEXT_COLOR2, true);
        if (isEmail) {
            idLabel.setPadding(0, 0, Ui.dp(EMAIL_PR), 0);
            idLabel.setSingleLine(true);
        }
        top.addView(idLabel, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout actionCol = Ui.frame(ctx);
        // Decided once per row build; because rows are rebuilt on every render, a later url change
        // takes effect only after the next renderRows().
        boolean externalLink = !isEmail && !TextUtils.isEmpty(entry.url);
        ImageView action = Ui.image(ctx, isEmail ? R.drawable.yxd_sdk_icon_copy : R.drawable.yxd_sdk_icon_goto, Math.round(ICON));
        action.setBackground(Ui.rounded(BUTTON_FILL, BTN_RADIUS));
        action.setPadding(Ui.dp(BTN_PAD_H), Ui.dp(BTN_PAD_V), Ui.dp(BTN_PAD_H), Ui.dp(BTN_PAD_V));
        action.setClickable(true);
        Ui.pressEffect(action);
        if (isEmail) action.setContentDescription(I18n.pay("contact_service.copy"));
        action.setOnClickListener(v -> {
            // Email always copies; other channels copy msg only when their url is empty.
            if (externalLink) openServiceLink(entry.url); else copyToClipboard(entry.msg);
        });
        // Button size is padding plus icon: with ICON = 21.67 and BTN_PAD_H = 25.28, the width is
        // round(72.22) = 72; with BTN_PAD_V = 7.41, the height is round(36.48) = 36.
        actionCol.addView(action, Ui.flp(Math.round(BTN_PAD_H * 2 + ICON), Math.round(ICON + 2 * BTN_PAD_V), Gravity.CENTER_VERTICAL | Gravity.END));
        top.addView(actionCol, Ui.lp(Math.round(BTN_COL), ViewGroup.LayoutParams.WRAP_CONTENT));

        row.addView(top, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(Ui.divider(ctx, LINE_COLOR1));
        return row;
    }

    /**
     * Naver falls to the default and gets 0, which is why buildRow draws a letter for it instead.
     */
    private static int channelIcon(String key) {
        switch (key) {
            case "Facebook": return R.drawable.yxd_sdk_icon_fb;
            case "QQ": return R.drawable.yxd_sdk_qq_fill;
            case "WeChat": return R.drawable.yxd_sdk_wechat_fill;
            case "Email": return R.drawable.yxd_sdk_icon_email;
            case "Discord": return R.drawable.yxd_sdk_discord;
            default: return 0;
        }
    }

    /** Shows cached info instantly, then refreshes from /customer/info. */
    private void getInfo() {
        // Cache is read before the request so rows can appear without waiting for the network.
        JSONObject cached = Prefs.getJson(CACHE_KEY);
        if (cached != null) {
            try {
                applyInfo(cached);
                renderRows();
            } catch (Exception e) {
                YxdLog.LogErr(TAG, "cached customer info unreadable: " + e);
            }
        }
        ApiClient.post("/customer/info").execute(resp -> {
            // Ignores responses that arrive after the dialog is gone, so no view or cache work
            // happens for a dead dialog.
            if (!isAlive()) return;      // dismissed before the request returned
            if (resp.ok()) {
                // A fresh map means keys missing from the response fall back to empty hidden
                // entries instead of keeping stale cached values.
                Map<String, Entry> next = createCustomerInfo();
                JSONObject data = resp.dataOrEmpty();
                for (String key : ALL_KEYS) {
                    if (!data.has(key)) continue;
                    try {
                        Entry parsed = Entry.parse(data.opt(key));
                        // A null result (null, blank or "null" value) leaves the default empty
                        // entry; a failing key is logged and the others still load.
                        if (parsed != null) next.put(key, parsed);
                    } catch (Exception e) {
                        YxdLog.LogErr(TAG, "customer info " + key + " unreadable: " + e);
                    }
                }
                // info is final, so it is refilled in place rather than reassigned.
                info.clear();
                info.putAll(next);
                renderRows();
                // The cache gets all seven keys, including defaults, and is written only after a
                // successful response.
                Prefs.putJson(CACHE_KEY, toJson());
            } else if (!resp.isNetworkError()) {
                SdkToast.show(resp.message);
            } else {
                YxdLog.LogErr(TAG, "customer info failed: " + resp);
            }
        });
    }

    /**
     * Merges onto the current map rather than replacing it, and any JSONException ends the loop at
     * that key.
     */
    private void applyInfo(JSONObject o) throws JSONException {
        for (String key : ALL_KEYS) {
            if (!o.has(key)) continue;
            Entry parsed = Entry.parse(o.opt(key));
            if (parsed != null) info.put(key, parsed);
        }
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Entry> e : info.entrySet()) {
            try {
                o.put(e.getKey(), e.getValue().toJson());
            } catch (JSONException ignored) {
                // keys and values are plain strings/objects; cannot fail
            }
        }
        return o;
    }

    private void openServiceLink(String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK adds a flag so the viewer is started in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "open link failed: " + e);
        }
    }

    private void copyToClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service is turned into an exception so it shares the failure
            // toast below.
            if (cm == null) throw new IllegalStateException("no clipboard");
            cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
            SdkToast.show(I18n.pay("contact_service.copy_suc"));
        } catch (Exception e) {
            SdkToast.show(I18n.pay("contact_service.copy_err"));
        }
    }

    /**
     * Scales a 1080-wide design value to a 390-unit width, e.g. px(140) = 140 * 390 / 1080 = 50.56
     * and px(60) = 21.67.
     */
    private static float px(float f) {
        return f * 390.0F / 1080.0F;
    }

    /**
     * One channel's data: msg is the shown text, url the link, status whether the row is shown;
     * the defaults are empty strings and false.
     */
    private static final class Entry {
        String msg = "";
        String url = "";
        boolean status;

        /**
         * Accepts a JSONObject or a value whose string form is a JSON object, e.g. " {"msg":"a"} "
         * is trimmed and parsed; null, blank text and JSONObject.NULL (which prints as "null")
         * give null, and non-JSON text throws JSONException.
         */
        static Entry parse(Object raw) throws JSONException {
            Entry entry = new Entry();
            JSONObject o = null;
            if (raw instanceof JSONObject) {
                o = (JSONObject) raw;
            } else if (raw != null) {
                String value = String.valueOf(raw).trim();
                if (!value.isEmpty() && !"null".equals(value)) {
                    o = new JSONObject(value);
                }
            }
            if (o == null) return null;
            // isNull is checked first so a JSON null becomes "" rather than the text "null".
            entry.msg = o.isNull("msg") ? "" : o.optString("msg", "");
            entry.url = o.isNull("url") ? "" : o.optString("url", "");
            entry.status = truthy(o.opt("status"));
            return entry;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("msg", msg);
                o.put("url", url);
                // Status is stored as 1 or 0, which truthy() reads back as true or false when the
                // cache is loaded.
                o.put("status", status ? 1 : 0);
            } catch (JSONException ignored) {
            }
            return o;
        }

        private static boolean truthy(Object value) {
            // Examples: true, 1 and "yes" are true; 0, 0.0, "0", "False", "" and JSON null are
            // false; any other text counts as true.
            if (value == null || value == JSONObject.NULL) return false;
            if (value instanceof Boolean) return (Boolean) value;
            if (value instanceof Number) return ((Number) value).doubleValue() != 0;
            String text = String.valueOf(value).trim();
            return !text.isEmpty() && !"0".equals(text) && !"false".equalsIgnoreCase(text);
        }
    }
}
