/*
 * Downloads images into a cache file chosen per url, on a fixed-size thread pool, and reports each
 * result to a listener on the UI thread. load queues one download. On success the listener gets
 * the url and the cache file's absolute path; on failure it gets the url and error code 1. The
 * activity is held weakly, so the loader does not keep it alive.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {
    static final String TAG = PhotoLoader.class.getSimpleName();
    ExecutorService executorService;
    private WeakReference<Activity> activity;
    private Listener listener;
    private String url;


    public PhotoLoader(Activity activity, int poolSize, Listener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
        // poolSize sets how many downloads run at once, and further load calls wait in the queue;
        // newFixedThreadPool throws IllegalArgumentException for a size below 1.
        executorService = Executors.newFixedThreadPool(poolSize);
    }

    /**
     * Each call submits its own task, so loading the same url twice downloads it twice into the
     * same cache file. Once shutdown has run, the executor rejects new tasks with
     * RejectedExecutionException.
     */
    void load(final String url) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = downloadImage(url);

                if (downloaded) {
                    // Recomputed from the same url, so it names the file that downloadImage just
                    // wrote.
                    final File cacheFile = Utils.getCacheFile(activity.get(), url);
                    // Results are posted to the UI thread, so listener methods can touch views
                    // directly.
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotoLoaded(url, cacheFile.getAbsolutePath());
                        }
                    });
                } else {
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotoFailedToLoad(url, 1);
                        }
                    });
                }
            }
        });
    }

    public void shutdown() {
        // Downloads already queued still finish and still call the listener.
        executorService.shutdown();
    }

    /**
     * Returns true only when the whole body was copied to the cache file; any exception from
     * connecting, reading or writing is logged and gives false.
     */
    private boolean downloadImage(final String url) {
        try {
            File image = Utils.getCacheFile(activity.get(), url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            // Each 30 s limit applies separately to connecting and to each wait for data, not to
            // the whole download.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // HttpURLConnection follows redirects only within the same protocol, so an http to
            // https redirect is not followed.
            conn.setInstanceFollowRedirects(true);

            // Throws for HTTP error responses, which counts as a failed download.
            // Overwrites any existing cache file for this url.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(image)) {
                Utils.copyStream(is, os);
            } finally {
                conn.disconnect();
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download " + url);
            e.printStackTrace();
            return false;
        }
    }

    public interface Listener {
        void onPhotoLoaded(String url, String photoPath);

        void onPhotoFailedToLoad(String url, int errorCode);
    }
}
