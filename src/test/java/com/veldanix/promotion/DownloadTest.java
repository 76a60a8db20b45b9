/*
 * Runs PromotionManager and the downloaders against a PromotionServer serving a temporary copy of
 * example/server. Tests edit or delete served and cached files between fetches to control which
 * answer wins. Covered cases: a fetch answered from cache on 304 and re-downloaded once the cache
 * is gone; a server that is down; and the index of the next ad in the "WaterfallPreferences"
 * preferences. Also checked are the app-open flag, the stored policy config and PhotoLoader.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Path inside the served folder of the interstitial waterfall JSON for this host's bundle;
     * tests rewrite this file to change what the server answers.
     */
    private static final String WATERFALL = "waterfall/interstitial/" + BUNDLE + ".json";
    private PromotionManager pm;

    @Before
    public void setUp() throws Exception {
        // Server started with the app-open header enabled, which appOpenFollowsTheServersHeader
        // relies on.
        start(true);
        pm = new PromotionManager(activity);
    }

    /**
     * FetchInterstitialAds answers asynchronously; waitFor keeps idling the main looper until the
     * callback has stored a result.
     */
    private Result<Waterfall> fetch() throws Exception {
        AtomicReference<Result<Waterfall>> result = new AtomicReference<>();
        pm.FetchInterstitialAds(result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static List<String> bundles(Result<Waterfall> result) {
        List<String> bundles = new ArrayList<>();
        // The cast fails the test with a ClassCastException if the fetch answered with an Error.
        for (Waterfall.AdData ad : ((Result.Success<Waterfall>) result).data.getApps()) bundles.add(ad.getAppBundle());
        return bundles;
    }

    @Test
    public void fetchesTheWaterfallOfTwoApps() throws Exception {
        Result<Waterfall> result = fetch();
        assertEquals(List.of("com.veldanix.game.one", "com.veldanix.game.two"), bundles(result));
        Waterfall.AdData ad = ((Result.Success<Waterfall>) result).data.getApps().get(0);
        assertEquals(server.url() + "/media/app_one.mp4", ad.getVideoUrl());
    }

    @Test
    public void anUnchangedWaterfallComesFromTheCacheOn304() throws Exception {
        fetch();
        // A cached copy that differs from the server's shows which one a 304 answers with.
        File cached = new File(activity.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json");
        Files.writeString(cached.toPath(), "{\"apps\":[{\"appBundle\":\"cached\"}]}");
        assertEquals(List.of("cached"), bundles(fetch()));
        // A cleared cache must not leave the stored ETag answering 304 with nothing behind it.
        cached.delete();
        // Two apps means the server's full waterfall came back rather than an empty or stale
        // answer.
        assertEquals(2, bundles(fetch()).size());
    }

    @Test
    public void aNewWaterfallThatDidNotArriveIsAskedForAgain() throws Exception {
        fetch();
        // Changing a name changes the served content, so the server's next answer differs from the
        // cached copy.
        Files.writeString(served(WATERFALL).toPath(), Files.readString(served(WATERFALL).toPath()).replace("App One", "App 1"));
        WaterfallDownloader slow = new WaterfallDownloader(activity, new Handler(), URLHelper.getWaterfallURL("interstitial", BUNDLE),
                "interstitialWaterfall", null, "/interstitial/waterfall/", true);
        // A timeout of -1 is expected to stop this synchronous download from delivering the
        // changed file. The fetch after it must still get "App 1", so the failed attempt must not
        // leave the old copy being confirmed.
        slow.downloadTimeout = -1;
        slow.makeSynchronousDownloadWaterfallRequest(activity.getCacheDir() + "/interstitial/waterfall/", "interstitialWaterfall");
        assertEquals("App 1", ((Result.Success<Waterfall>) fetch()).data.getApps().get(0).getName());
    }

    @Test
    public void withoutNetworkALoadFailsOnceAndSkipsOneAdAtMost() throws Exception {
        fetch();
        // Clearing the active network makes the video download fail without touching the server.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<Result<CustomInterstitial>> results = new ArrayList<>();
        pm.DownloadIfNecessaryAndDisplayVideo(null, results::add);
        waitFor(() -> !results.isEmpty());
        // Sleeping and then idling once more lets any late callback land, so a second failure
        // result would be counted.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, results.size());
        // A failed load may advance the ad index by one at most; 0 or 1 both pass.
        assertTrue(activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", 0) <= 1);
    }

    @Test
    public void aShorterWaterfallArrivingBeforeTheLoadRunsStillLoadsTheChosenAd() throws Exception {
        fetch();
        // Index 1 picks the second ad, com.veldanix.game.two, of the two-app waterfall.
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putInt("waterfall_index_inter_shared_preferences", 1).commit();
        CountDownLatch busy = new CountDownLatch(1);
        // The task waits on the latch to keep the video executor busy while the waterfall is
        // swapped for a one-ad list.
        pm.executorServiceDownloadVideo.execute(() -> {
            try { busy.await(); } catch (InterruptedException ignored) { }
        });
        AtomicReference<Result<CustomInterstitial>> result = new AtomicReference<>();
        pm.DownloadIfNecessaryAndDisplayVideo(null, result::set);
        Files.writeString(served(WATERFALL).toPath(), "{\"apps\":[{\"appBundle\":\"com.veldanix.game.one\"}]}");
        assertEquals(1, bundles(fetch()).size());
        busy.countDown();
        waitFor(() -> result.get() != null);
        // The load still uses the ad chosen before the swap, even though index 1 no longer exists
        // in the new one-ad waterfall.
        assertEquals("com.veldanix.game.two", ((Result.Success<CustomInterstitial>) result.get()).data.adData.getAppBundle());
    }

    @Test
    public void withTheServerGoneTheCachedCopyOrAnErrorAnswers() throws Exception {
        fetch();
        stop();
        // With the server stopped, the fetch falls back to the cached two-app waterfall.
        assertEquals(2, bundles(fetch()).size());

        new File(activity.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json").delete();
        // With neither server nor cache left, the fetch must answer with an Error.
        assertTrue(fetch() instanceof Result.Error);
    }

    @Test
    public void aChangedWaterfallPutsTheIndexBackToTheFirstAd() throws Exception {
        fetch();
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putInt("waterfall_index_inter_shared_preferences", 1).commit();
        Files.writeString(served(WATERFALL).toPath(), Files.readString(served(WATERFALL).toPath()).replace("App One", "App 1"));
        fetch();
        // Default -1 makes a missing key fail the check rather than pass as 0.
        assertEquals(0, activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", -1));
    }

    @Test
    public void appOpenFollowsTheServersHeader() throws Exception {
        // False before any fetch, because the flag only comes from a server answer.
        assertFalse(pm.HasAppOpenAdvertisement());
        fetch();
        assertTrue(pm.HasAppOpenAdvertisement());
        stop();
        // A new server on the same folder, this time without the app-open header; the next fetch
        // must turn the flag off.
        startServer(false);
        fetch();
        assertFalse(pm.HasAppOpenAdvertisement());
    }

    @Test
    public void initialDataStoresTheFetchedConfigOrTheDefault() throws Exception {
        SharedPreferences preferences = activity.getSharedPreferences(BUNDLE + ".promotion", Context.MODE_PRIVATE);
        Unity3dHelper.GetInitialData();
        String stored = preferences.getString(GdprHelper.SHARED_PREFS_Policies_Json, null);
        // The stored JSON is passed as the failure message, so a mismatch shows what was stored.
        assertTrue(stored, stored.contains("\"Title\":\"Game conditions\""));

        preferences.edit().clear().commit();
        stop();
        // With preferences cleared and no server, GetInitialData stores its default config, told
        // apart from the served one by its "Veldanix game conditions" title.
        Unity3dHelper.GetInitialData();
        stored = preferences.getString(GdprHelper.SHARED_PREFS_Policies_Json, null);
        assertTrue(stored, stored.contains("\"Title\":\"Veldanix game conditions\""));
    }

    @Test
    public void photoLoaderCachesAnImageOrReportsErrorOne() throws Exception {
        List<String> answers = new ArrayList<>();
        PhotoLoader loader = new PhotoLoader(activity, 2, new PhotoLoader.Listener() {
            @Override
            public void onPhotoLoaded(String url, String photoPath) {
                // Success is delivered on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                answers.add(photoPath);
            }

            @Override
            public void onPhotoFailedToLoad(String url, int errorCode) {
                answers.add("error " + errorCode);
            }
        });
        String url = server.url() + "/media/app_one_logo.png";
        loader.load(url);
        waitFor(() -> answers.size() == 1);
        // The loaded image sits at the cache file Utils derives from the URL, with the served
        // bytes unchanged.
        File cached = Utils.getCacheFile(activity, url);
        assertEquals(cached.getAbsolutePath(), answers.get(0));
        assertArrayEquals(Files.readAllBytes(served("media/app_one_logo.png").toPath()), Files.readAllBytes(cached.toPath()));

        loader.load(server.url() + "/media/missing.png");
        waitFor(() -> answers.size() == 2);
        // A URL with no served file is reported through onPhotoFailedToLoad with code 1.
        assertEquals("error 1", answers.get(1));
    }
}
