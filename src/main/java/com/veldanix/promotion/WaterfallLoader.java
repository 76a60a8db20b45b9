/*
 * Wraps one WaterfallDownloader request for the interstitial placement and maps its Result onto
 * the two Listener calls. load raises isLoading and builds the downloader with a main-looper
 * Handler, the cache name "interstitialWaterfall" and the folder "/interstitial/waterfall/". The
 * result callback clears the flag before the listener runs, so IsLoading reads true only while a
 * request is outstanding.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads the interstitial waterfall of a bundle id and answers its Listener on the main thread.
 */
public class WaterfallLoader {
    private final Activity activity;
    private final String bundleId;
    private final Listener listener;
    /**
     * Written by load and by its result callback; nothing here stops a second load while the first
     * is still running.
     */
    private boolean isLoading = false;

    public WaterfallLoader(Activity activity, String bundleId, Listener listener) {
        this.activity = activity;
        this.bundleId = bundleId;
        this.listener = listener;
    }

    public boolean IsLoading() {
        return isLoading;
    }

    /**
     * Fails with error code 1, as PhotoLoader does.
     */
    public void load() {
        isLoading = true;
        new WaterfallDownloader(activity, new Handler(Looper.getMainLooper()), URLHelper.getWaterfallURL("interstitial", bundleId),
                "interstitialWaterfall", null, "/interstitial/waterfall/", false).makeWaterfallRequest(result -> {
            // Cleared before the listener runs, so a listener that calls load again starts with
            // the flag set anew.
            isLoading = false;
            if (result instanceof Result.Success) {
                // The cast relies on Success being the only other Result shape the downloader
                // answers with here.
                listener.onWaterfallLoaded(((Result.Success<Waterfall>) result).data);
            } else {
                listener.onWaterfallFailedToLoad(1);
            }
        });
    }

    public interface Listener {
        void onWaterfallLoaded(Waterfall waterfall);

        void onWaterfallFailedToLoad(int errorCode);
    }
}
