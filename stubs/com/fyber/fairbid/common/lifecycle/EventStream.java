// Stand-in for the mediation SDK's stream of ad events: it hands each event to its listeners.
package com.fyber.fairbid.common.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventStream<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void sendEvent(T event) {
        for (Consumer<T> listener : listeners) {
            listener.accept(event);
        }
    }
}
