// Stand-in for Play services' argument checks (no registry serves them).
package com.google.android.gms.common.internal;

public class Preconditions {
    /** Returns the reference, or throws when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
