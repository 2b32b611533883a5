// Stand-in for Play Licensing's checker callback (no registry serves it).
package com.google.android.vending.licensing;

public interface d {
    /** Access allowed. */
    void a(int reason);

    /** Access not allowed. */
    void b(int reason);

    /** The check failed with an application error. */
    void c(int errorCode);
}
