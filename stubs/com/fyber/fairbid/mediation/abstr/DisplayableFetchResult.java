// Stand-in for the mediation SDK's result of an adapter's fetch: the cached ad, or a failure.
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.FetchFailure;

public class DisplayableFetchResult {
    public final Object cachedAd;
    public final FetchFailure fetchFailure;

    public DisplayableFetchResult(Object cachedAd) {
        this.cachedAd = cachedAd;
        this.fetchFailure = null;
    }

    public DisplayableFetchResult(FetchFailure fetchFailure) {
        this.cachedAd = null;
        this.fetchFailure = fetchFailure;
    }

    @Override
    public String toString() {
        return fetchFailure == null ? "fetched " + cachedAd.getClass().getSimpleName() : "failed " + fetchFailure;
    }
}
