// Stand-in for Play Licensing's obfuscator of stored licence data (no registry serves it): the policy stand-in
// keeps its data in memory, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class a {
    public a(byte[] salt, String packageName, String deviceId) {
    }
}
