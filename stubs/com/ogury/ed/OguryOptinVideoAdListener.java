// Stand-in for the Ogury SDK's listener of a rewarded video.
package com.ogury.ed;

public interface OguryOptinVideoAdListener extends OguryAdListener {
    void onAdRewarded(OguryReward reward);
}
