/*
 * Static entry points called from Unity that drive full-screen promotions, square ads and GDPR
 * consent through one shared PromotionManager and SquareManager. LoadInitialData first loads GDPR
 * data and then fetches both ad waterfalls. ShowPromotion reads the opt-in status to choose
 * between the consent window and a promotion video. Most GDPR wrappers point GdprHelper at the
 * current Unity activity before each call. Exceptions in them are logged and passed to
 * errorCallback through RaiseError, then rethrown, so the caller still receives them.
 */
package com.veldanix.promotion.Unity3d;

import android.util.DisplayMetrics;
import android.util.Log;

import com.veldanix.promotion.CallbackHandler;
import com.veldanix.promotion.CustomInterstitial;
import com.veldanix.promotion.DownloadCallback;
import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.PromotionManager;
import com.veldanix.promotion.Result;
import com.veldanix.promotion.SquareManager;
import com.veldanix.promotion.Waterfall;
import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class Unity3dHelper {
    /**
     * Static initializers run when the class is first used, so both managers keep whatever
     * UnityPlayer.currentActivity held at that moment.
     */
    private static PromotionManager pm = new PromotionManager(UnityPlayer.currentActivity);
    private static SquareManager sm = new SquareManager(UnityPlayer.currentActivity);

    /**
     * The callback fires once the interstitial fetch completes, whatever the Result was. The
     * square fetch result is ignored, and GetInitialData runs synchronously before either fetch
     * starts.
     */
    public static void LoadInitialData(SimpleCallback callback) {
        GetInitialData();

        pm.FetchInterstitialAds(new DownloadCallback<Waterfall>() {
            @Override
            public void onComplete(Result<Waterfall> result) {
                callback.OnCallback();
            }
        });

        sm.FetchSquareAds(new DownloadCallback<Waterfall>() {
            @Override
            public void onComplete(Result<Waterfall> result) {
            }
        });
    }

    /**
     * On first launch with the window available, the consent choice is reported as 3 (accepted) or
     * 4 (refused), and only then is promoClosedCallback called. On first launch without the
     * window, the country is marked non-GDPR and 4 is reported, but no promotion is shown and
     * promoClosedCallback is not called. In all other cases a video is attempted, and
     * promoClosedCallback is called here only on error or timeout.
     */
    public static void ShowPromotion(IntResultCallback gdprCallback, SimpleCallback promoClosedCallback, EventResultCallback eventResultCallback) {
        try {
            if (IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()) {
                if (isPolicyWindowEnabled()) {
                    Log.d("GDPR displayed", "GDPR displayed");
                    OpenVeldanixGdprWindow(new BoolResultCallback() {
                        @Override
                        public void OnResult(boolean result) {
                            if (result) {
                                gdprCallback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                            } else {
                                gdprCallback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                            }

                            promoClosedCallback.OnCallback();
                        }
                    });

                    // Returning skips the final log; the rest of the flow continues in the
                    // window's callback.
                    return;
                } else {
                    Log.d("GDPR not displayed", "GDPR not displayed");
                    SetNotGDPRCountry();
                    gdprCallback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
            } else {
                Log.d("ShowPromotion", "Trying to show promotion");
                // The close callback is stored before the download starts, so it is already
                // registered when a video is shown.
                CallbackHandler.getInstance().onPromoClosed = promoClosedCallback;
                pm.DownloadIfNecessaryAndDisplayVideo(eventResultCallback, new DownloadCallback<CustomInterstitial>() {
                    @Override
                    public void onComplete(Result<CustomInterstitial> result) {
                        if (result instanceof Result.Success) {
                            Log.d("CrossPromotion", "Video displayed successfully");
                        }
                        if (result instanceof Result.Error) {
                            Log.d("CrossPromotion", "Video not displayed : error");
                            promoClosedCallback.OnCallback();
                        }
                        if (result instanceof Result.TimeOut) {
                            Log.d("CrossPromotion", "Video not displayed : timeout");
                            promoClosedCallback.OnCallback();
                        }
                    }
                });
            }

            Log.d("ShowPromotion", "ShowPromotion Method");
        } catch (Exception ex) {
            // The exception is reported and then rethrown unchanged, so Unity still sees the
            // failure.
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    private static void SetNotGDPRCountry() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().setNotGDPRCountry();
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    /**
     * Returns the int code of a GDPROptInStatus; ShowPromotion compares it with GDPR_FIRST_LAUNCH.
     */
    public static int IsVeldanixGdprOptin() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().isVeldanixGdprOptin().GetValue();
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    public static boolean isPolicyWindowEnabled() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().isFirstPopUpAvailable();
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    public static void GetInitialData() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().getInitialData();
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    public static int ReturnGDPRAge() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().returnGDPRAge();
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    /**
     * A null callback throws NullPointerException, which the catch reports and rethrows. When the
     * pop-up is unavailable, the method returns without ever invoking the callback. Inside
     * ShowPromotion that check has already passed, so here it is only repeated.
     */
    public static void OpenVeldanixGdprWindow(BoolResultCallback gdprCallback) {
        try {
            if (gdprCallback == null) {
                throw new NullPointerException("You are trying to pass null callback.");
            }

            if (!isPolicyWindowEnabled()) {
                return;
            }

            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().openUnityVeldanixGdprWindow(gdprCallback);
        } catch (Exception ex) {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            throw ex;
        }
    }

    public static boolean HasAppOpenAdvertisement() {
        return pm.HasAppOpenAdvertisement();
    }

    /**
     * A null callback is rejected here by requireNonNull, which throws directly and does not go
     * through RaiseError.
     */
    public static void FetchSquare(SimpleCallback onLoadCallback) {
        Objects.requireNonNull(onLoadCallback, "You are trying to pass null onLoadCallback.");

        sm.RequestSquare(onLoadCallback);
    }

    /**
     * x and y give the square's center. With isProportional they are fractions of the screen. On a
     * 1080×1920 screen, (0.5, 0.5, 0.2, 0.1) becomes x=540, y=960, width=216 and height=192.
     */
    public static void ShowSquare(float x, float y, float width, float height, boolean isProportional, float rotation, EventResultCallback eventResultCallback) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Proportional values are fractions of the screen's width and height.
        if (isProportional) {
            x *= displayMetrics.widthPixels;
            width *= displayMetrics.widthPixels;
            y *= displayMetrics.heightPixels;
            height *= displayMetrics.heightPixels;
        }

        // This converts the center to the top-left corner. The example gives 540−108=432 and
        // 960−96=864.
        float xPosition = x - (width / 2);
        float yPosition = y - (height / 2);

        Log.d("CP ANDROID ROTATION ; ", Float.toString(rotation));
        Log.d("CP ANDROID x; ", Float.toString(xPosition));
        Log.d("CP ANDROID y ; ", Float.toString(yPosition));
        Log.d("CP ANDROID width ; ", Float.toString(width));
        Log.d("CP ANDROID height ; ", Float.toString(height));

        sm.ShowSquare(xPosition, yPosition, width, height, rotation, eventResultCallback);
    }

    public static void RemoveSquare() {
        sm.HideSquare();
    }

    /**
     * Errors are always logged, but they reach Unity only if errorCallback has been set.
     */
    private static void RaiseError(String message) {
        Log.e("VeldanixNativeSDK", "Raising Error : " + message);
        if (errorCallback != null) {
            errorCallback.OnError(message);
        }
    }

    /**
     * Unity assigns this callback; while it stays null, errors are only logged.
     */
    public static OnErrorCallback errorCallback = null;

    /**
     * Unlike the other GDPR wrappers, this one neither sets the activity nor catches exceptions.
     */
    public static String GetPrivacyPolicyValue(String variableName) {
        return GdprHelper.getInstance().getSharedPolicyValue(variableName);
    }

    public interface OnErrorCallback {
        void OnError(String message);
    }
}
