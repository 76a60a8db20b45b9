/*
 * Runs the library the way its hosts would, inside a Robolectric test, and prints what each call
 * returns or calls back. It starts the local promotion server and points URLHelper at it. It then
 * plays Unity's part in order: the initial load, the consent window, the promotion screen and the
 * square ad, followed by single calls. Last it plays the mediation SDK's part with the cached
 * MyTarget and Ogury ads. Each asynchronous step is waited for by pumping the main looper, because
 * results reach the host through Handlers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.offerwall.MyTargetCachedBannerAd;
import com.fyber.offerwall.OguryCachedRewardedAd;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.PopUpActivity;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.R;
import com.veldanix.promotion.URLHelper;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import promotionserver.PromotionServer;

/**
 * The example: the hosts' part around the library. Android is Robolectric, Unity calls
 * Unity3dHelper, the mediation SDK loads and shows the cached ads, and the promotion server stand-in
 * serves example/server. It prints what each call returns or calls back, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionExample {
    /**
     * Set from the helper's load callbacks and polled by the wait loops; static so the lambdas can
     * assign them.
     */
    private static boolean loaded, squareLoaded;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** What Android's main thread does while the library works in the background. */
    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, so roughly ten seconds. After that it returns quietly
        // even when the condition still fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper, such as download results that Downloader
            // delivers through a Handler.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        PromotionServer server = new PromotionServer(new File("example/server"), true);
        System.setProperty(URLHelper.SERVER_PROPERTY, server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity plugins read the current activity from this static field, so it must be set before
        // the helper calls below.
        UnityPlayer.currentActivity = activity;
        print("server stand-in at " + server.url());

        // As Unity.
        Unity3dHelper.errorCallback = message -> print("errorCallback: " + message.split("\n")[1]);
        Unity3dHelper.LoadInitialData(() -> loaded = true);
        File squareWaterfall = new File(activity.getCacheDir(), "square/waterfall/squareWaterfall.json");
        // Waits both for the load callback and for the square waterfall to land in the cache
        // folder.
        runMainLooperUntil(() -> loaded && squareWaterfall.exists());
        Thread.sleep(100);
        // Drains what was posted just after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
        print("LoadInitialData called back");
        print("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin());
        print("isPolicyWindowEnabled: " + Unity3dHelper.isPolicyWindowEnabled());

        print("ShowPromotion, first launch");
        Unity3dHelper.ShowPromotion(result -> print("gdprCallback: " + result), () -> print("promoClosedCallback"),
                json -> print("eventResultCallback: " + json));
        // The first ShowPromotion, on a first launch, starts the consent window; this takes that
        // Intent back from the shadow.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        PopUpActivity window = Robolectric.buildActivity(PopUpActivity.class, consent).setup().get();
        print("consent window: " + ((TextView) window.findViewById(R.id.popup_title)).getText() + "; the player presses its button");
        // Runs PopUpActivity.answer(), which stores the toggles and the opt-in, then reports the
        // result.
        window.findViewById(R.id.popup_button).performClick();
        print("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin());

        print("ShowPromotion, once consent is given");
        Unity3dHelper.ShowPromotion(result -> print("gdprCallback: " + result), () -> print("promoClosedCallback"),
                json -> print("eventResultCallback: " + json));
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the Intent, since a lambda may capture only
        // effectively final locals.
        runMainLooperUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        print("promotion screen of " + started[0].getStringExtra("bundleId") + " with video " + started[0].getStringExtra("videoFilePath"));
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, started[0]).setup().get();
        print("the player closes it");
        // Finishes the screen and calls the promoClosedCallback held by CallbackHandler.
        screen.findViewById(R.id.promotion_close).performClick();

        Unity3dHelper.FetchSquare(() -> squareLoaded = true);
        runMainLooperUntil(() -> squareLoaded);
        print("FetchSquare called back");
        Unity3dHelper.ShowSquare(200, 300, 160, 90, false, 10, json -> print("eventResultCallback: " + json));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // addContentView appends, so the newest child of the content frame is the square.
        View square = content.getChildAt(content.getChildCount() - 1);
        print("square shown at " + square.getX() + ", " + square.getY() + ", rotated " + square.getRotation());
        Unity3dHelper.RemoveSquare();
        print("RemoveSquare: square on screen " + (square.getParent() != null));

        print("GetPrivacyPolicyValue(VELDANIX_PRIVACY_GDPR): " + Unity3dHelper.GetPrivacyPolicyValue("VELDANIX_PRIVACY_GDPR"));
        print("ReturnGDPRAge: " + Unity3dHelper.ReturnGDPRAge());
        print("HasAppOpenAdvertisement: " + Unity3dHelper.HasAppOpenAdvertisement());
        try {
            Unity3dHelper.OpenVeldanixGdprWindow(null);
        } catch (NullPointerException e) {
            print("OpenVeldanixGdprWindow(null) threw " + e.getMessage());
        }

        // As the mediation SDK.
        SettableFuture<DisplayableFetchResult> bannerFetch = new SettableFuture<>();
        // get() returns once the banner's listener has completed the fetch result, with the ad or
        // a failure.
        new MyTargetCachedBannerAd(activity, 1).load(bannerFetch);
        print("MyTarget banner: " + bannerFetch.get());
        OguryCachedRewardedAd rewarded = new OguryCachedRewardedAd(activity, "example-unit");
        // Registered before load and show, so no display event is missed.
        rewarded.getEvents().displayEventStream.addListener(result -> print("Ogury display event: " + result));
        SettableFuture<DisplayableFetchResult> rewardedFetch = new SettableFuture<>();
        rewarded.load(rewardedFetch);
        print("Ogury rewarded: " + rewardedFetch.get());
        AdDisplay events = rewarded.show();
        // getNow(false) gives false for any future not yet completed at this point.
        print("Ogury reward: " + events.rewardListener.getNow(false) + ", closed: " + events.closeListener.getNow(false));

        // Stops the server started at the top.
        server.stop();
    }
}
