package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Writes into the package's ".promotion" preferences, where GdprHelper reads the player's
     * choices.
     */
    public static void savePlayerPreference(Activity activity, String key, boolean value) {
        activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    /**
     * The file in the cache folder that holds the download of url.
     */
    public static File getCacheFile(Activity activity, String url) {
        return new File(activity.getCacheDir(), Integer.toHexString(url.hashCode()));
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
    }
}
