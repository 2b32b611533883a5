// Stand-in for Firebase's event handler interface (no registry serves it), called with each event of the
// type it subscribed to.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
