// Stand-in for Play Licensing's obfuscator of stored licence data (no registry serves it): it only holds its inputs.
package com.google.android.vending.licensing;

public class a {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public a(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
