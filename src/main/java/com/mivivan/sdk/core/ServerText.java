package com.mivivan.sdk.core;

import org.json.JSONObject;

/**
 * Server display text (nick names, accounts, emails) arrives HTML-escaped; these turn it back
 * into the plain text to show and store.
 */
public final class ServerText {

    private static final String[] FIELDS = {"nick_name", "nickname", "display_name", "account", "email"};

    private ServerText() { }

    public static String decode(String s) {
        if (s == null) return "";
        if (s.indexOf('&') < 0) return s;
        // &amp; last, so "&amp;lt;" becomes "&lt;" and is not decoded twice.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&#039;", "'").replace("&amp;", "&");
    }

    /** Decodes the display-text fields of o in place; other fields are left as they are. */
    public static void decodeFields(JSONObject o) {
        if (o == null) return;
        for (String f : FIELDS) {
            Object v = o.opt(f);
            if (v instanceof String) {
                try { o.put(f, decode((String) v)); } catch (Exception ignored) { }
            }
        }
    }
}
