/*
 * Bridges myTarget banner view callbacks to the mediation fetch future and to the cached banner's
 * click stream. A load completes fetchResult with the cached banner as a displayable result. A
 * no-ad callback destroys the banner view and completes the future with a NO_FILL failure carrying
 * the SDK's message. Clicks are forwarded to the cached ad's display click stream, while show is
 * only logged.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

internal class MyTargetBannerAdListener(
    private val bannerAd: MyTargetCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : MyTargetView.MyTargetViewListener {
    override fun onLoad(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onNoAd(error: IAdLoadingError, banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onError() triggered - ${error.message}.")

        // The view is destroyed before fetchResult is set, so it is already gone by the time the
        // failure becomes visible to whoever waits on the future.
        bannerAd.bannerView.value.destroy()
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.NO_FILL,
                    error.message
                )
            )
        )
    }

    override fun onShow(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onImpression() triggered")
    }

    override fun onClick(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onClick() triggered")

        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
