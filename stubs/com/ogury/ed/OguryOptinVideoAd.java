// Stand-in for the Ogury SDK's rewarded video, as a plain network: a load fills for an ad unit id
// and reports no fill (code 2001) for an empty one; a show displays, rewards and closes.
package com.ogury.ed;

import android.content.Context;

import com.ogury.core.OguryError;

public class OguryOptinVideoAd {
    private final String adUnitId;
    private OguryOptinVideoAdListener listener;

    public OguryOptinVideoAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryOptinVideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onAdError(new OguryError(2001, "No ad to show for an empty ad unit id"));
        } else {
            listener.onAdLoaded();
        }
    }

    public void show() {
        listener.onAdDisplayed();
        listener.onAdRewarded(new OguryReward("reward", "1"));
        listener.onAdClosed();
    }
}
