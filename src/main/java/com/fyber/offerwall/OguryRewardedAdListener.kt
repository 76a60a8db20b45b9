/*
 * Extends the full-screen Ogury listener with the opt-in video reward callback, reusing its load,
 * error, display and click handling for a cached rewarded ad.
 */
package com.fyber.offerwall

import android.annotation.SuppressLint
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

@SuppressLint("LongLogTag")
internal class OguryRewardedAdListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedRewardedAd: OguryCachedRewardedAd
) : OguryFullScreenAdListener<OguryCachedRewardedAd>(
    fetchResult,
    cachedRewardedAd
), OguryOptinVideoAdListener {

    override fun onAdRewarded(reward: OguryReward?) {
        // A null reward is ignored. Otherwise the reward's name and value are only logged, and the
        // cached ad's reward listener is set to true.
        reward?.let {
            Logger.debug("OguryAdapter - onAdRewarded - Currency ${reward.name} with value ${reward.value}")
            Logger.debug("OguryCachedRewardedAd - onCompletion() called")

            cachedAd.events.rewardListener.set(true)
            Logger.debug("OguryCachedRewardedAd - onReward()")
        }
    }
}
