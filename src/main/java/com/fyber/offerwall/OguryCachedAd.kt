package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay

/**
 * A full-screen Ogury ad and the events of its display.
 */
internal open class OguryCachedAd {
    val events = AdDisplay()

    fun onClick() {
        events.clickEventStream.sendEvent(true)
    }

    fun onClose() {
        events.closeListener.set(true)
    }
}
