/*
 * Tests interstitial promotions from ShowPromotion to the screen. ShowPromotion downloads an ad's
 * video and three images into the cache and starts PromotionActivity with their paths and the
 * bundle as extras. It sends one impression event as JSON, and the next call moves on to the next
 * ad. Further cases: a missing logo closes the promotion instead; a missing video falls back to
 * another ad's cached video; the screen's play and close buttons work; and a promotion started
 * through GdprHelper with null callbacks can still be closed.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.veldanix.promotion.Unity3d.EventResultCallback.NativeData;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PromotionScreenTest {
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Server without the app-open header, a fresh activity and fresh singletons for each test.
        start(false);
        List<String> loaded = new ArrayList<>();
        // LoadInitialData finishes asynchronously, so setUp waits for its callback before any test
        // shows a promotion.
        Unity3dHelper.LoadInitialData(() -> loaded.add("loaded"));
        waitFor(() -> !loaded.isEmpty());
        // With the opt-in already stored, the first activity ShowPromotion starts is expected to
        // be the promotion screen, not the consent window.
        Utils.savePlayerPreference(activity, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, true);
    }

    /** Calls ShowPromotion and returns the screen it started, or null once the promotion closed. */
    private Intent showPromotion() throws InterruptedException {
        // Cleared on each call so index 0 is this call's first event.
        calls.clear();
        Unity3dHelper.ShowPromotion(result -> calls.add("gdpr " + result), () -> calls.add("closed"), calls::add);
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first one found is kept;
        // polling ends on either a started screen or a "closed" callback.
        waitFor(() -> {
            started.set(shadowOf(activity).getNextStartedActivity());
            return started.get() != null || calls.contains("closed");
        });
        return started.get();
    }

    private static NativeData event(String json) {
        return new Gson().fromJson(json, NativeData.class);
    }

    @Test
    public void showsTheFirstAdWithItsFilesThenTheSecond() throws Exception {
        Intent first = showPromotion();
        assertEquals(PromotionActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("com.veldanix.game.one", first.getStringExtra("bundleId"));
        // Interstitial videos are cached as interstitial/video/<promoted bundle>.mp4.
        assertTrue(first.getStringExtra("videoFilePath").endsWith("/interstitial/video/com.veldanix.game.one.mp4"));
        for (String extra : new String[]{"videoFilePath", "headerFilePath", "logoFilePath", "playFilePath"}) {
            assertTrue(extra, new File(first.getStringExtra(extra)).isFile());
        }
        // Exactly one callback, the impression event, and no close: the screen is still open.
        assertEquals(1, calls.size());
        NativeData impression = event(calls.get(0));
        assertEquals("ImpressionInter", impression.eventType);
        assertEquals(BUNDLE, impression.appBundle);
        assertEquals("com.veldanix.game.one", impression.promotedBundle);
        assertEquals(server.url() + "/media/app_one.mp4", impression.videoUrl);
        assertEquals("Inter", impression.adType);
        assertEquals("interstitial_one", impression.adName);

        // The second call shows the second ad of the waterfall.
        assertEquals("com.veldanix.game.two", showPromotion().getStringExtra("bundleId"));
    }

    @Test
    public void aMissingLogoClosesThePromotionAndTheNextCallMovesOn() throws Exception {
        // Without the logo file on the server, the promotion closes without starting any screen.
        served("media/app_one_logo.png").delete();
        assertNull(showPromotion());
        assertEquals(List.of("closed"), calls);
        // The ad's other downloads still finish; they are let through before the next call.
        File cache = activity.getCacheDir();
        // Cached image names add ".png" to the served file name, hence the doubled extension in
        // these paths.
        waitFor(() -> new File(cache, "interstitial/video/com.veldanix.game.one.mp4").exists()
                && new File(cache, "common/header/app_one_header.png.png").exists()
                && new File(cache, "common/play/app_one_play.png.png").exists());
        Thread.sleep(200);
        waitFor(() -> true);

        // The failed ad is skipped, so the next call shows com.veldanix.game.two.
        assertEquals("com.veldanix.game.two", showPromotion().getStringExtra("bundleId"));
    }

    @Test
    public void aMissingVideoFallsBackToAnotherAdsCachedVideo() throws Exception {
        // The first show caches com.veldanix.game.one's video; the second ad's video is then
        // removed from the server before the next call.
        showPromotion();
        served("media/app_two.mp4").delete();
        Intent fallback = showPromotion();
        assertEquals("com.veldanix.game.one", fallback.getStringExtra("bundleId"));
        // The fallback shows the first ad's bundle with its cached video rather than closing.
        assertTrue(fallback.getStringExtra("videoFilePath").endsWith("com.veldanix.game.one.mp4"));
    }

    @Test
    public void theScreenPlaysTheAdOpensItsStorePageAndCloses() throws Exception {
        Intent intent = showPromotion();
        calls.clear();
        // Building the activity from the captured intent runs the screen so its views can be
        // clicked.
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("videoFilePath"), shadowOf((VideoView) screen.findViewById(R.id.promotion_video)).getVideoPath());
        assertNotNull(((ImageView) screen.findViewById(R.id.promotion_logo)).getDrawable());

        screen.findViewById(R.id.promotion_play).performClick();
        assertEquals("market://details?id=com.veldanix.game.one", shadowOf(screen).getNextStartedActivity().getDataString());
        NativeData click = event(calls.get(0));
        assertEquals("ClickInter", click.eventType);
        assertEquals("com.veldanix.game.one", click.promotedBundle);

        // Close finishes the screen and then calls the close callback, which follows the click
        // event in calls.
        screen.findViewById(R.id.promotion_close).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("closed", calls.get(1));
    }

    @Test
    public void aPromotionShownWithoutACloseCallbackStillCloses() throws Exception {
        // A separate PromotionManager, fetched here so GdprHelper has a waterfall to show from.
        PromotionManager pm = new PromotionManager(activity);
        List<String> fetched = new ArrayList<>();
        pm.FetchInterstitialAds(result -> fetched.add("fetched"));
        waitFor(() -> !fetched.isEmpty());
        GdprHelper.getInstance().setActivity(activity);
        // All three callbacks are null; closing the screen later must still work without them.
        GdprHelper.getInstance().showCpOrGdpr(pm, null, null, null);
        AtomicReference<Intent> started = new AtomicReference<>();
        // updateAndGet keeps the first intent found, because getNextStartedActivity would return
        // null on a later poll.
        waitFor(() -> started.updateAndGet(intent -> intent != null ? intent : shadowOf(activity).getNextStartedActivity()) != null);
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, started.get()).setup().get();
        screen.findViewById(R.id.promotion_close).performClick();
        assertTrue(screen.isFinishing());
    }
}
