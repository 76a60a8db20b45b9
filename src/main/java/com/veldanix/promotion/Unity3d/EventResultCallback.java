/*
 * Hands ad events to the host as JSON strings. NativeData holds the fields of one event, which the
 * screens fill in and JSONLoader turns into that string.
 */
package com.veldanix.promotion.Unity3d;

/**
 * Receives each ad event as the JSON of a NativeData.
 */
public interface EventResultCallback {
    void OnResult(String json);

    class NativeData {
        public String eventType;
        public String deviceId;
        public String appBundle;
        public String promotedBundle;
        public String videoUrl;
        public String date;
        /**
         * Both screens pass the promoted bundle id here as well.
         */
        public String storeId;
        /**
         * "Inter" from the promotion screen, "Square" from SquareManager.
         */
        public String adType;
        public String adName;

        public NativeData(String eventType, String deviceId, String appBundle, String promotedBundle, String videoUrl, String date, String storeId, String adType, String adName) {
            this.eventType = eventType;
            this.deviceId = deviceId;
            this.appBundle = appBundle;
            this.promotedBundle = promotedBundle;
            this.videoUrl = videoUrl;
            this.date = date;
            this.storeId = storeId;
            this.adType = adType;
            this.adName = adName;
        }
    }
}
