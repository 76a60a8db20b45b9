package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryOptinVideoAd

/**
 * An Ogury rewarded video of one ad unit. load() completes the fetch result with this ad, or with a
 * failure; show() returns the events of its display.
 */
internal class OguryCachedRewardedAd(context: Context, adUnitId: String) : OguryCachedAd() {
    private val ad = OguryOptinVideoAd(context, adUnitId)

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        ad.setListener(OguryRewardedAdListener(fetchResult, this))
        ad.load()
    }

    fun show(): AdDisplay {
        ad.show()
        return events
    }
}
