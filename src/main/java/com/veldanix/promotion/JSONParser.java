/*
 * Fetches the body of a URL as a string on an AsyncTask background thread. Any failure gives null
 * instead of an exception.
 */
package com.veldanix.promotion;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JSONParser {

    /**
     * GETs the url and returns the body, or null when the request fails.
     */
    public static class ParseJson extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Two seconds each to connect and to read, so a slow server ends as a logged null
                // result.
                con.setConnectTimeout(2000);
                con.setReadTimeout(2000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    Utils.copyStream(in, body);
                } finally {
                    con.disconnect();
                }
                // The bytes are decoded as UTF-8 only after the whole body has been read and the
                // connection closed.
                return body.toString(StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                Log.e("JSONParser", "Failed to fetch " + urls[0] + ": " + e);
                return null;
            }
        }
    }
}
