/*
 * Loads one interstitial promotion and opens it in PromotionActivity. FetchInterstitialAds
 * downloads the interstitial waterfall, a list of ads, and keeps it in interWaterfall.
 * DownloadIfNecessaryAndDisplayVideo then takes the ad at an index stored in SharedPreferences and
 * fetches that ad's video and its header, logo and play images. Each finished download clears its
 * own loading flag. When all four flags are clear, WhenEverythingIsLoaded advances and saves the
 * index, reports an impression event as JSON and launches the activity. Most failures also advance
 * the index, so the next call tries the next ad.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Result.Error;
import com.veldanix.promotion.Result.Success;
import com.veldanix.promotion.Result.TimeOut;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromotionManager {

    Activity activity;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so the
     * manager must be created on a thread that has one, such as the main thread. Every callback
     * result is posted through it.
     */
    Handler resultHandler = new Handler();
    Waterfall interWaterfall;
    /**
     * The media and waterfall jobs use separate single-thread executors, so fetching a waterfall
     * never waits in the queue behind a media download.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executorServiceDownloadWaterfallForInter = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards the whole load. It is set before any download starts and cleared on completion or on
     * the first failure, which also makes isCurrentLoad reject any later result of that load.
     */
    boolean isInterstitialLoading = false;
    /**
     * There is one flag per file. Each is cleared only after its file has been stored on
     * customInterstitial, so when isEverythingLoaded is true all four files are set.
     */
    boolean isVideoLoading = false;
    boolean isIVHeaderLoading = false;
    boolean isLogoLoading = false;
    boolean isPlayLoading = false;
    CustomInterstitial customInterstitial;
    private String WaterfallIndexSharedPreferences = "waterfall_index_inter_shared_preferences";
    boolean isWaterfallForInterLoading = false;
    /**
     * Position of the ad to show next in interWaterfall's app list. It is reloaded from
     * waterfallPreferences at the start of each load and written back after each success and most
     * failures.
     */
    int waterfallIndex = 0;
    private SharedPreferences waterfallPreferences;
    private SharedPreferences userPreferences;
    private GsonBuilder gson;

    public PromotionManager(Activity _activity)
    {
        activity = _activity;
        if(gson == null) {
            gson = new GsonBuilder();
        }
        waterfallPreferences = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        // This per-package preferences file is the one HasAppOpenAdvertisement reads.
        userPreferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion",Context.MODE_PRIVATE);
    }

    /**
     * Downloads started after this call, the device id lookup and the launched activity all read
     * this field at the moment they run, so they use the new activity.
     */
    public void setActivity(Activity _activity)
    {
        this.activity = _activity;
    }

    /**
     * While a load is running, a second call returns at once and its callback is never invoked.
     * Otherwise the callback gets exactly one result: Error if the waterfall is missing, empty or
     * any required download fails, or Success with the filled CustomInterstitial.
     */
    public void DownloadIfNecessaryAndDisplayVideo(EventResultCallback OnEventResultCallbackCallback, DownloadCallback<CustomInterstitial> callback) {
        if(isInterstitialLoading){
            return;
        }
        // FetchInterstitialAds must have succeeded first. Until it has, every call fails here.
        if (interWaterfall == null) {
            Log.d("waterfall","waterfall does not exist");
            resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
            return;
        }
        if(interWaterfall.getApps().size() == 0)
        {
            Log.d("waterfall","waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
            return;
        }
        // The event callback is stored in the shared CallbackHandler, because
        // WhenEverythingIsLoaded reads it from there when it reports the impression.
        CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback = OnEventResultCallbackCallback;
        waterfallIndex = waterfallPreferences.getInt(WaterfallIndexSharedPreferences, 0);
        // The stored index can run past a waterfall that has since shrunk. With 3 apps and a
        // stored index of 3, the load wraps to the ad at index 0.
        if(waterfallIndex >= interWaterfall.getApps().size()) {
            waterfallIndex = 0;
            Log.d("waterfall","reset to first ad");
        }
        isInterstitialLoading = true;
        isVideoLoading = true;
        isIVHeaderLoading = true;
        isLogoLoading = true;
        isPlayLoading = true;
        // A fresh object for every load. Its identity serves as the load's token in isCurrentLoad.
        customInterstitial = new CustomInterstitial();
        // The ad is chosen here, where the index was checked against the list.
        CustomInterstitial currentLoad = customInterstitial;
        Waterfall.AdData ad = interWaterfall.getApps().get(waterfallIndex);

        // All four requests are issued from the executor thread. Their results arrive through the
        // callbacks in any order, and whichever one clears the last flag finishes the load.
        executorServiceDownloadVideo.execute(() -> {
            String ivHeaderFileName = GetFileName(ad.getHeaderImageUrl());
            String ivLogoFileName = GetFileName(ad.getLogoImageUrl());
            String ivPlayFileName = GetFileName(ad.getPlayImageUrl());

            // The video is requested under the ad's bundle id, and the cache fallback below
            // matches cached files by that bundle id plus ".mp4".
            VideoDownloader videoDownloader = new VideoDownloader(activity, resultHandler, ad.getVideoUrl(), ad.getAppBundle(),"/interstitial/video/");
            PhotoDownloader ivHeaderDownloader = new PhotoDownloader(activity, resultHandler, ad.getHeaderImageUrl(), ivHeaderFileName, ".png","/common/header/");
            Log.d("logo url :", ad.getLogoImageUrl());
            PhotoDownloader ivLogoDownloader = new PhotoDownloader(activity, resultHandler, ad.getLogoImageUrl(), ivLogoFileName, ".png","/common/logo/");
            PhotoDownloader ivPlayDownloader = new PhotoDownloader(activity, resultHandler, ad.getPlayImageUrl(), ivPlayFileName, ".png","/common/play/");

            Log.d("URL CONNECTION","starting video");
            // Inside the callbacks, customInterstitial is the same object as currentLoad, because
            // isCurrentLoad has just checked that.
            videoDownloader.makeDownloadRequest(result -> {
                if (!isCurrentLoad(currentLoad)) return;
                if (result instanceof Success) {
                    Log.d("inter waterfall", "downloaded or already in cache");
                    File response = ((Success<File>) result).data;
                    customInterstitial.videoFile = response;
                    customInterstitial.adData = ad;
                    isVideoLoading = false;
                    Log.d("path", response.getPath());
                    if(isEverythingLoaded()) {
                        WhenEverythingIsLoaded();
                        resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                    }
                }
                // If the video download fails, a cached video is used instead. It may belong to a
                // different ad than the one picked.
                if (result instanceof Error) {
                    Log.d("inter waterfall", "Download Failed");
                    videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                        @Override
                        public void onComplete(Result<File> result) {
                            if (!isCurrentLoad(currentLoad)) return;
                            if (result instanceof Success) {
                                File response = ((Success<File>) result).data;
                                boolean isAdFound = false;
                                for (int i = 0; i < interWaterfall.getApps().size(); i++) {
                                    Log.d("CP bundle id",interWaterfall.getApps().get(i).getAppBundle());
                                    Log.d("CP bundle id",response.getName());
                                    // The ad is found by the name of the cached file. If the
                                    // picked ad "a.b" failed and the cache returns "c.d.mp4",
                                    // adData is switched to the waterfall entry whose bundle is
                                    // "c.d", so the event and the activity describe the video
                                    // actually played.
                                    if (response.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4")) {
                                        Log.d("CP bundle id",interWaterfall.getApps().get(i).getAppBundle());
                                        customInterstitial.adData = interWaterfall.getApps().get(i);
                                        isAdFound = true;
                                        break;
                                    }
                                }
                                // A cached file that matches no ad in the current waterfall cannot
                                // be shown, so the load fails and the index moves on.
                                if(!isAdFound)
                                {
                                    IfAnythingGoesWrong();
                                    resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                                    return;
                                }
                                customInterstitial.videoFile = response;
                                isVideoLoading = false;
                                Log.d("path", response.getPath());
                                if(isEverythingLoaded()) {
                                    WhenEverythingIsLoaded();
                                    resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                                }
                            }
                            if (result instanceof Error) {
                                IfAnythingGoesWrong();
                                resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                            }
                        }
                    });
                }
                // A timeout gets the same cache fallback as an error.
                if (result instanceof TimeOut) {
                    Log.d("inter waterfall", "Download timed out");
                    Log.d("inter waterfall", "Trying to retreive video in cache folder ...");
                    videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                        @Override
                        public void onComplete(Result<File> result) {
                            if (!isCurrentLoad(currentLoad)) return;
                            if (result instanceof Success) {
                                File response = ((Success<File>) result).data;
                                boolean isAdFound = false;
                                for (int i = 0; i < interWaterfall.getApps().size(); i++) {
                                    Log.d("CP bundle id",interWaterfall.getApps().get(i).getAppBundle());
                                    Log.d("CP bundle id",response.getName());
                                    if (response.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4")) {
                                        Log.d("CP bundle id",interWaterfall.getApps().get(i).getAppBundle());
                                        customInterstitial.adData = interWaterfall.getApps().get(i);
                                        isAdFound = true;
                                        break;
                                    }
                                }
                                if(!isAdFound)
                                {
                                    IfAnythingGoesWrong();
                                    resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                                    return;
                                }
                                customInterstitial.videoFile = response;
                                isVideoLoading = false;
                                Log.d("path", response.getPath());
                                if(isEverythingLoaded()) {
                                    WhenEverythingIsLoaded();
                                    resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                                }
                            }
                            if (result instanceof Error) {
                                IfAnythingGoesWrong();
                                resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                            }
                        }
                    });
                }
            });

            Log.d("URL CONNECTION","starting header");
            ivHeaderDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(currentLoad)) return;
                    if (result instanceof Success) {
                        Log.d("inter waterfall", "downloaded or already in cache");
                        File response = ((Success<File>) result).data;
                        Log.d("path", response.getPath());
                        customInterstitial.ivHeaderFile = response;
                        isIVHeaderLoading = false;
                        if(isEverythingLoaded()) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                        }
                    }
                    // A header failure only ends the load. Unlike the other failures it does not
                    // advance the stored index, so the next call retries the same ad.
                    if (result instanceof Error) {
                        Log.d("inter waterfall", "Download Failed");
                        isInterstitialLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                    if (result instanceof TimeOut) {
                        Log.d("inter waterfall", "Download timed out");
                        isInterstitialLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                }
            });

            Log.d("URL CONNECTION","starting logo");
            ivLogoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(currentLoad)) return;
                    if (result instanceof Success) {
                        Log.d("inter waterfall", "ivlogo downloaded or already in cache");
                        File response = ((Success<File>) result).data;
                        Log.d("path", response.getPath());
                        customInterstitial.ivLogoFile = response;
                        isLogoLoading = false;
                        if(isEverythingLoaded()) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                        }
                    }
                    // A logo or play image failure ends the load and advances the index, so the
                    // next call starts with the following ad.
                    if (result instanceof Error) {
                        Log.d("inter waterfall", "ivlogo Download Failed: " + ((Error) result).exception.getMessage()  );
                        IfAnythingGoesWrong();
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                    if (result instanceof TimeOut) {
                        Log.d("inter waterfall", "ivlogo Download timed out");
                        IfAnythingGoesWrong();
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                }
            });

            Log.d("URL CONNECTION","starting play");
            ivPlayDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(currentLoad)) return;
                    if (result instanceof Success) {
                        Log.d("inter waterfall", "ivplay downloaded or already in cache");
                        File response = ((Success<File>) result).data;
                        Log.d("path", response.getPath());
                        customInterstitial.ivPlayFile = response;
                        isPlayLoading = false;
                        if(isEverythingLoaded()) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Success<>(customInterstitial)));
                        }
                    }
                    if (result instanceof Error) {
                        Log.d("inter waterfall", "ivplay Download Failed");
                        IfAnythingGoesWrong();
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                    if (result instanceof TimeOut) {
                        Log.d("inter waterfall", "ivplay Download timed out");
                        IfAnythingGoesWrong();
                        resultHandler.post(() -> callback.onComplete(new Error<>(new Exception())));
                    }
                }
            });
            Log.d("finished", "finished");
        });
    }

    /**
     * The results of a load count only while it is the current one and still loading, so a load
     * fails once, and a late result never touches the load that followed it.
     */
    private boolean isCurrentLoad(CustomInterstitial load)
    {
        return load == customInterstitial && isInterstitialLoading;
    }

    final boolean isEverythingLoaded()
    {
        return !isVideoLoading && !isIVHeaderLoading && !isLogoLoading && !isPlayLoading;
    }

    private String GetFileName(String path)
    {
        int lastIndex = path.lastIndexOf('/');
        String result = "";
        if(lastIndex > 0)
        {
            result = path.substring(lastIndex + 1);
        }
        return result ;
    }

    /**
     * Runs once per successful load, before the caller's Success is posted. The index is saved
     * first, so the next load moves on even if launching fails. The impression JSON is sent only
     * when an event callback is registered. isInterstitialLoading is cleared last, after the
     * activity has been started.
     */
    final void WhenEverythingIsLoaded()
    {
        waterfallIndex++;
        CommitSharedPreferences();
        PromotionActivity.PromotionActivityCallbacks callbacks = CallbackHandler.getInstance().callbacks;
        Log.d("CP android", "INTER");
        if (callbacks != null) {
            if (callbacks.onEventResultCallbackCallback != null) {
                String timeStamp = GetCurrentDateAndTime();
                String deviceId = GetDeviceId();
                String gsonData = GetData(deviceId, timeStamp);
                callbacks.onEventResultCallbackCallback.OnResult(gsonData);
                Log.d("CP android", "INTER");
            }
        }
        SwitchToInterstitialActivity(customInterstitial);
        isInterstitialLoading = false;
    }

    /**
     * True whenever any string is stored under the "x-appopen-enabled" key. The value itself is
     * never read.
     */
    public boolean HasAppOpenAdvertisement()
    {
        String appOpenJSON = userPreferences.getString("x-appopen-enabled",null);
        if (appOpenJSON == null)
        {
            return false;
        }
        return true;
    }

    private int GetWaterfallIndex()
    {
        return waterfallIndex;
    }

    /**
     * commit writes synchronously, so the new index is on disk before the next load reads it at
     * its start.
     */
    private void CommitSharedPreferences()
    {
        SharedPreferences.Editor editor = waterfallPreferences.edit();
        editor.putInt(WaterfallIndexSharedPreferences, waterfallIndex);
        editor.commit();
    }

    /**
     * Formats the current instant as UTC in the pattern yyyy-MM-ddTHH:mm:ss, without a zone
     * suffix. Locale.US keeps the digits ASCII on every device locale.
     */
    static String GetCurrentDateAndTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTime = new Date();
        return sdf.format(currentTime);
    }

    /**
     * Reads the secure ANDROID_ID setting through the current activity's content resolver.
     */
    private String GetDeviceId()
    {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds the impression event for the ad in customInterstitial, with event type
     * ImpressionInter, device id, host package, ad bundle and video URL, the timestamp, the bundle
     * again, the label "Inter" and the ad name. The result is serialized to JSON with Gson. adData
     * must already be set.
     */
    private String GetData(String deviceId, String date) {
        EventResultCallback.NativeData nativeData = new EventResultCallback.NativeData(EventType.ImpressionInter.toString(),deviceId, activity.getPackageName(),GetPackageName(),GetVideoUrl(),date, GetPackageName(),"Inter",GetAdName());
        return gson.create().toJson(nativeData);
    }

    private String GetPackageName()
    {
        return customInterstitial.adData.getAppBundle();
    }

    private String GetVideoUrl()
    {
        return customInterstitial.adData.getVideoUrl();
    }

    private String GetWaterfallName()
    {
        return customInterstitial.adData.getWaterfallName();
    }

    private String GetAdName()
    {
        return customInterstitial.adData.getAdName();
    }

    /**
     * Moves past the ad that failed and saves the index. Clearing isInterstitialLoading makes
     * isCurrentLoad ignore the rest of this load's results, so the caller receives only one Error.
     */
    final void IfAnythingGoesWrong()
    {
        waterfallIndex++;
        CommitSharedPreferences();
        isInterstitialLoading = false;
    }

    /**
     * Overlapping calls are dropped without calling their callback, until the running request
     * reports a result.
     */
    public void FetchInterstitialAds(DownloadCallback<Waterfall> callback)
    {
        if(isWaterfallForInterLoading)
            return;
        isWaterfallForInterLoading = true;
        Log.d("app bundle:", activity.getPackageName());
        executorServiceDownloadWaterfallForInter.execute(() -> {
            String waterfallURL = URLHelper.getWaterfallURL("interstitial", activity.getPackageName());
            // The current waterfall, possibly null, is passed to the downloader along with the
            // cache directory and the name "interstitialWaterfall".
            WaterfallDownloader waterfallDownloader = new WaterfallDownloader(activity, resultHandler,waterfallURL,"interstitialWaterfall", interWaterfall,"/interstitial/waterfall/", true);
            waterfallDownloader.makeWaterfallRequest(new DownloadCallback<Waterfall>() {
                @Override
                public void onComplete(Result<Waterfall> result) {
                    // Only a Success replaces interWaterfall. After an Error or a TimeOut the
                    // previous waterfall is kept, and every result is forwarded unchanged to the
                    // caller through resultHandler.
                    if (result instanceof Success) {
                        Log.d("downloaded", "waterfall inter downloaded or already in cache");
                        Waterfall response = ((Success<Waterfall>) result).data;
                        interWaterfall = response;
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                    if (result instanceof Error) {
                        Log.d("Fail", "waterfall inter Download Failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                    if (result instanceof TimeOut) {
                        Log.d("TimeOut", "waterfall inter Download failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                }
            });
            Log.d("finished", " executorServiceDownloadWaterfallForInter finished");
        });
    }

    /**
     * Hands the four local file paths and the ad's bundle, video URL, waterfall name and name to
     * PromotionActivity as intent extras, then starts it with a fade-in. All four files must be
     * set, which holds only once isEverythingLoaded is true.
     */
    private void SwitchToInterstitialActivity(CustomInterstitial customInterstitial) {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra("videoFilePath", customInterstitial.videoFile.getPath());
        intent.putExtra("headerFilePath", customInterstitial.ivHeaderFile.getPath());
        intent.putExtra("logoFilePath", customInterstitial.ivLogoFile.getPath());
        intent.putExtra("playFilePath", customInterstitial.ivPlayFile.getPath());
        intent.putExtra("bundleId", customInterstitial.adData.getAppBundle());
        intent.putExtra("videoURL", customInterstitial.adData.getVideoUrl());
        intent.putExtra("waterfallName", customInterstitial.adData.getWaterfallName());
        intent.putExtra("AdName", customInterstitial.adData.getName());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }
}
