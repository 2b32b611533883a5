// Stand-in for Play Licensing's plain policy (no registry serves it); the checker stand-in needs nothing from it.
package com.google.android.vending.licensing;

public class l {
}
