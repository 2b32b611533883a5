// Stand-in for Firebase's event subscriber interface (no registry serves it), as b.java subscribes through it.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface d {
    <T> void a(Class<T> type, Executor executor, Handler<? super T> handler);

    interface Handler<T> {
        void a(Event<T> event);
    }

    interface Event<T> {
        /** The payload. */
        T b();
    }
}
