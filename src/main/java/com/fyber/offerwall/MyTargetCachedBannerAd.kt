package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.MyTargetView

/**
 * A MyTarget banner of one slot. load() completes the fetch result with this ad, or with a failure.
 */
internal class MyTargetCachedBannerAd(context: Context, slotId: Int) {
    val bannerView: Lazy<MyTargetView> = lazy { MyTargetView(context).apply { setSlotId(slotId) } }
    val adDisplay = AdDisplay()

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        bannerView.value.setListener(MyTargetBannerAdListener(this, fetchResult))
        bannerView.value.load()
    }
}
