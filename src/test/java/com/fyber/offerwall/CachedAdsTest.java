/*
 * Robolectric tests for two cached ad wrappers and the listeners that feed them. A load resolves a
 * SettableFuture<DisplayableFetchResult> with either the ad itself (cachedAd) or a FetchFailure.
 * Later events go to the ad's AdDisplay streams and futures. Error codes passed to the rewarded
 * listener map to fetch failures before onAdLoaded and to display errors after it. The same code
 * can map differently on the two sides: 2005 gives INTERNAL before a load and NOT_READY after it.
 */
package com.fyber.offerwall;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.ogury.core.OguryError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CachedAdsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aBannerFillsOrIsDestroyedWithNoFill() throws Exception {
        // A nonzero slot id fills. Slot 0, used below, fails the load with NO_FILL and the message
        // "No slot id".
        MyTargetCachedBannerAd banner = new MyTargetCachedBannerAd(activity, 42);
        SettableFuture<DisplayableFetchResult> fetched = new SettableFuture<>();
        banner.load(fetched);
        assertSame(banner, fetched.get().cachedAd);

        MyTargetCachedBannerAd empty = new MyTargetCachedBannerAd(activity, 0);
        FrameLayout container = new FrameLayout(activity);
        // The banner view is put into a container first, so the test can see that a failed load
        // detaches it again.
        container.addView(empty.getBannerView().getValue());
        SettableFuture<DisplayableFetchResult> failed = new SettableFuture<>();
        empty.load(failed);
        assertNull(empty.getBannerView().getValue().getParent());
        assertEquals(RequestFailure.NO_FILL, failed.get().fetchFailure.requestFailure);
        assertEquals("No slot id", failed.get().fetchFailure.message);
    }

    @Test
    public void aBannerClickSendsAClickEvent() {
        MyTargetCachedBannerAd banner = new MyTargetCachedBannerAd(activity, 42);
        List<Boolean> clicks = new ArrayList<>();
        // The click stream receives true once for each click, so one onClick must leave exactly
        // one entry.
        banner.getAdDisplay().clickEventStream.addListener(clicks::add);
        new MyTargetBannerAdListener(banner, new SettableFuture<>()).onClick(banner.getBannerView().getValue());
        assertEquals(List.of(true), clicks);
    }

    @Test
    public void aRewardedAdLoadsShowsAndRewards() throws Exception {
        // A non-empty unit fills. The empty unit at the end of this test fails with NO_FILL
        // instead.
        OguryCachedRewardedAd ad = new OguryCachedRewardedAd(activity, "unit");
        List<DisplayResult> displays = new ArrayList<>();
        ad.getEvents().displayEventStream.addListener(displays::add);
        SettableFuture<DisplayableFetchResult> fetched = new SettableFuture<>();
        ad.load(fetched);
        assertSame(ad, fetched.get().cachedAd);

        // show reports SUCCESS on the display stream and returns an AdDisplay whose reward and
        // close futures already hold true.
        AdDisplay events = ad.show();
        assertEquals(List.of(DisplayResult.SUCCESS), displays);
        assertTrue(events.rewardListener.get());
        assertTrue(events.closeListener.get());

        SettableFuture<DisplayableFetchResult> empty = new SettableFuture<>();
        new OguryCachedRewardedAd(activity, "").load(empty);
        assertEquals(RequestFailure.NO_FILL, empty.get().fetchFailure.requestFailure);
    }

    /**
     * The listener gets an error without onAdLoaded ever being called, so the error resolves the
     * fetch future; the helper returns its FetchFailure.
     */
    private FetchFailure failureBeforeLoad(OguryError error) throws Exception {
        SettableFuture<DisplayableFetchResult> fetched = new SettableFuture<>();
        new OguryRewardedAdListener(fetched, new OguryCachedRewardedAd(activity, "unit")).onAdError(error);
        return fetched.get().fetchFailure;
    }

    @Test
    public void errorsBeforeALoadFailTheFetch() throws Exception {
        // A null error becomes NO_FILL with the fixed message "No fill".
        FetchFailure noError = failureBeforeLoad(null);
        assertEquals(RequestFailure.NO_FILL, noError.requestFailure);
        assertEquals("No fill", noError.message);
        // Code 2008 keeps the error's own message, while the other codes below are checked only
        // for their RequestFailure.
        FetchFailure noFill = failureBeforeLoad(new OguryError(2008, "nothing to show"));
        assertEquals(RequestFailure.NO_FILL, noFill.requestFailure);
        assertEquals("nothing to show", noFill.message);
        assertEquals(RequestFailure.NETWORK_ERROR, failureBeforeLoad(new OguryError(0, "offline")).requestFailure);
        assertEquals(RequestFailure.INTERNAL, failureBeforeLoad(new OguryError(2005, "x")).requestFailure);
        assertEquals(RequestFailure.UNAVAILABLE, failureBeforeLoad(new OguryError(2003, "x")).requestFailure);
        assertEquals(RequestFailure.ADAPTER_NOT_STARTED, failureBeforeLoad(new OguryError(2006, "x")).requestFailure);
        // A code with no mapping, such as 7, becomes UNKNOWN, and its null message is replaced by
        // "Unknown error".
        FetchFailure unknown = failureBeforeLoad(new OguryError(7, null));
        assertEquals(RequestFailure.UNKNOWN, unknown.requestFailure);
        assertEquals("Unknown error", unknown.message);
    }

    @Test
    public void errorsAfterALoadFailTheDisplay() {
        OguryCachedRewardedAd ad = new OguryCachedRewardedAd(activity, "unit");
        List<DisplayResult> displays = new ArrayList<>();
        ad.getEvents().displayEventStream.addListener(displays::add);
        OguryRewardedAdListener listener = new OguryRewardedAdListener(new SettableFuture<>(), ad);
        // After onAdLoaded, each error below adds one DisplayResult to the display stream instead
        // of touching the fetch future.
        listener.onAdLoaded();
        listener.onAdError(null);
        listener.onAdError(new OguryError(0, null));
        listener.onAdError(new OguryError(2005, null));
        listener.onAdError(new OguryError(2003, "expired"));
        listener.onAdError(new OguryError(2007, null));
        listener.onAdError(new OguryError(2001, null));
        List<DisplayResult.ErrorType> types = new ArrayList<>();
        for (DisplayResult display : displays) types.add(display.error.type);
        // Expected order: null and 0 give INTERNAL_ERROR, 2005 gives NOT_READY, 2003 gives
        // AD_EXPIRED, 2007 gives APP_NOT_FOREGROUND, and the unmapped 2001 falls back to
        // INTERNAL_ERROR.
        assertEquals(List.of(DisplayResult.ErrorType.INTERNAL_ERROR, DisplayResult.ErrorType.INTERNAL_ERROR, DisplayResult.ErrorType.NOT_READY,
                DisplayResult.ErrorType.AD_EXPIRED, DisplayResult.ErrorType.APP_NOT_FOREGROUND, DisplayResult.ErrorType.INTERNAL_ERROR), types);
        // Code 0 arrived with a null message, so the display error carries a fixed text; code 2003
        // keeps the "expired" it was given.
        assertEquals("No Internet connection", displays.get(1).error.message);
        assertEquals("expired", displays.get(3).error.message);
    }

    @Test
    public void aNullRewardLeavesTheRewardUnset() {
        OguryCachedRewardedAd ad = new OguryCachedRewardedAd(activity, "unit");
        new OguryRewardedAdListener(new SettableFuture<>(), ad).onAdRewarded(null);
        // A null reward must leave the reward future incomplete, not complete it with false.
        assertFalse(ad.getEvents().rewardListener.isDone());
    }
}
