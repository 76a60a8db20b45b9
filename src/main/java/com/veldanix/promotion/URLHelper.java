package com.veldanix.promotion;

/**
 * Addresses on the promotion server. Its base address is the system property
 * "veldanix.promotion.server".
 */
public class URLHelper {
    public static final String SERVER_PROPERTY = "veldanix.promotion.server";

    private static String getBaseURL() {
        return System.getProperty(SERVER_PROPERTY, "https://localhost");
    }

    public static String getWaterfallURL(String type, String bundleId) {
        return getBaseURL() + "/waterfall/" + type + "/" + bundleId + ".json";
    }

    public static String getMainConfigURL(String country, String bundleId) {
        return getBaseURL() + "/config/" + bundleId + ".json?country=" + country;
    }
}
