// Stand-in for Firebase's event (no registry serves it): it carries its payload.
package com.google.firebase.events;

public interface Event<T> {
    T getPayload();
}
