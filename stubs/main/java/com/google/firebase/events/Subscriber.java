// Stand-in for Firebase's event subscriber interface (no registry serves it), as AnalyticsConnectorImpl
// subscribes through it.
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
