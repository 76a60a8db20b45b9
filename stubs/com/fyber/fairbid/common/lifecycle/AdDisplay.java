// Stand-in for the mediation SDK's events of a shown ad: display, click, close and reward.
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

public class AdDisplay {
    public final EventStream<DisplayResult> displayEventStream = new EventStream<>();
    public final EventStream<Boolean> clickEventStream = new EventStream<>();
    public final SettableFuture<Boolean> closeListener = new SettableFuture<>();
    public final SettableFuture<Boolean> rewardListener = new SettableFuture<>();
}
