/*
 * Converts the pop-up policy config between PopUpWindowDto objects and JSON with Gson, fetches it
 * from a remote config URL, and supplies a built-in default. That default is used whenever the
 * fetch fails or the JSON parses to null. The Gson instance is static and shared by every
 * JSONLoader, and each method recreates it if it is null.
 */
package com.veldanix.promotion;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class JSONLoader {
    private static final String TAG = JSONLoader.class.getSimpleName();
    /**
     * Gson instances are thread-safe, so one static instance can serve every loader and thread.
     */
    private static Gson gson = new GsonBuilder().create();

    public PopUpWindowDto loadFromVeldanixServer(String bundleId) {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }

        String mainConfigResponse;
        try {
            Log.d(TAG, "Fetch getMainConfig");
            // Blocks the calling thread for up to 2000 ms while waiting on the asynchronous fetch.
            // A timeout, interruption or task failure lands in the catch and yields the default
            // config. The locale country and bundle id are both used to build the config URL.
            mainConfigResponse = new JSONParser.ParseJson().execute(URLHelper.getMainConfigURL(GdprHelper.getInstance().getLocaleCountry(), bundleId)).get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch getMainConfig. Error message: " + e.getMessage());
            return getDefaultPopUpWindowDto();
        }
        Log.d(TAG, "DONE Fetch getMainConfig");
        // The response is not checked here; getModelFromJson turns null or empty text into the
        // default.
        return getModelFromJson(mainConfigResponse);
    }

    /**
     * Serializes against the declared PopUpWindowDto type, giving the JSON that GdprHelper stores
     * and getModelFromJson reads back.
     */
    public String getJsonFromModel(PopUpWindowDto model) {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson.toJson(model, PopUpWindowDto.class);
    }

    public String getJsonFromEvent(EventResultCallback.NativeData model) {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson.toJson(model, EventResultCallback.NativeData.class);
    }

    /**
     * Gson returns null for null or empty input, and that null is replaced by the default config.
     * Malformed JSON instead throws JsonSyntaxException from fromJson to the caller.
     */
    public PopUpWindowDto getModelFromJson(String jsonString) {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        PopUpWindowDto dto = gson.fromJson(jsonString, PopUpWindowDto.class);
        if (dto == null) {
            dto = getDefaultPopUpWindowDto();
        }
        return dto;
    }

    /**
     * Builds a new default config on every call, with a title, consent text, an accept label,
     * three clickable links and one toggle. GdprHelper caches it through getPopUpWindow and stores
     * it after a failed fetch.
     */
    public PopUpWindowDto getDefaultPopUpWindowDto() {
        return new PopUpWindowDto(true, "Veldanix game conditions",
                "By tapping accept, you accept the game's EULA, the Terms of Use and the Privacy Policy. You also agree to the collection and sharing of data to improve your player experience, and for analytics, advertising and connection to social networks. \n \n" +
                        "We use different technologies such as SDK to allow us and our partners to recognize your device and store some information about your preferences or past actions. We can collect information and share for different purposes, E.g., : \n \n" +
                        "- To offer you the best possible experience \n \n" +
                        "- To do analytic and to measure the player behaviour and improve our apps \n \n" +
                        "- To debug our games \n \n" +
                        "- To show you advertising that is relevant to you \n \n" +
                        "- To debug our games bug detection \n \n" +
                        "- To fight against fraud \n \n" +
                        "- To process online payment  \n \n" +
                        "- To provide you with supplementary services. \n \n" +
                        "If you do not want your information to be collected and shared by Ubisoft, you can uncheck the box below: \n",
                "I ACCEPT",
                Arrays.asList(
                        new ClickableLinkDto("EULA", "https://legal.ubi.com/eula"),
                        new ClickableLinkDto("Terms of use", "https://legal.ubi.com/termsofuse"),
                        new ClickableLinkDto("Privacy Policy", "https://legal.ubi.com/privacypolicy")), Arrays.asList(new ToggleDto("I accept the use of technologies for analytical purposes and marketing/ads purposes.",
                        true, "VELDANIX_PRIVACY_GDPR")));
    }
}
