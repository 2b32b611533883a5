/*
 * Stores every persistent app setting in one private SharedPreferences file through static typed
 * accessors. getPrefs opens the file lazily on first use and checks the saved version string. If
 * that differs from AppInfo.appVersion, it either drops the expert keys or clears the file while
 * keeping a chosen set of values, then unlocks the app. Each read catches ClassCastException from
 * a value saved under another type, writes the caller's default in its place and returns that
 * default. PrefKey lists the keys, and its constant names are the strings saved in the file.
 */
package com.aldero.tellofpv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AppPrefs {

    private static Context appContext = null;
    private static SharedPreferences prefs;
    /**
     * Set to true only inside getPrefs, when a version string is already saved and differs from
     * the running one.
     */
    private static boolean versionChanged = false;
    private static final String APP_PREFERENCES = "TELLOFPV";

    /**
     * Every accessor goes through this method, so the first access in a process runs the version
     * migration and saves the current version.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            appContext = TelloApp.getInstance().getApplicationContext();
            // prefs is assigned before the migration runs. That matters because updatePrefs, the
            // getters and setters, and setString all call getPrefs again; with prefs already set,
            // those nested calls return at once and do not recurse.
            prefs = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // A null here means no version has been saved yet, as on a first run or after the file
            // was cleared. In that case no migration runs and only the version is saved.
            String oldVer = prefs.getString(PrefKey.APP_VERSION.toString(), null);
            if (oldVer != null && !AppInfo.appVersion.equals(oldVer)) {
                versionChanged = true;
                // The strings are compared as text, not as numbers. For example, a saved "1.8.3"
                // against "1.8.4" gives a negative result, so the first clause holds. A saved
                // "1.9.0" fails the first clause but compares greater than "0.8", so the third
                // clause holds. Either way, the existing preferences are kept and updatePrefs
                // runs.
                boolean keepPrefs = oldVer.compareTo(AppInfo.appVersion) <= 0 || oldVer.startsWith("0.8") || oldVer.compareTo("0.8") > 0;
                if (keepPrefs) {
                    updatePrefs(AppInfo.appVersion, oldVer);
                } else {
                    // save important values
                    boolean showEula = getShowEula();
                    boolean imperial = getImperialUnits();
                    boolean confirmTakeoff = getConfirmTakeoff();
                    boolean hideJoysticks = getHideJoysticks();
                    int iframe = getIframePeriod();
                    int altLimit = getAltLimit();
                    int battLimit = getLowBattThresh();
                    int tiltLimit = getMaxAttAngle();
                    int bitrate = getBitrate();
                    boolean alerts = getAudibleNotifications();
                    boolean new_colors = getNewColorscheme();
                    boolean recode = getPhotoReencode();
                    boolean convert = getPhotoConvert();
                    // remove everything
                    prefs.edit().clear().commit();
                    // restore important values
                    setShowEula(showEula);
                    setImperialUnits(imperial);
                    setConfirmTakeoff(confirmTakeoff);
                    setHideJoysticks(hideJoysticks);
                    setIframePeriod(iframe);
                    setAltLimit(altLimit);
                    setLowBattThresh(battLimit);
                    setMaxAttAngle(tiltLimit);
                    setBitrate(bitrate);
                    setAudibleNotifications(alerts);
                    setNewColorscheme(new_colors);
                    setPhotoReencode(recode);
                    setPhotoConvert(convert);
                }
                // unlock the app after a version change
                setAppLocked(false);
            }
            // The version is written every time the file is first opened in a process, including
            // the very first run.
            setString(PrefKey.APP_VERSION, AppInfo.appVersion);
        }
        return prefs;
    }

    /**
     * Produces one line per saved entry in the form key[Type]=value, for example
     * ALT_LIMIT[Integer]=10. Entries whose key starts with "controller:" are skipped unless
     * extended is true. A second pass adds a line ending in "[?]=unmapped" for each PrefKey that
     * has no saved value. The local map named prefs hides the static field of the same name.
     */
    public static String dumpPrefs(boolean extended) {
        StringBuffer res = new StringBuffer();
        Map<String, ?> prefs = getPrefs().getAll();
        for (String key : prefs.keySet()) {
            Object value = prefs.get(key);
            if (!extended && key.startsWith("controller:")) continue;
            res.append(key).append("[")
                    .append((value == null) ? "null" : value.getClass().getSimpleName())
                    .append("]=").append(String.valueOf(value)).append("\n");
        }
        for (PrefKey k : PrefKey.values()) {
            if (!getPrefs().contains(k.toString())) {
                res.append(k.toString()).append("[?]=unmapped").append("\n");
            }
        }
        return res.toString();
    }

    public static void commitPrefs() {
        getPrefs().edit().commit();
    }

    /**
     * Returns the PrefKeys named EXPB_*, sorted by name. updatePrefs removes these keys on a
     * version update.
     */
    public static Set<PrefKey> getExpertBKeys() {
        return getExpertKeys("B");
    }

    public static Set<PrefKey> getExpertTKeys() {
        return getExpertKeys("T");
    }

    /**
     * The TreeSet orders keys by name, not by declaration order; for prefix "T" the first key is
     * EXPT_AUDIO_RECORDER. The match needs "EXP" + prefix + "_", so EXPERT never matches either
     * prefix.
     */
    private static Set<PrefKey> getExpertKeys(String prefix) {
        Set<PrefKey> result = new TreeSet<>(new Comparator<PrefKey>() {
            @Override
            public int compare(PrefKey o1, PrefKey o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        for (PrefKey k : PrefKey.values()) {
            if (k.toString().startsWith("EXP" + prefix + "_"))
                result.add(k);
        }
        return result;
    }

    /**
     * The default is the absolute path of the public DCIM directory. It is computed on every call,
     * even when a directory is already saved.
     */
    public static String getStorageDir() {
        return getStringPref(PrefKey.STORAGE_DIR,
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getAbsolutePath());
    }

    public static int getPhotosPano360() {
        return getIntPref(PrefKey.PHOTOS_PANO_360, 10);
    }

    public static boolean getAutoRecord() {
        return getBooleanWithKey(PrefKey.AUTO_RECORD, false);
    }

    public static void setPhotoAddalt(boolean enable) {
        setBoolean(PrefKey.PHOTO_ADDALT, enable);
    }

    public static boolean getNewColorscheme() {
        return getBooleanWithKey(PrefKey.NEW_COLORSCHEME, false);
    }

    public static boolean getRthLand() {
        return getBooleanWithKey(PrefKey.RTH_LAND, false);
    }

    public static boolean getImperialUnits() {
        return getBooleanWithKey(PrefKey.IMPERIAL_UNITS, false);
    }

    public static boolean getRecordAudio() {
        return getBooleanWithKey(PrefKey.RECORD_AUDIO, false);
    }

    public static void setShowCorruptionIndic(boolean enable) {
        setBoolean(PrefKey.SHOW_CORRUPTION_INDIC, enable);
    }

    public static boolean getShowEula() {
        return getBooleanWithKey(PrefKey.SHOW_EULA, true);
    }

    public static boolean getCamMode() {
        return getBooleanWithKey(PrefKey.CAM_MODE, true);
    }

    public static void setCamCont(int cont) {
        setInt(PrefKey.CAM_CONT, cont);
    }

    public static int getMaxAttAngle() {
        return getIntPref(PrefKey.MAX_ATT_ANGLE, 25);
    }

    public static boolean getStretchVideo() {
        return getBooleanWithKey(PrefKey.STRETCH_VIDEO, false);
    }

    public static void setAppLocked(boolean locked) {
        setBoolean(PrefKey.APP_LOCKED, locked);
    }

    public static void setImperialUnits(boolean enabled) {
        setBoolean(PrefKey.IMPERIAL_UNITS, enabled);
    }

    public static void setRthMinAltitude(int alt) {
        setInt(PrefKey.RTH_MIN_ALTITUDE, alt);
    }

    public static int getVrHud3d() {
        return getIntPref(PrefKey.VR_HUD_3D, 0);
    }

    public static int getMaxCopilots() {
        return getIntPref(PrefKey.MAX_COPILOTS, 2);
    }

    public static void setHideJoysticks(boolean hide) {
        setBoolean(PrefKey.HIDE_JOYSTICKS, hide);
    }

    public static void setCineAdjustFilter(int val) {
        setInt(PrefKey.CINE_ADJUST_FILTER, val);
    }

    public static void setVrCenterX(int pos) {
        setInt(PrefKey.VR_CENTER_X, pos);
    }

    public static boolean getAudibleNotifications() {
        return getBooleanWithKey(PrefKey.AUDIBLE_NOTIFICATIONS, true);
    }

    public static void setPhotoReencode(boolean reencode) {
        setBoolean(PrefKey.PHOTO_REENCODE, reencode);
    }

    public static int getLowBattThresh() {
        return getIntPref(PrefKey.LOW_BATT_THRESH, 15);
    }

    public static void setMaxAttAngle(int angle) {
        setInt(PrefKey.MAX_ATT_ANGLE, angle);
    }

    public static void setVgpsTs(long val) {
        setLong(PrefKey.VGPS_TS, val);
    }

    public static int getVrCenterY() {
        return getIntPref(PrefKey.VR_CENTER_Y, 0);
    }

    public static String getTelloIp() {
        return getStringPref(PrefKey.TELLO_IP, "192.168.10.1");
    }

    public static int getJoystickSize() {
        return getIntPref(PrefKey.JOYSTICK_SIZE, 50);
    }

    public static void setShowGridline(boolean show) {
        setBoolean(PrefKey.SHOW_GRIDLINE, show);
    }

    public static void setVrCenterY(int pos) {
        setInt(PrefKey.VR_CENTER_Y, pos);
    }

    /**
     * Unlike most getters, this one takes its default from the enum through getBooleanPref (false
     * for SHOW_GRIDLINE) rather than passing one in.
     */
    public static boolean getShowGridline() {
        return getBooleanPref(PrefKey.SHOW_GRIDLINE);
    }

    public static boolean getPhotoAddGps() {
        return getBooleanWithKey(PrefKey.PHOTO_ADD_GPS, true);
    }

    public static void setPhotoAddGps(boolean enable) {
        setBoolean(PrefKey.PHOTO_ADD_GPS, enable);
    }

    public static int getCineAdjustYaw() {
        return getIntPref(PrefKey.CINE_ADJUST_YAW, 0);
    }

    public static void setHeadlessRelative(boolean relative) {
        setBoolean(PrefKey.HEADLESS_RELATIVE, relative);
    }

    public static boolean getShowNotScreenrec() {
        return getBooleanWithKey(PrefKey.SHOW_NOT_SCREENREC, true);
    }

    public static void setShowNotScreenrec(boolean value) {
        setBoolean(PrefKey.SHOW_NOT_SCREENREC, value);
    }

    public static void setCamMode(boolean mode) {
        setBoolean(PrefKey.CAM_MODE, mode);
    }

    public static boolean getRthSpeedmode() {
        return getBooleanWithKey(PrefKey.RTH_SPEEDMODE, false);
    }

    public static int getIframePeriod() {
        return getIntPref(PrefKey.IFRAME_PERIOD, 4000);
    }

    public static int getRthMaxSpeed() {
        return getIntPref(PrefKey.RTH_MAX_SPEED, 3);
    }

    public static void setLocale(String locale) {
        setString(PrefKey.LOCALE, locale);
    }

    public static void setJoystickSize(int size) {
        setInt(PrefKey.JOYSTICK_SIZE, size);
    }

    public static void setRthSpeedmode(boolean speedmode) {
        setBoolean(PrefKey.RTH_SPEEDMODE, speedmode);
    }

    public static void setSelfTimerDelay(int delay) {
        setInt(PrefKey.SELF_TIMER_DELAY, delay);
    }

    public static int getSelfTimerDelay() {
        return getIntPref(PrefKey.SELF_TIMER_DELAY, 5);
    }

    public static boolean getPhotoConvert() {
        return getBooleanWithKey(PrefKey.PHOTO_CONVERT, false);
    }

    public static void setRthLand(boolean land) {
        setBoolean(PrefKey.RTH_LAND, land);
    }

    public static boolean getHideJoysticks() {
        return getBooleanWithKey(PrefKey.HIDE_JOYSTICKS, false);
    }

    public static void setJpgQuality(boolean jpg) {
        setBoolean(PrefKey.JPG_QUALITY, jpg);
    }

    public static void setCineAdjustYaw(int val) {
        setInt(PrefKey.CINE_ADJUST_YAW, val);
    }

    public static void setCineAdjustSpeed(int val) {
        setInt(PrefKey.CINE_ADJUST_SPEED, val);
    }

    public static void setLowBattThresh(int battWarnAt) {
        setInt(PrefKey.LOW_BATT_THRESH, battWarnAt);
    }

    public static String getLocale() {
        return getStringPref(PrefKey.LOCALE, "");
    }

    public static int getRthMinAltitude() {
        return getIntPref(PrefKey.RTH_MIN_ALTITUDE, 0);
    }

    public static int getCineAdjustFilter() {
        return getIntPref(PrefKey.CINE_ADJUST_FILTER, 0);
    }

    public static long getVgpsTs() {
        return getLongPref(PrefKey.VGPS_TS, 0L);
    }

    public static int getCineAdjustSpeed() {
        return getIntPref(PrefKey.CINE_ADJUST_SPEED, 0);
    }

    public static void setAudibleNotifications(boolean alerts) {
        setBoolean(PrefKey.AUDIBLE_NOTIFICATIONS, alerts);
    }

    public static void setShowEula(boolean val) {
        setBoolean(PrefKey.SHOW_EULA, val);
    }

    /**
     * Intended for keys declared with an Integer default, such as EXPT_HEARTBEAT, which gives 6
     * when unset. For a key with no default, such as BITRATE, unboxing the null throws a
     * NullPointerException; a Boolean default throws a ClassCastException.
     */
    public static int getIntWithDefault(PrefKey key) {
        return getIntPref(key, (int) key.getDefaultValue());
    }

    public static void setVrWidthPhoto(int pos) {
        setInt(PrefKey.VR_WIDTH_PHOTO, pos);
    }

    public static int getVrCenterX() {
        return getIntPref(PrefKey.VR_CENTER_X, 0);
    }

    public static void setVrHud3d(int val) {
        setInt(PrefKey.VR_HUD_3D, val);
    }

    public static boolean getShowCorruptionIndic() {
        return getBooleanWithKey(PrefKey.SHOW_CORRUPTION_INDIC, false);
    }

    public static void setVrWidthVideo(int pos) {
        setInt(PrefKey.VR_WIDTH_VIDEO, pos);
    }

    public static void setRthMaxSpeed(int speed) {
        setInt(PrefKey.RTH_MAX_SPEED, speed);
    }

    public static int getVrWidthPhoto() {
        return getIntPref(PrefKey.VR_WIDTH_PHOTO, 100);
    }

    public static void setIframePeriod(int ms) {
        setInt(PrefKey.IFRAME_PERIOD, ms);
    }

    public static int getVrWidthVideo() {
        return getIntPref(PrefKey.VR_WIDTH_VIDEO, 100);
    }

    public static boolean getHeadlessRelative() {
        return getBooleanWithKey(PrefKey.HEADLESS_RELATIVE, false);
    }

    public static boolean getPhotoReencode() {
        return getBooleanWithKey(PrefKey.PHOTO_REENCODE, false);
    }

    public static void setNewColorscheme(boolean decide) {
        setBoolean(PrefKey.NEW_COLORSCHEME, decide);
    }

    public static boolean getPhotoAddalt() {
        return getBooleanWithKey(PrefKey.PHOTO_ADDALT, false);
    }

    public static void setAltLimit(int altitude) {
        setInt(PrefKey.ALT_LIMIT, altitude);
    }

    public static int getAltLimit() {
        return getIntPref(PrefKey.ALT_LIMIT, 10);
    }

    public static boolean getJpgQuality() {
        return getBooleanWithKey(PrefKey.JPG_QUALITY, true);
    }

    public static boolean getPhotoLevel() {
        return getBooleanWithKey(PrefKey.PHOTO_LEVEL, false);
    }

    public static void setBitrate(int bitrate) {
        setInt(PrefKey.BITRATE, bitrate);
    }

    public static void setPhotosPano360(int val) {
        setInt(PrefKey.PHOTOS_PANO_360, val);
    }

    public static int getBitrate() {
        return getIntPref(PrefKey.BITRATE, 4);
    }

    public static void setContinuousSound(boolean enable) {
        setBoolean(PrefKey.CONTINUOUS_SOUND, enable);
    }

    /**
     * CONTINUOUS_SOUND is declared without a default, so getBooleanPref falls back to false.
     */
    public static boolean getContinuousSound() {
        return getBooleanPref(PrefKey.CONTINUOUS_SOUND);
    }

    public static void setContinuousAutostart(boolean enable) {
        setBoolean(PrefKey.CONTINUOUS_AUTOSTART, enable);
    }

    public static boolean getContinuousAutostart() {
        return getBooleanPref(PrefKey.CONTINUOUS_AUTOSTART);
    }

    public static void setStretchVideo(boolean stretch) {
        setBoolean(PrefKey.STRETCH_VIDEO, stretch);
    }

    public static boolean getAutocancelLanding() {
        return getBooleanWithKey(PrefKey.AUTOCANCEL_LANDING, false);
    }

    public static void setAutocancelLanding(boolean enable) {
        setBoolean(PrefKey.AUTOCANCEL_LANDING, enable);
    }

    public static int getCamCont() {
        return getIntPref(PrefKey.CAM_CONT, 15);
    }

    public static void setPhotoLevel(boolean enable) {
        setBoolean(PrefKey.PHOTO_LEVEL, enable);
    }

    public static void setRecordAudio(boolean enable) {
        setBoolean(PrefKey.RECORD_AUDIO, enable);
    }

    public static int getRecordScreen() {
        return getIntPref(PrefKey.RECORD_SCREEN, 3);
    }

    public static void setPhotoConvert(boolean value) {
        setBoolean(PrefKey.PHOTO_CONVERT, value);
    }

    public static boolean getConfirmTakeoff() {
        return getBooleanWithKey(PrefKey.CONFIRM_TAKEOFF, true);
    }

    public static void setConfirmTakeoff(boolean confirm) {
        setBoolean(PrefKey.CONFIRM_TAKEOFF, confirm);
    }

    public static void setAutoRecord(boolean record) {
        setBoolean(PrefKey.AUTO_RECORD, record);
    }

    public static void setRecordScreen(int recordWhich) {
        setInt(PrefKey.RECORD_SCREEN, recordWhich);
    }

    /**
     * Both parameters are ignored. Removing the EXPB_ keys, BITRATE and IFRAME_PERIOD makes those
     * settings fall back to their defaults on the next read. All other saved values stay as they
     * are.
     */
    private static void updatePrefs(String newVer, String oldVer) {
        Log.w("Prefs", "updatePrefs: updating expert preferences for new version");
        Set<PrefKey> changed = getExpertBKeys();
        for (PrefKey k : changed) {
            removePref(k);
        }
        removePref(PrefKey.BITRATE);
        removePref(PrefKey.IFRAME_PERIOD);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk asynchronously. All four
     * store methods use it.
     */
    public static void storeInt(String key, int val) {
        getPrefs().edit().putInt(key, val).apply();
    }

    public static void storeLong(String key, long val) {
        getPrefs().edit().putLong(key, val).apply();
    }

    public static void storeString(String key, String val) {
        getPrefs().edit().putString(key, val).apply();
    }

    public static void storeBoolean(String key, boolean val) {
        getPrefs().edit().putBoolean(key, val).apply();
    }

    /**
     * If the key has no declared default, or its default is not a Boolean, false is used. This
     * holds for every constant built with the no-argument constructor.
     */
    public static boolean getBooleanPref(PrefKey k) {
        Object d = k.getDefaultValue();
        boolean def = (d != null && (d instanceof Boolean)) ? (Boolean) d : false;
        return getBoolean(k.toString(), def);
    }

    public static int getIntPref(PrefKey k, int def) {
        return getInt(k.toString(), def);
    }

    public static long getLongPref(PrefKey k, long def) {
        return getLong(k.toString(), def);
    }

    /**
     * A value saved under another type is overwritten with def, in the same way as the other typed
     * getters.
     */
    public static float getFloat(PrefKey k, float def) {
        try {
            return getPrefs().getFloat(k.toString(), def);
        } catch (ClassCastException e) {
            setFloat(k, def);
            return def;
        }
    }

    public static String getStringPref(PrefKey k, String def) {
        return getString(k.toString(), def);
    }

    /**
     * The caller's def is used, not the enum's default. The two can differ, because only
     * getBooleanPref and getIntWithDefault read PrefKey defaults.
     */
    public static boolean getBooleanWithKey(PrefKey k, boolean def) {
        return getBoolean(k.toString(), def);
    }

    public static boolean getBoolean(String key, boolean def) {
        try {
            return getPrefs().getBoolean(key, def);
        } catch (ClassCastException e) {
            // stored with another type: overwrite with the default
            storeBoolean(key, def);
            return def;
        }
    }

    /**
     * Same recovery as getBoolean: the wrong-typed value is replaced by def.
     */
    public static int getInt(String key, int def) {
        try {
            return getPrefs().getInt(key, def);
        } catch (ClassCastException e) {
            storeInt(key, def);
            return def;
        }
    }

    public static long getLong(String key, long def) {
        try {
            return getPrefs().getLong(key, def);
        } catch (ClassCastException e) {
            storeLong(key, def);
            return def;
        }
    }

    public static String getString(String key, String def) {
        try {
            return getPrefs().getString(key, def);
        } catch (ClassCastException e) {
            storeString(key, def);
            return def;
        }
    }

    /**
     * Each matching key is removed with its own editor and apply(). An empty prefix matches every
     * saved key, including APP_VERSION.
     */
    public static void removeKeysWithPrefix(String prefix) {
        Set<String> keys = getPrefs().getAll().keySet();
        for (String k : keys) {
            if (k.startsWith(prefix)) getPrefs().edit().remove(k).apply();
        }
    }

    public static void removePref(PrefKey k) {
        getPrefs().edit().remove(k.toString()).apply();
    }

    public static void setFloat(PrefKey k, float val) {
        getPrefs().edit().putFloat(k.toString(), val).apply();
    }

    public static void setInt(PrefKey k, int val) {
        storeInt(k.toString(), val);
    }

    public static void setLong(PrefKey k, long val) {
        storeLong(k.toString(), val);
    }

    public static void setString(PrefKey k, String val) {
        storeString(k.toString(), val);
    }

    public static void setBoolean(PrefKey k, boolean val) {
        storeBoolean(k.toString(), val);
    }

    // New preference keys should be added here
    public enum PrefKey {
        /**
         * The stored key string is the constant's name. Renaming a constant therefore leaves its
         * old value under the former name, where no accessor reads it.
         */
        TELLO_IP,
        MAX_COPILOTS,
        SCREEN_USE_NOTCH,
        SCREEN_ROUNDED_INSET,
        VGPS_TS,
        SHOW_NOT_SCREENREC,
        HEADLESS_RELATIVE(false),
        RECORD_SCREEN,
        RECORD_AUDIO,
        STORAGE_DIR,
        PHOTO_ADDALT,
        PHOTO_ADD_GPS,
        PHOTO_LEVEL,
        LOCALE,
        PHOTOS_PANO_360,
        VR_HUD_3D,
        VR_CENTER_X,
        VR_CENTER_Y,
        VR_WIDTH_VIDEO,
        VR_WIDTH_PHOTO,
        JPG_QUALITY,
        BITRATE,
        AUTO_RECORD,
        SELF_TIMER_DELAY,
        AUTOCANCEL_LANDING,
        TEMP_THRESHOLD,
        STRETCH_VIDEO,
        AUDIBLE_NOTIFICATIONS,
        RTH_LAND,
        SHOW_CORRUPTION_INDIC,
        NEW_COLORSCHEME,
        PHOTO_REENCODE,
        IFRAME_PERIOD,
        PHOTO_CONVERT,
        EXPOSURE,

        LAST_HOME_N,
        LAST_HOME_E,
        SHOW_INTRO,
        CAM_MODE,
        CAM_CONT,
        LOW_BATT_THRESH,
        SHOW_EULA,
        ALT_LIMIT,
        MAX_ATT_ANGLE,
        IMPERIAL_UNITS,
        APP_VERSION,
        RTH_SPEEDMODE,
        RTH_MIN_ALTITUDE,
        RTH_MAX_SPEED,
        HIDE_JOYSTICKS,
        JOYSTICK_SIZE,
        CONFIRM_TAKEOFF,
        APP_LOCKED,
        ALL_FLIGHTS_MAXSPEED,
        ALL_FLIGHTS_DISTANCE_COVERED_TOTAL,
        ALL_FLIGHTS_DISTANCE_COVERED_MAX,
        ALL_FLIGHTS_MAXDISTANCE,
        ALL_FLIGHTS_FLIGHT_TIME_MAX,
        ALL_FLIGHTS_FLIGHT_TIME_TOTAL,
        ALL_FLIGHTS_FLIGHT_COUNT,
        ALL_FLIGHTS_VPS_OFF_SECONDS,
        FOLLOWME,
        CONTINUOUS_SOUND,
        CONTINUOUS_AUTOSTART,
        AP_TIMER,
        CINE_ADJUST_YAW(0),
        CINE_ADJUST_SPEED(0),
        CINE_ADJUST_FILTER(0),
        SHOW_GRIDLINE(false),
        EXPERT(false),

        // Begin experimental preferences
        EXPB_TESTER(false),
        /**
         * Constants starting with EXPB_ are collected by getExpertBKeys and removed in
         * updatePrefs. Their Boolean defaults are applied through getBooleanPref.
         */
        EXPB_ASYNC_CONTROL(false),
        EXPB_V_CODEC_ENFORCE_VCL_SEQ(false),
        EXPB_V_H264(false),
        EXPB_V_H264_WRITE_LEN(false),
        EXPB_V_ASYNC(false),
        EXPB_SHOW_DEBUG(false),
        EXPB_V_CODEC_FILTER_REDUNDANT_CONFIG(true),
        EXPB_V_CODEC_REUSE_ON_RESET(true),
        EXPB_V_CODEC_RESET_ON_SURFACE_CHANGE(false),
        EXPB_V_SKIP_CORRUPT_FRAMES(true),

        // Experiment thread priority settings
        EXPT_VIDEO_RECEIVER(5),
        /**
         * Constants starting with EXPT_ carry Integer defaults that getIntWithDefault reads.
         * getExpertTKeys collects them.
         */
        EXPT_VIDEO_HANDLER(5),
        EXPT_VIDEO_DRAINER(5),
        EXPT_SEND_HANDLER(6),
        EXPT_CONTROL_HANDLER(3),
        EXPT_CONTROL_RECEIVER(3),
        EXPT_COPILOT_RECEIVER(2),
        EXPT_HEARTBEAT(6),
        EXPT_AUDIO_RECORDER(3),
        EXPT_BACKGROUND(2),
        EXPT_FOREGROUND(5);

        /**
         * This stays null for constants declared without an argument.
         */
        private Object defaultValue = null;

        PrefKey(Object d) {
            defaultValue = d;
        }

        PrefKey() {
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }
}
