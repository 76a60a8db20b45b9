/*
 * Loads and shows square video ads in three steps that must run in order. FetchSquareAds stores
 * the waterfall, RequestSquare downloads the next ad's video into the cache, and ShowSquare lays a
 * looping VideoView over the activity. Ads are picked in turn through the waterfall's list by a
 * counter that only grows. Download results arrive through a Handler of the constructing thread,
 * and all view changes go through runOnUiThread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Square ads: the "square" waterfall, the video of its next ad, and a view playing it over the
 * activity.
 */
public class SquareManager {
    private static final String TAG = SquareManager.class.getSimpleName();

    Activity activity;
    /**
     * Bound to the Looper of the thread that constructs the manager; results arrive on that thread.
     */
    Handler resultHandler = new Handler();
    Waterfall squareWaterfall;
    /**
     * A single worker thread, so queued fetches run one after another.
     */
    ExecutorService executorServiceDownloadWaterfallForSquare = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cleared only in the result callback, so calls return early until the current fetch reports
     * back.
     */
    boolean isWaterfallForSquareLoading = false;
    /**
     * Counts requests. With three apps, requests 0, 1, 2 and 3 pick apps 0, 1, 2 and 0.
     */
    int squareIndex = 0;
    Waterfall.AdData squareAd;
    File squareVideo;
    VideoView squareView;

    public SquareManager(Activity _activity) {
        activity = _activity;
    }

    /**
     * Only one fetch runs at a time; a call during a fetch returns without a callback.
     */
    public void FetchSquareAds(DownloadCallback<Waterfall> callback) {
        if (isWaterfallForSquareLoading)
            return;
        isWaterfallForSquareLoading = true;
        executorServiceDownloadWaterfallForSquare.execute(() -> {
            String waterfallURL = URLHelper.getWaterfallURL("square", activity.getPackageName());
            // The waterfall is cached as "squareWaterfall" under /square/waterfall/ in the cache
            // folder.
            new WaterfallDownloader(activity, resultHandler, waterfallURL, "squareWaterfall", squareWaterfall, "/square/waterfall/", false)
                    .makeWaterfallRequest(result -> {
                        if (result instanceof Result.Success) {
                            // Only a Success replaces the waterfall; on a failure the previous one
                            // stays.
                            squareWaterfall = ((Result.Success<Waterfall>) result).data;
                        }
                        isWaterfallForSquareLoading = false;
                        // The caller hears back for every outcome, success or not.
                        callback.onComplete(result);
                    });
        });
    }

    /**
     * Downloads the video of the next square ad and calls onLoadCallback once it is on disk.
     */
    public void RequestSquare(SimpleCallback onLoadCallback) {
        // Without a waterfall or with no apps, it returns and the callback never runs.
        if (squareWaterfall == null || squareWaterfall.getApps().isEmpty()) {
            Log.d(TAG, "no square waterfall");
            return;
        }
        Waterfall.AdData ad = squareWaterfall.getApps().get(squareIndex % squareWaterfall.getApps().size());
        squareIndex++;
        // Cached under the app's bundle name. Downloader answers at once from a cached file, so a
        // bundle already fetched makes no request.
        new VideoDownloader(activity, resultHandler, ad.getVideoUrl(), ad.getAppBundle(), "/square/video/").makeDownloadRequest(result -> {
            if (result instanceof Result.Success) {
                // The ad and its video change together and only on success, so a failed download
                // keeps the square loaded before.
                squareAd = ad;
                squareVideo = ((Result.Success<File>) result).data;
                onLoadCallback.OnCallback();
            } else {
                Log.d(TAG, "square video not downloaded: " + ad.getVideoUrl());
            }
        });
    }

    /**
     * Shows the loaded square with its top-left corner at x, y, reports the impression, and opens
     * the ad's store page on a tap.
     */
    public void ShowSquare(float x, float y, float width, float height, float rotation, EventResultCallback eventResultCallback) {
        if (squareVideo == null) {
            Log.d(TAG, "no square loaded");
            return;
        }
        // Copied before posting, so the UI task shows what was loaded at call time even if a later
        // RequestSquare replaces it.
        Waterfall.AdData ad = squareAd;
        String videoPath = squareVideo.getPath();
        activity.runOnUiThread(() -> {
            // Already on the UI thread, so runOnUiThread runs this at once and the old view is
            // gone before the new one is added.
            HideSquare();
            squareView = new VideoView(activity);
            squareView.setX(x);
            squareView.setY(y);
            // Rotates about the view's centre, its default pivot.
            squareView.setRotation(rotation);
            squareView.setOnPreparedListener(player -> player.setLooping(true));
            squareView.setVideoPath(videoPath);
            squareView.setOnClickListener(view -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getAppBundle()))));
            // Sizes are cut to whole pixels, for example 160.7 gives 160.
            activity.addContentView(squareView, new ViewGroup.LayoutParams((int) width, (int) height));
            squareView.start();
            // The impression is reported as the view starts playing, whether or not the player
            // taps.
            if (eventResultCallback != null) {
                String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                eventResultCallback.OnResult(new JSONLoader().getJsonFromEvent(new EventResultCallback.NativeData(EventType.ImpressionSquare.toString(), deviceId,
                        activity.getPackageName(), ad.getAppBundle(), ad.getVideoUrl(), PromotionManager.GetCurrentDateAndTime(), ad.getAppBundle(), "Square", ad.getAdName())));
            }
        });
    }

    public void HideSquare() {
        activity.runOnUiThread(() -> {
            if (squareView != null) {
                squareView.stopPlayback();
                ((ViewGroup) squareView.getParent()).removeView(squareView);
                squareView = null;
            }
        });
    }
}
