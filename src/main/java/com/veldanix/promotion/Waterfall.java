/*
 * Holds one placement's waterfall as Gson fills it from JSON, matching each JSON key to a field
 * name of the same spelling. Callers only read it through the getters.
 */
package com.veldanix.promotion;

import java.util.List;

/**
 * The ads of one placement, shown in order.
 */
public class Waterfall {
    /**
     * Stays null when the JSON has no "apps" key. The getter hands out this same list rather than
     * a copy.
     */
    private List<AdData> apps;

    public List<AdData> getApps() {
        return apps;
    }

    /**
     * One ad of the list. Any key missing from its JSON object leaves that field null, as in the
     * one-key entries `{"appBundle":"..."}` the tests write.
     */
    public static class AdData {
        private String name;
        private String adName;
        private String appBundle;
        private String waterfallName;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;

        public String getName() {
            return name;
        }

        public String getAdName() {
            return adName;
        }

        public String getAppBundle() {
            return appBundle;
        }

        public String getWaterfallName() {
            return waterfallName;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }
    }
}
