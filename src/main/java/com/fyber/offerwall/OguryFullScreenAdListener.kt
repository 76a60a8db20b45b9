/*
 * Translates Ogury full-screen ad callbacks into mediation results: load outcomes go to the fetch
 * future, and display outcomes go to the cached ad's event streams. The loaded flag splits errors
 * into two phases. Before onAdLoaded succeeds, onAdError completes fetchResult with a
 * FetchFailure; after it, the same callback emits a failed DisplayResult instead. Clicks and
 * closes are delegated to the cached ad, and a successful display is pushed on its display stream.
 * The class is open and generic over the cached ad type, so a subclass can add callbacks while
 * these base callbacks stay final.
 */
package com.fyber.offerwall

import android.annotation.SuppressLint
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdListener
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("LongLogTag")
internal open class OguryFullScreenAdListener<Ad : OguryCachedAd>(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val cachedAd: Ad
) : OguryAdListener {

    /**
     * Set only by onAdLoaded; onAdError reads it to decide whether an error belongs to fetching or
     * to displaying.
     */
    val loaded = AtomicBoolean(false)

    final override fun onAdClicked() {
        cachedAd.onClick()
    }

    final override fun onAdClosed() {
        cachedAd.onClose()
    }

    final override fun onAdDisplayed() {
        cachedAd.events.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    final override fun onAdError(error: OguryError?) {
        if (loaded.get()) {
            // An error after a successful load is reported as a display failure.
            val errorCode = error?.errorCode
            // Each branch falls back to a fixed message when the SDK gives none. For example, code
            // 2005 with a null message becomes NOT_READY with the built-in text, and any unlisted
            // code becomes INTERNAL_ERROR.
            val displayError = when {
                error == null -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "Some unknown error occurred", null
                    )
                }
                errorCode == 0 -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        error.message ?: "No Internet connection", null
                    )
                }
                errorCode == 2005 -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        error.message ?: "Another ad is already displayed on the screen.",
                        null
                    )
                }
                errorCode == 2003 -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.AD_EXPIRED,
                        error.message
                            ?: "The loaded ad is expired. You must call the show method within 4 hours after the load.",
                        null
                    )
                }
                errorCode == 2007 -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.APP_NOT_FOREGROUND,
                        error.message
                            ?: "You tried to show an ad while the application was in background. Make sure to only call the show method when the application is visible to the user.",
                        null
                    )
                }
                else -> {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        error.message ?: "Some unknown error occurred.", null
                    )
                }
            }
            // This goes on the display stream rather than fetchResult, because fetchResult was
            // already completed by onAdLoaded.
            cachedAd.events.displayEventStream.sendEvent(DisplayResult(displayError))
            Logger.debug("OguryFullScreenAdListener - onShowError")
        } else {
            // On the load failure path the fetch future gets a FetchFailure and nothing is sent on
            // the display stream.
            if (isNoFill(error)) {
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            error?.message ?: "No fill"
                        )
                    )
                )
                Logger.debug("OguryFullScreenAdListener - isNoFill")
            } else {
                // Reached only for non-null errors whose codes isNoFill does not match. For
                // example, code 0 yields NETWORK_ERROR, 2003 yields UNAVAILABLE, 2004 yields
                // ADAPTER_NOT_STARTED, and an unlisted code yields UNKNOWN with the SDK message or
                // "Unknown error".
                val requestFailure = when (error?.errorCode) {
                    null -> RequestFailure.UNKNOWN
                    0 -> RequestFailure.NETWORK_ERROR
                    2001, 2008, 2009 -> RequestFailure.NO_FILL
                    2002, 2005, 2007 -> RequestFailure.INTERNAL
                    2003 -> RequestFailure.UNAVAILABLE
                    2004, 2006 -> RequestFailure.ADAPTER_NOT_STARTED
                    else -> RequestFailure.UNKNOWN
                }

                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            requestFailure,
                            error?.message ?: "Unknown error"
                        )
                    )
                )
                Logger.debug("OguryFullScreenAdListener - Unknown")
            }
        }
    }

    final override fun onAdLoaded() {
        // compareAndSet makes a repeated load callback return without completing the future a
        // second time. It also flips the flag that moves onAdError into display-error mode.
        if (!loaded.compareAndSet(false, true)) return
        Logger.debug("OguryFullScreenAdListener - onAdLoaded")
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }

    // A missing error or one of these Ogury error codes counts as no fill.
    private fun isNoFill(error: OguryError?): Boolean {
        if (error == null) return true

        return when (error.errorCode) {
            2001,
            2008,
            2009 -> true
            else -> false
        }
    }
}
