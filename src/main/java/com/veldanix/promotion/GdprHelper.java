/*
 * Keeps the player's consent state in a SharedPreferences file named after the package plus
 * ".promotion", and uses it to decide whether to open the consent pop-up or play a cross-promotion
 * video. A static PopUpWindowDto holds the policy config. getInitialData fills it from stored
 * JSON, or from a server fetch whose result it then stores. isVeldanixGdprOptin and
 * isFirstPopUpAvailable parse the stored JSON lazily while the cache is still null. setActivity
 * must run first, since the preference methods throw or return early without an Activity. Pop-up
 * answers reach callers through the static PopUpActivity.resultCallback, which is set just before
 * the pop-up activity starts.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * The purpose of this class is to manage the GDPR notice
 */
public class GdprHelper {

    private static final String TAG = GdprHelper.class.getSimpleName();

    /**
     * Keys in the package's ".promotion" preferences file: the opt-in boolean, the CCPA age int
     * and the serialized policy config JSON.
     */
    public static final String SHARED_PREFS_GDPR_OPTIN_KEY = "PlayerGDPROptIn";
    public static final String SHARED_PREFS_CCPA_AGE = "PlayerCCPAAge";
    public static final String SHARED_PREFS_Policies_Json = "VeldanixPoliciesJson";

    /**
     * Single shared helper, created on the first getInstance call.
     */
    private static GdprHelper instance = null;
    /**
     * Static cache of the policy config shared by all calls; once set, isVeldanixGdprOptin and
     * isFirstPopUpAvailable no longer read the stored JSON.
     */
    private static PopUpWindowDto popUpWindowDto;
    /**
     * Read by every preference, pop-up and locale method; each setActivity call replaces it.
     */
    private Activity activity = null;
    /**
     * Cached result of loadWaterfallInterstitial; once set, later loads hand it back without
     * creating a loader.
     */
    private Waterfall waterfallInterstitial = null;
    /**
     * A new loader is created only when none exists or the last one has stopped loading, so
     * overlapping requests do not start a second load.
     */
    private WaterfallLoader waterfallLoader;
    private JSONLoader jsonLoader;

    private GdprHelper() {
    }

    public static GdprHelper getInstance() {
        if (instance == null)
            instance = new GdprHelper();

        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Branches on consent state. On GDPR_FIRST_LAUNCH it opens the consent pop-up, maps its
     * boolean to __PROMOTION_GDPR_ACCEPTED or __PROMOTION_GDPR_REFUSED, and then fires
     * promoClosedCallback. On ACCEPTED or REFUSED it plays a promotion video through pm instead.
     * It throws when no Activity is set, because isVeldanixGdprOptin does.
     */
    public void showCpOrGdpr(final PromotionManager pm, final IntResultCallback callback, final SimpleCallback promoClosedCallback, final EventResultCallback eventCallback) {

        if (GdprHelper.getInstance().isVeldanixGdprOptin().GetValue() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()) {
            Log.d(TAG, "showCpOrGdpr: value " + GdprHelper.getInstance().isVeldanixGdprOptin().GetValue());

            GdprHelper.getInstance().openVeldanixGdprWindow(result -> {

                if (callback != null) {
                    if (result) {
                        callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                    } else {
                        callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                    }
                }
                // The closed callback is called directly here because no video runs; in the other
                // branch it is handed to CallbackHandler instead.
                if (promoClosedCallback != null) {
                    promoClosedCallback.OnCallback();
                }
            });
        } else {
            Log.d("ShowPromotion", "Trying to show promotion");
            // Stored before the video starts, so CallbackHandler can notify the caller when the
            // promotion closes.
            CallbackHandler.getInstance().onPromoClosed = promoClosedCallback;
            Log.d("CP Inter", "Promo closed callback");

            pm.DownloadIfNecessaryAndDisplayVideo(
                    eventCallback, result -> {
                        if (callback != null) {
                            if (result instanceof Result.Success) {
                                callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                                Log.d("CrossPromotion", "Video displayed successfully");
                            }
                            // Error and TimeOut both map to PROMOTION_FAILED_UNDEFINED_ERROR, so
                            // the caller cannot tell them apart; only the log line differs.
                            if (result instanceof Result.Error) {
                                callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                                Log.d("CrossPromotion", "Video not displayed : error");
                            }
                            if (result instanceof Result.TimeOut) {
                                callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                                Log.d("CrossPromotion", "Video not displayed : timeout");
                            }
                        } else {
                            // With no callback, the outcome is only logged.
                            if (result instanceof Result.Success) {
                                Log.d("CrossPromotion", "Video displayed successfully but callback parameter is null");
                            }
                            if (result instanceof Result.Error) {
                                Log.d("CrossPromotion", "Video not displayed, callback parameter is null: error");
                            }
                            if (result instanceof Result.TimeOut) {
                                Log.d("CrossPromotion", "Video not displayed, callback parameter is null: timeout");
                            }
                        }
                    });
        }
    }

    /**
     * Stores an explicit false, so isVeldanixGdprOptin reports GDPR_REFUSED instead of
     * GDPR_FIRST_LAUNCH, unless the config disables the first pop-up.
     */
    public void setNotGDPRCountry() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false);
        // commit writes synchronously, so the next isVeldanixGdprOptin call already sees the false
        // value.
        prefsEditor.commit();
    }

    public void openVeldanixGdprWindow(BoolResultCallback callback) {
        if (activity == null) {
            Log.e(TAG, "Activity is not set.. Please set the activity");
            return;
        }
        // The callback travels in a static field rather than in the intent, so a second call
        // before the pop-up answers replaces the first callback.
        PopUpActivity.resultCallback = callback;

        Intent intent = new Intent(activity.getApplicationContext(), PopUpActivity.class);
        activity.startActivity(intent);
        // Fades in the pop-up activity and passes 0, so the current activity gets no exit
        // animation.
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    //Used for Unity
    public void openUnityVeldanixGdprWindow(BoolResultCallback callback) {
        if (activity == null) {
            Log.e(TAG, "Activity is not set.. Please set the activity");
            return;
        }
        PopUpActivity.resultCallback = callback;

        Intent intent = new Intent(activity.getApplicationContext(), PopUpActivity.class);
        // The only difference from openVeldanixGdprWindow is this extra set to true.
        intent.putExtra("com.veldanix.IS_UNITY", true);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Resolves consent in this order. With no cached config and no stored JSON, it returns
     * GDPR_FIRST_LAUNCH. A config with IsFirstPopUpAvailable false records consent and returns
     * GDPR_ACCEPTED. Otherwise a missing opt-in key gives GDPR_FIRST_LAUNCH, and the stored
     * boolean gives ACCEPTED or REFUSED. Example: if the config allows the pop-up and the key
     * holds true, the result is GDPR_ACCEPTED.
     */
    public GDPROptInStatus isVeldanixGdprOptin() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        // Once the static cache is filled, the stored JSON is not reread, so a newly stored policy
        // takes effect only when getInitialData reassigns the cache.
        if (popUpWindowDto == null) {

            String policiesJson = settings.getString(SHARED_PREFS_Policies_Json, null);
            if (policiesJson == null) {
                return GDPROptInStatus.GDPR_FIRST_LAUNCH;
            }
            popUpWindowDto = getJSONLoader().getModelFromJson(policiesJson);
        }
        if (!popUpWindowDto.IsFirstPopUpAvailable) {
            // Writes true for the opt-in key through Utils.savePlayerPreference, so this read call
            // can change stored state.
            Utils.savePlayerPreference(activity, SHARED_PREFS_GDPR_OPTIN_KEY, true);
            return GDPROptInStatus.GDPR_ACCEPTED;
        }

        if (!settings.contains(SHARED_PREFS_GDPR_OPTIN_KEY)) {
            return GDPROptInStatus.GDPR_FIRST_LAUNCH;
        }

        // The default false never applies here, because the contains check above proved the key
        // exists.
        if (settings.getBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false)) {
            return GDPROptInStatus.GDPR_ACCEPTED;
        } else {
            return GDPROptInStatus.GDPR_REFUSED;
        }
    }

    /**
     * Returns false when no config is cached or stored, whereas isVeldanixGdprOptin reports
     * FIRST_LAUNCH in that case.
     */
    public boolean isFirstPopUpAvailable() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        if (popUpWindowDto == null) {
            SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            String policiesJson = settings.getString(SHARED_PREFS_Policies_Json, null);
            if (policiesJson == null) {
                return false;
            }
            // Parsing here also fills the shared cache, which isVeldanixGdprOptin then uses.
            popUpWindowDto = getJSONLoader().getModelFromJson(policiesJson);
        }
        return popUpWindowDto.IsFirstPopUpAvailable;
    }


    /**
     * Returns the int stored under SHARED_PREFS_CCPA_AGE, or 0 when that key has never been
     * written.
     */
    public int returnGDPRAge() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        return settings.getInt(SHARED_PREFS_CCPA_AGE, 0);
    }

    /**
     * Fills the static config cache. It parses stored JSON when present; otherwise it fetches the
     * config and stores the serialized result, so later launches skip the fetch. Any Exception,
     * including the missing-Activity one thrown just below, is caught and logged, so none escapes
     * to the caller.
     */
    public void getInitialData() {
        try {

            if (activity == null) {
                Log.e(TAG, "activity is not set.. Please set the activity");
                throw new RuntimeException("Activity not set.");
            }
            SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();

            // Stored JSON takes priority over the network, so the config is fetched only while
            // nothing is stored; clearing the preferences file is what forces a new fetch.
            if (settings.getString(SHARED_PREFS_Policies_Json, null) != null) {
                String policiesJson = settings.getString(SHARED_PREFS_Policies_Json, null);
                popUpWindowDto = getJSONLoader().getModelFromJson(policiesJson);
            } else {
                popUpWindowDto = getJSONLoader().loadFromVeldanixServer(activity.getPackageName());
                // Whatever came back is stored, including the default after a failed fetch, so
                // that default persists across launches until the file is cleared.
                prefsEditor.putString(SHARED_PREFS_Policies_Json, getJSONLoader().getJsonFromModel(popUpWindowDto));
                prefsEditor.commit();
            }

        } catch (Exception e) {
            // After a swallowed error the cache can stay null; getPopUpWindow then fills it with
            // the default.
            Log.e("VeldanixSDKUnityHelper", "We got an error in region check" + e.getMessage());
            return;
        }
    }

    public PopUpWindowDto getPopUpWindow() {
        // Caches the default, so later isVeldanixGdprOptin calls use it instead of the stored
        // JSON.
        if (popUpWindowDto == null) {
            popUpWindowDto = getJSONLoader().getDefaultPopUpWindowDto();
        }
        return popUpWindowDto;
    }

    /**
     * Clears every key in the promotion preferences file, not just the opt-in flag: the stored
     * policy JSON and the age go too. The static popUpWindowDto cache is left as it is.
     */
    private void resetGDPROptin() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    public String getLocaleCountry() {
        // From API 24 (N) the first entry of the configuration's locale list is used; older
        // versions read the single locale field. The country code is empty when the locale has no
        // country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            return activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }
    }


    /**
     * Created once per helper on first use and reused for every parse and fetch.
     */
    private JSONLoader getJSONLoader() {
        if (jsonLoader == null) {
            jsonLoader = new JSONLoader();
        }
        return jsonLoader;
    }

    //region Waterfall
    private void loadWaterfallInterstitial(String bundleID, final WaterfallLoader.Listener callback) {
        // Delivers the waterfall to callback immediately if it is cached, otherwise through a new
        // WaterfallLoader whose success caches it first. A repeat call while a load is running
        // starts nothing, and that call's callback is not invoked.
        if (waterfallInterstitial != null) {
            Log.d(TAG, "loadWaterfallInterstitial: Waterfall already loaded");
            callback.onWaterfallLoaded(waterfallInterstitial);
            return;
        }
        if (waterfallLoader == null || !waterfallLoader.IsLoading()) {
            waterfallLoader = new WaterfallLoader(activity, bundleID, new WaterfallLoader.Listener() {
                @Override
                public void onWaterfallLoaded(final Waterfall waterfall) {
                    Log.d(TAG, "onWaterfallLoaded " + bundleID);
                    // Cached before forwarding, so the next call takes the early-return path
                    // above.
                    waterfallInterstitial = waterfall;
                    callback.onWaterfallLoaded(waterfallInterstitial);
                }

                @Override
                public void onWaterfallFailedToLoad(int errorCode) {
                    Log.e(TAG, "Waterfall Failed to Load " + bundleID);
                    // Failures are not cached, so a later call can start a fresh load.
                    callback.onWaterfallFailedToLoad(errorCode);
                }
            });
            waterfallLoader.load();
        }
    }
    //endregion


    public String getSharedPolicyValue(String sharedPrefKey) {
        // Maps a stored boolean to "true" or "false" and an absent key to the empty string, so
        // callers can tell unset from false. A present key must hold a boolean, because getBoolean
        // throws ClassCastException for other types.
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        if (settings.contains(sharedPrefKey)) {
            if (settings.getBoolean(sharedPrefKey, false)) {
                return "true";
            } else {
                return "false";
            }
        } else {
            return "";
        }
    }


    public interface PromotionLoadCallback {
        void OnPromotionLoaded(boolean success);

        void OnPromotionFailedToLoad(PromotionLoadError error);

        enum PromotionLoadError {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS,
        }
    }
}
