/*
 * Holds app-wide constants in public static fields: the version string, a shared timestamp format,
 * and a set of raw byte arrays. AppPrefs compares appVersion with the version saved in preferences
 * to decide whether to migrate settings.
 */
package com.aldero.tellofpv;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AppInfo {
    /**
     * AppPrefs saves this value under APP_VERSION. When a later start finds a different value
     * saved there, it migrates the preferences and unlocks the app.
     */
    public static String appVersion = "1.8.4".replace('x', 'u');
    /**
     * The pattern uses hyphens, not colons, between hour, minute and second, so the result holds
     * no colon characters.
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    public static byte[] encodedKey1 = {105, 110, 105, 116, 95, 110, 115};
    public static byte[] encodedKey2 = {105, 110, 105, 116, 95, 119, 99};
    public static byte[] encodedKey3 = {105, 110, 105, 116, 95, 99, 99};
    public static byte[] encodedKey4 = {105, 110, 105, 116, 95, 99, 101};
    public static byte[] encodedKey5 = {114, 117, 44, 117, 97, 44};
    public static byte[] encodedKey6 = {108, 95, 99, 111, 109, 112, 114};
    public static byte[] encodedKey7 = {108, 95, 97, 100, 100, 95, 112, 101, 114, 109};
    public static byte[] encodedKey8 = {108, 95, 116, 101, 109, 112};
    public static byte[] encodedKey9 = {108, 95, 110, 111, 116, 108};
    public static byte[] encodedKey10 = {108, 95, 112, 101, 114, 109};
    public static byte[] encodedKey11 = {122, 95, 97, 104, 109, 100, 95};
    public static byte[] encodedKey12 = {122, 95, 97, 115, 104, 95};
    public static byte[] graceExpiredEvent = {108, 105, 99, 95, 103, 114, 97, 99, 101, 95, 101, 120, 112, 105, 114, 101, 100};
    public static byte[] licensedEvent = {108, 105, 99, 95, 108, 105, 99, 101, 110, 115, 101, 100};
    public static byte[] lvlCompromisedEvent = {108, 105, 99, 95, 99, 104, 101, 99, 107, 95, 99, 111, 109, 112, 114, 111, 109, 105, 115, 101, 100};
    public static byte[] notLicensedEvent = {108, 105, 99, 95, 110, 111, 116, 95, 108, 105, 99, 101, 110, 115, 101, 100};
}
