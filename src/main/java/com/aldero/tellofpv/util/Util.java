package com.aldero.tellofpv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.BaseActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.flightlog.Flight;
import com.aldero.tellofpv.flightlog.FlightTuple;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide helpers: worker threads, toasts and dialogs on the current activity, strings and units,
 * files and intents, sounds, and the licence, trial and build state.
 */
public class Util {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY_MILLIS = 86400000L;
    /**
     * Length of the vGPS trial, and the minutes a user must have flown before starting it.
     */
    private static final int TRIAL_DAYS = 7;

    private static Context appContext;
    /**
     * Set by activities on the main thread and read from worker threads, hence volatile.
     */
    private static volatile Activity activity;
    /**
     * dialog and toast are touched only inside runnables run on the main thread.
     */
    private static AlertDialog dialog;
    private static Toast toast;
    /**
     * Read by the format methods on any thread.
     */
    private static volatile boolean imperial;

    /**
     * A cached pool reuses idle threads and puts no upper bound on their number.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool();
    private static Handler background;
    private static Handler foreground;

    private static ToneGenerator toneGenerator;
    private static MediaActionSound shutterSound;
    /**
     * beep repeats every second and warner every two seconds.
     */
    private static final Repeater beep = new Repeater(ToneGenerator.TONE_PROP_BEEP, 1000);
    private static final Repeater warner = new Repeater(ToneGenerator.TONE_PROP_NACK, 2000);

    // Licence and vGPS state: in memory only, locked until the licence check or billing sets it.
    private static volatile boolean unlocked;
    private static volatile boolean pro;
    private static volatile boolean expiryOverridden;
    private static volatile boolean trialActive;

    public static void initialize(Application app) {
        appContext = app;
        // The unit choice is read once here. setUnits changes it later.
        imperial = AppPrefs.getImperialUnits();
        // Both loopers are started now rather than on the first post.
        background();
        foreground();
    }

    /**
     * Static initialisers call getStringRes before initialize runs, so the app instance serves
     * until then.
     */
    private static Context context() {
        return appContext != null ? appContext : TelloApp.getInstance();
    }

    public static void setActivityContext(Activity a) {
        activity = a;
    }

    public static boolean isContextAlive(Context c) {
        if (c instanceof Activity)
            return !((Activity) c).isFinishing() && !((Activity) c).isDestroyed();
        return c != null;
    }

    // ---- threads

    /**
     * Each task gets a pooled thread of its own: callers block for seconds at a time.
     */
    public static void runInBackground(Runnable r) {
        workers.execute(r);
    }

    /**
     * One serial looper, so tasks run in the order they were posted.
     */
    public static void postBackground(Runnable r) {
        background().post(r);
    }

    public static void postBackgroundDelayed(Runnable r, long delayMs) {
        background().postDelayed(r, delayMs);
    }

    public static void postForeground(Runnable r) {
        foreground().post(r);
    }

    public static void postMain(Runnable r) {
        // Always posts, even on the main thread, so r runs later. onMain runs it at once there.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static synchronized Handler background() {
        // The lazy start is synchronized, so two callers never start two loopers.
        if (background == null)
            background = startLooper("Background", AppPrefs.PrefKey.EXPT_BACKGROUND);
        return background;
    }

    private static synchronized Handler foreground() {
        if (foreground == null)
            foreground = startLooper("Foreground", AppPrefs.PrefKey.EXPT_FOREGROUND);
        return foreground;
    }

    /**
     * The priority is set from the looper itself, after HandlerThread has applied its own.
     */
    private static Handler startLooper(String name, AppPrefs.PrefKey priorityKey) {
        // The stored priority must lie between Thread.MIN_PRIORITY and MAX_PRIORITY (1 to 10), or
        // setPriority throws on the looper.
        final int priority = AppPrefs.getIntWithDefault(priorityKey);
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Posted as the looper's first message, so it runs before any task posted after
        // startLooper returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(priority);
            }
        });
        return handler;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            postMain(r);
    }

    // ---- messages and dialogs

    /**
     * Shown on the current activity, or on the app's context while that one is closing; null
     * cancels the toast that is showing.
     */
    public static void showMessage(final String text) {
        // The activity is chosen on the calling thread, before any post.
        final Activity a = isContextAlive(activity) ? activity : null;
        if (a instanceof BaseActivity) {
            ((BaseActivity) a).showToast(text);
            return;
        }
        postMain(new Runnable() {
            @Override
            public void run() {
                // The previous toast is cancelled, so a new message replaces it instead of
                // queueing behind it.
                if (toast != null)
                    toast.cancel();
                // A null text only cancels and leaves no toast.
                toast = text == null ? null : Toast.makeText(a != null ? a : context(), text, Toast.LENGTH_LONG);
                if (toast != null)
                    toast.show();
            }
        });
    }

    public static void toastResource(int resId) {
        showMessage(getStringRes(resId));
    }

    private interface DialogMaker {
        AlertDialog.Builder make(Activity a);
    }

    /**
     * Builds the dialog on the main thread, on the activity that is current by then (a dialog
     * asked for in onCreate waits for onResume), and keeps it for dismissDialog.
     */
    private static void present(final DialogMaker maker) {
        postMain(new Runnable() {
            @Override
            public void run() {
                Activity a = activity;
                if (isContextAlive(a)) {
                    // Stored for dismissDialog. A newer dialog replaces the reference without
                    // dismissing the earlier one.
                    dialog = maker.make(a).create();
                    dialog.show();
                }
            }
        });
    }

    private static AlertDialog.Builder builder(Activity a, int titleRes, String message) {
        return new AlertDialog.Builder(a).setTitle(titleRes).setMessage(message);
    }

    private static DialogInterface.OnClickListener clickRuns(final Runnable r) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // A null runnable just lets the button close the dialog.
                if (r != null)
                    r.run();
            }
        };
    }

    private static DialogInterface.OnCancelListener cancelRuns(final Runnable r) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (r != null)
                    r.run();
            }
        };
    }

    public static void showDialog(final int titleRes, final String message) {
        present(new DialogMaker() {
            @Override
            public AlertDialog.Builder make(Activity a) {
                return builder(a, titleRes, message).setPositiveButton(android.R.string.ok, null);
            }
        });
    }

    public static void showDialogRes(int titleRes, int msgRes) {
        showDialog(titleRes, getStringRes(msgRes));
    }

    /**
     * onClose runs once the dialog is gone, by OK or otherwise.
     */
    public static void showDialogResCallback(final int titleRes, final int msgRes, final Runnable onClose) {
        present(new DialogMaker() {
            @Override
            public AlertDialog.Builder make(Activity a) {
                return builder(a, titleRes, getStringRes(msgRes)).setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                // Runs without a null check, so onClose must not be null.
                                onClose.run();
                            }
                        });
            }
        });
    }

    /**
     * onNo may be null; it also runs when the dialog is cancelled.
     */
    public static void showConfirm(final int titleRes, final String message, final Runnable onYes, final Runnable onNo) {
        present(new DialogMaker() {
            @Override
            public AlertDialog.Builder make(Activity a) {
                return builder(a, titleRes, message).setPositiveButton(android.R.string.ok, clickRuns(onYes))
                        .setNegativeButton(android.R.string.cancel, clickRuns(onNo)).setOnCancelListener(cancelRuns(onNo));
            }
        });
    }

    public static void showConfirmRes(int titleRes, int msgRes, Runnable onYes, Runnable onNo) {
        showConfirm(titleRes, getStringRes(msgRes), onYes, onNo);
    }

    /**
     * An input line prefilled from value; on OK the text is written back into value before onOk
     * runs.
     */
    public static void showInputRes(final int titleRes, final int msgRes, final StringBuffer value, final InputFilter filter,
                                    final Runnable onOk, final Runnable onCancel) {
        present(new DialogMaker() {
            @Override
            public AlertDialog.Builder make(Activity a) {
                final EditText input = new EditText(a);
                input.setSingleLine();
                // The filter is installed as given, so it must not be null.
                input.setFilters(new InputFilter[]{filter});
                input.setText(value);
                return builder(a, titleRes, getStringRes(msgRes)).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // The caller's StringBuffer is cleared and refilled, so the caller
                                // sees the new text through its own object.
                                value.setLength(0);
                                value.append(input.getText());
                                // Runs without a null check, so onOk must not be null.
                                onOk.run();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, clickRuns(onCancel)).setOnCancelListener(cancelRuns(onCancel));
            }
        });
    }

    public static void showAlert(final AlertDialog d) {
        postMain(new Runnable() {
            @Override
            public void run() {
                // Replaces the stored reference. An earlier dialog is not dismissed.
                dialog = d;
                d.show();
            }
        });
    }

    public static void dismissDialog() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // Cleared even when the dialog was no longer showing.
                dialog = null;
            }
        });
    }

    // ---- strings and formats

    public static String getStringRes(int resId) {
        return context().getString(resId);
    }

    /**
     * null when the app has no string of that name.
     */
    public static String getStringByName(String name) {
        Context c = context();
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        // getIdentifier returns 0 when there is no such resource.
        return id == 0 ? null : c.getString(id);
    }

    public static String formatResource(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static String formatString(String fmt, Object... args) {
        // Uses the default locale, so decimal separators follow the user's language. openInMaps
        // forces Locale.US instead.
        return String.format(fmt, args);
    }

    public static void setUnits(boolean useImperial) {
        imperial = useImperial;
    }

    public static String formatDistance(double meters) {
        // The value is passed as a float to the format string.
        return formatResource(imperial ? R.string.format_dist_imperial : R.string.format_dist_metric,
                (float) (imperial ? metersToFeet(meters) : meters));
    }

    public static String formatSpeed(double metersPerSecond) {
        // The same factor converts m/s to ft/s.
        return formatResource(imperial ? R.string.format_speed_imperial : R.string.format_speed_metric,
                (float) (imperial ? metersToFeet(metersPerSecond) : metersPerSecond));
    }

    public static double metersToFeet(double meters) {
        // 1 m is 3.28084 ft, e.g. 100 m gives 328.084 ft.
        return meters * 3.28084;
    }

    /**
     * One of eight points, e.g. 270 gives "W".
     */
    public static String toCompassPoint(double degrees) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Brings any angle into 0 to 360, e.g. -90 gives 270.
        double d = (degrees % 360 + 360) % 360;
        // Rounds to the nearest 45° sector, e.g. 350 / 45 = 7.78, rounded to 8; the % 8 wraps that
        // to N.
        return points[(int) Math.round(d / 45) % 8];
    }

    /**
     * Red at 0 %, yellow at 50 %, green at 100 %.
     */
    public static int percentToColor(int percent) {
        int p = Math.max(0, Math.min(100, percent));
        // Examples: 25 % gives rgb(255, 127, 0) and 75 % gives rgb(127, 255, 0). At 50 % both
        // channels are 255, which is yellow.
        return Color.rgb(p < 50 ? 255 : 255 * (100 - p) / 50, p > 50 ? 255 : 255 * p / 50, 0);
    }

    public static float dpToPx(float dp, Context c) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * "_V_H264" gives "V H264": underscores separate the words.
     */
    public static String toTitleCase(String s) {
        StringBuilder sb = new StringBuilder();
        for (String word : s.split("_")) {
            // Leading, trailing and doubled underscores give empty words, which are skipped. An
            // empty input gives "".
            if (word.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    public static String displayName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * The network's country, else the SIM's, else the locale's.
     */
    public static String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getNetworkCountryIso();
        // An empty code means unknown, e.g. with no network or no SIM.
        if ((code == null || code.isEmpty()) && tm != null)
            code = tm.getSimCountryIso();
        return code == null || code.isEmpty() ? Locale.getDefault().getCountry() : code;
    }

    /**
     * Runs in attachBaseContext, before AppPrefs can open its preferences, so the LOCALE setting is
     * read from the base context. An empty setting keeps the system locale.
     */
    public static Context applyUserLocale(Context base) {
        // Read straight from the preferences file, because AppPrefs is not ready yet.
        String language = base.getSharedPreferences("TELLOFPV", Context.MODE_PRIVATE).getString("LOCALE", "");
        if (language.isEmpty())
            return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return base.createConfigurationContext(config);
    }

    // ---- files and intents

    private static File appDir(String name) {
        File dir = new File(new File(AppPrefs.getStorageDir(), "TelloFPV"), name);
        // The result of mkdirs is not checked. If it fails, writing into the directory fails
        // later.
        dir.mkdirs();
        return dir;
    }

    public static File getVideosDir() {
        return appDir("Videos");
    }

    public static File getPhotosDir() {
        return appDir("Photos");
    }

    private static void startIntent(Intent intent) {
        Activity a = activity;
        // Without an activity, the start comes from the app context, which needs NEW_TASK.
        if (a == null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            (a != null ? a : context()).startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the error is logged and nothing else happens.
            ErrorLogger.reportError(e);
        }
    }

    public static void openInMaps(double lat, double lon) {
        startIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, "geo:%1$.6f,%2$.6f?q=%1$.6f,%2$.6f", lat, lon))));
    }

    public static void openManual() {
        startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getStringRes(R.string.manual_url))));
    }

    /**
     * Writes the flight's track as KML, each sample projected from the phone's take-off fix and the
     * true heading offset as FlightDetailFragment places it. null if the file can't be written.
     */
    private static Uri writeKml(Flight f) {
        PositionTracker reference = new PositionTracker("fl_ref", f.phoneN, f.phoneE, 0, false);
        Location start = new Location("flightlog");
        start.setLatitude(f.phoneLat);
        start.setLongitude(f.phoneLng);
        File file = new File(appDir("Flights"), "flight_" + f.flightId + ".kml");
        // try-with-resources closes the writer even on error. A partly written file may remain.
        try (Writer w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                    + "<Placemark><name>Flight " + f.flightId + "</name><LineString>"
                    + "<altitudeMode>relativeToGround</altitudeMode><coordinates>\n");
            for (FlightTuple t : f.tuples) {
                Location l = PositionTracker.projectLocation(start, reference, f.trueHeadingOffset, t.getPosition());
                // KML lists longitude before latitude. Locale.US keeps '.' as the decimal point.
                w.write(String.format(Locale.US, "%.7f,%.7f,%.1f\n", l.getLongitude(), l.getLatitude(), l.getAltitude()));
            }
            w.write("</coordinates></LineString></Placemark>\n</Document></kml>\n");
        } catch (IOException e) {
            ErrorLogger.reportError(e);
            return null;
        }
        // A content URI is returned because other apps can open it only through the granted
        // permission.
        return FlightFileProvider.uriFor(file);
    }

    public static void openKmlInEarth(Flight f) {
        Uri uri = writeKml(f);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, FlightFileProvider.KML_TYPE);
            // Read access is granted only for this URI and only to the receiving app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startIntent(intent);
        }
    }

    public static void shareFlight(Flight f) {
        Uri uri = writeKml(f);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(FlightFileProvider.KML_TYPE);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startIntent(Intent.createChooser(intent, null));
        }
    }

    /**
     * Starts the launcher activity in a new task and ends this process, so that the locale, thread
     * priorities and settings read at start-up take effect.
     */
    public static void restartApp(Context c) {
        // The preferences are written before the kill, which would drop writes still pending.
        AppPrefs.commitPrefs();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        c.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ---- sounds, only while AUDIBLE_NOTIFICATIONS is on

    private static synchronized ToneGenerator tones() {
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        return toneGenerator;
    }

    public static void playClick() {
        if (AppPrefs.getAudibleNotifications())
            ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static synchronized void playCameraShutter() {
        if (AppPrefs.getAudibleNotifications()) {
            if (shutterSound == null)
                shutterSound = new MediaActionSound();
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * The countdown tone for the last second; longTone holds it for that whole second.
     */
    public static void playTone(boolean longTone) {
        if (AppPrefs.getAudibleNotifications())
            tones().startTone(ToneGenerator.TONE_PROP_BEEP2, longTone ? 1000 : 200);
    }

    public static void stopTone() {
        // Does not check the sound setting, so a running tone can always be stopped.
        tones().stopTone();
    }

    public static void startBeep(boolean on) {
        beep.set(on);
    }

    public static void startWarnerLoop(boolean on) {
        warner.set(on);
    }

    /**
     * A short tone repeated on the background looper while it is on.
     */
    private static class Repeater implements Runnable {
        private final int tone;
        private final long period;
        private volatile boolean on;

        Repeater(int tone, long period) {
            this.tone = tone;
            this.period = period;
        }

        void set(boolean enable) {
            on = enable;
            // Pending runs are removed first, so repeated set(true) calls keep one cycle, never
            // two.
            background().removeCallbacks(this);
            if (enable)
                background().post(this);
        }

        @Override
        public void run() {
            if (on) {
                // While the sound setting is off, the cycle keeps running silently, so tones
                // resume when the setting comes back on.
                if (AppPrefs.getAudibleNotifications())
                    tones().startTone(tone, 200);
                // Reposts itself while on. After set(false), it stops at its next run.
                background().postDelayed(this, period);
            }
        }
    }

    // ---- licence, trial and build state

    /**
     * Only LicenseManager calls this, after the licence check allowed access.
     */
    public static void unlock() {
        unlocked = true;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Only LicenseManager calls this, for an allowed licence inside its grace window.
     */
    public static void enablePro() {
        pro = true;
    }

    public static boolean isProMode() {
        return pro;
    }

    /**
     * vGPS bought or entitled: billing, or the purchase expiry read at start-up.
     */
    public static void overrideExpiry() {
        expiryOverridden = true;
    }

    public static boolean isExpiryOverridden() {
        return expiryOverridden;
    }

    /**
     * The vGPS trial is running: just started, or found running at start-up.
     */
    public static void resetPending() {
        trialActive = true;
    }

    /**
     * vGPS is usable: trial running or bought.
     */
    public static boolean hasPendingState() {
        // Also true when vGPS is bought and no trial was started.
        return trialActive || expiryOverridden;
    }

    /**
     * true once the licence check has allowed access; until then it starts the check, whose
     * answer resumes start-up, and returns false.
     */
    public static boolean activate(LicenseManager m) {
        if (unlocked)
            return true;
        // Start-up continues from the check's answer, not from this return value.
        m.startLicenseCheck();
        return false;
    }

    public static long getTrialMillis() {
        // 7 × 86 400 000 = 604 800 000 ms. The long factor keeps the product in long arithmetic.
        return TRIAL_DAYS * DAY_MILLIS;
    }

    public static int getTrialDays() {
        return TRIAL_DAYS;
    }

    public static boolean isAutoTimeEnabled() {
        // AUTO_TIME is 1 when the device takes its time from the network. It reads as 0 when
        // unset.
        return Settings.Global.getInt(context().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * When the package can't be read, now: the app counts as just installed.
     */
    public static long getFirstInstallTime() {
        try {
            Context c = context();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * SHA-256 of the signing certificate in hex, "" when there is none; the same on every run. The
     * only caller passes true; no other form is known.
     */
    public static String getSignatureHash(boolean b) {
        StringBuilder sb = new StringBuilder();
        try {
            Context c = context();
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                // Only the first signer is hashed. Each byte gives two lowercase hex digits, so 32
                // bytes give 64 characters.
                for (byte x : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()))
                    sb.append(String.format("%02x", x));
            }
        } catch (Exception e) {
            // On any failure the error is logged and the hash comes back empty.
            ErrorLogger.reportError(e);
        }
        return sb.toString();
    }

    /**
     * A short tag of the licence state for the photos' EXIF model: P pro, L licensed, U unlicensed.
     */
    public static String getModeCode() {
        // pro takes precedence over unlocked.
        return pro ? "P" : unlocked ? "L" : "U";
    }

    /**
     * No update limit is known to this build.
     */
    public static boolean isWithinWvLimit() {
        return false;
    }

    /**
     * Nothing is restricted in this build; the start-up step goes on.
     */
    public static void checkRestrictedAction() {
    }

    /**
     * The alternative (mirrored) speed icon is off in this build.
     */
    public static boolean isAnalyticsReady(boolean mirrored) {
        return false;
    }

    public static boolean isKvBuild() {
        return false;
    }

    public static boolean isEvBuild() {
        return false;
    }
}
