// Stand-in for the Ogury SDK's listener of a full-screen ad.
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryAdListener {
    void onAdClicked();

    void onAdClosed();

    void onAdDisplayed();

    void onAdError(OguryError error);

    void onAdLoaded();
}
