/*
 * Builds the headers that describe the device for the waterfall request. They carry the model, the
 * OS release, the default locale and the app's package name, and each call reads them afresh.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's details, sent as headers of the waterfall request.
 */
public class DeviceInformation {
    private final Context context;

    public DeviceInformation(Context context) {
        this.context = context;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-device-model", Build.MODEL);
        headers.put("x-os-version", Build.VERSION.RELEASE);
        // Locale's toString form, for example "en_US".
        headers.put("x-locale", Locale.getDefault().toString());
        headers.put("x-app-bundle", context.getPackageName());
        return headers;
    }
}
