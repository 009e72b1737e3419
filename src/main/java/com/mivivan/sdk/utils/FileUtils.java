/*
 * Helpers that read bundled assets. getImageFromAssets loads an image whose bytes are stored with
 * some pairs swapped and swaps them back before decoding. getSdkConfig goes through
 * getAssetPropConfig and getConfigFromInputStream to parse a properties asset into a trimmed
 * String map and wrap it in SdkConfig, and close releases readers while swallowing IOException.
 */
package com.mivivan.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mivivan.sdk.model.SdkConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FileUtils {

    public FileUtils() {
    }

    public static Bitmap getImageFromAssets(Context context, String fileName) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            // The buffer is fixed at 1,000,000 bytes and filled by one read call; the decoder is
            // then given the full buffer length, not the count read.
            byte[] bytes = new byte[1000000];
            is.read(bytes);

            // 每隔5000字节，将该位置与下一个字节交换还原
            for (int i = 0; i < 1000000; i += 5000) {
                byte tmp = bytes[i];
                bytes[i] = bytes[i + 1];
                bytes[i + 1] = tmp;
            }
            // BitmapFactory returns null when the bytes do not decode, and an asset that cannot be
            // opened also leaves image null.
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Looks in the root of shared external storage, not in the app's own directories.
     */
    public static boolean isFileExitInSdCard(String fileName) {
        File sdCardFile = new File(Environment.getExternalStorageDirectory(), fileName);
        return sdCardFile.exists();
    }

    /**
     * 
     * @param context
     * @param fileName
     *            assets里面的配置文件
     * @return
     */
    public static SdkConfig getSdkConfig(Context context, String fileName) {
        // A missing or unreadable asset yields a null map, which is passed to the SdkConfig
        // constructor unchanged.
        Map<String, String> originCfgMap = getAssetPropConfig(context, fileName);
        SdkConfig sdkConfig = new SdkConfig(originCfgMap);
        return sdkConfig;
    }

    /**
     * 读取assets里面的配置文件
     * 
     * @param context
     * @param fileName
     *            文件名
     * @return
     */
    public static Map<String, String> getAssetPropConfig(Context context, String fileName) {
        Map<String, String> config = null;
        try {
            InputStream fis = context.getAssets().open(fileName);
            config = getConfigFromInputStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static Map<String, String> getConfigFromInputStream(InputStream ins) {
        Map<String, String> config = null;
        InputStreamReader inputStreamReader = new InputStreamReader(ins);
        BufferedReader br = new BufferedReader(inputStreamReader);
        // Properties.load handles comments, escapes and continuation lines; reading through an
        // InputStreamReader decodes with the platform default charset instead of ISO-8859-1.
        Properties p = new Properties();
        try {
            p.load(br);
            String key;
            String value;
            config = new HashMap<String, String>(30);
            // Keys and values are trimmed; when two keys become equal after trimming, whichever
            // the unordered key set yields first is kept.
            for (Object o : p.stringPropertyNames()) {
                key = o.toString().trim();
                value = p.getProperty(key).trim();
                if (!config.containsKey(key)) {
                    config.put(key, value);
                }
            }
        } catch (IOException e) {
            // config is only created after a successful load, so a load failure returns null
            // rather than a partial map.
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader already closes the wrapped reader and stream; the second
            // close has no further effect.
            close(br);
            close(inputStreamReader);
        }
        return config;
    }

    public static void close(Closeable cloc) {
        if (cloc == null) {
            return;
        }
        try {
            cloc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
