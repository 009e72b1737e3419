package com.mivivan.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.utils.YxdLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image URL (http(s) or a data: URI) into an ImageView. Decoding runs on the SDK's IO
 * executor and the bitmap is set on the main thread. On an empty URL or a failure the view keeps
 * its placeholder.
 */
public final class ImageLoader {
    private static final String CLASS_NAME = "ImageLoader";

    /** Decoded images by URL, so screens that rebuild on every update don't fetch again. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(32);
    /** The URL each view asked for last; a slower earlier load must not replace a newer one. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<>();

    private ImageLoader() { }

    /** Shows fallback (when not null) at once, then the image at url once it has loaded. */
    public static void load(ImageView view, String url, Drawable fallback) {
        if (view == null) return;
        if (fallback != null) view.setImageDrawable(fallback);
        synchronized (WANTED) { WANTED.put(view, url); }
        if (TextUtils.isEmpty(url)) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Sdk.get().io().execute(() -> {
            Bitmap bitmap = decode(url);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            Sdk.get().runOnMain(() -> {
                synchronized (WANTED) {
                    if (!url.equals(WANTED.get(view))) return;
                }
                view.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap decode(String url) {
        try {
            if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                if (comma < 0) return null;
                byte[] bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "load failed: " + e);
            return null;
        }
    }
}
