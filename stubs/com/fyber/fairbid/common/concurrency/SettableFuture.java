// Stand-in for the mediation SDK's future that an adapter completes: the JDK's CompletableFuture.
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.CompletableFuture;

public class SettableFuture<V> extends CompletableFuture<V> {
    public boolean set(V value) {
        return complete(value);
    }
}
