/*
 * Converts a waterfall JSON string into a Waterfall through a new Gson instance on each call.
 */
package com.veldanix.promotion;

import com.google.gson.Gson;

public class WaterfallParser {
    private final String json;

    public WaterfallParser(String json) {
        this.json = json;
    }

    /**
     * Malformed JSON throws JsonSyntaxException.
     */
    public Waterfall parseJson() {
        return new Gson().fromJson(json, Waterfall.class);
    }
}
