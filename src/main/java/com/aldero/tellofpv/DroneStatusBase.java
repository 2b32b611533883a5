/*
 * Keeps the display strings and flags of a flight screen up to date from the drone's
 * ActionController, the InputMuxer, the phone battery and the phone position tracker. A background
 * UpdaterThread calls refreshUi every 300 ms. That call reloads the stick values, battery and
 * timer state and the notification text, runs the subclass hook onStatusChanged on that thread,
 * and then posts onRefresh to the main looper. Drone callbacks arrive through the StateListener
 * methods: status and position updates rewrite text fields directly, while mode and attitude
 * changes reach subclass hooks on the main thread. The fields are written from the updater and
 * callback threads without locking, and release must be called when the screen goes away.
 */
package com.aldero.tellofpv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.phone.PhonePosTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

/**
 * Encapsulates all front display items.
 */
public abstract class DroneStatusBase implements ActionController.StateListener {
    /**
     * Holds the app's ActionController; every drone reading on this screen goes through it.
     */
    protected ActionController droneState;
    /**
     * Supplies the stick values, the controller battery level, the student flag and the current
     * mission.
     */
    protected InputMuxer inputHandler;

    /**
     * Sets a message that is static and so shared by every instance; updateNotificationText puts
     * it first on each refresh. With seconds above 0, a background task clears it after seconds *
     * 1000 ms (3 gives 3000 ms). With 0 or less it stays until another call replaces it.
     */
    public static void showTransientMessage(int stringId, int seconds) {
        transientMessage = Util.getStringRes(stringId);
        if (seconds > 0) {
            Util.postBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    transientMessage = null;
                }
            }, seconds * 1000);
        }
    }

    // front display items
    protected String distanceText, batteryText, heightText, speedText, wifiText, timeText, phoneBatteryText, controllerBatteryText,
            throughputText, satsText;
    /**
     * Result of updateNotificationText with one trailing newline removed; null until the first
     * refresh.
     */
    protected String notificationText = null;
    /**
     * Copied from the muxer on each refresh; stickThrottle also gates the altitude-limit warning.
     */
    protected float stickThrottle, stickPitch, stickRoll, stickYaw;
    boolean studentActive;
    protected boolean sticksZeroed, sticksEnabled, mirroredMode, boostMode, limitedMode;
    protected String infoText;
    protected boolean timerRunning, inTimerMode;
    /**
     * Posting to this handler moves subclass hooks onto the UI thread, because refreshUi and the
     * drone callbacks run on other threads.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * batteryLow is the OR of the three battery flags. signalWeak is set by a missing link or by
     * wifi below 40, and it is cleared only in the connected branch of updateNotificationText.
     */
    boolean batteryLow = false, controllerBatteryLow = false, droneBatteryLow = false, phoneBatteryLow = false,
            signalWeak = false;
    /**
     * blinkPhase flips on each refresh while a continuous action runs, so it alternates every 300
     * ms.
     */
    boolean newColorscheme, blinkPhase;
    private boolean useImperial;
    private String distFormat, heightFormat, speedFormat;
    /**
     * The running updater, or null when stopped; it is only replaced inside the synchronized start
     * and stop methods.
     */
    UpdaterThread updater = null;
    /**
     * Latches so that the warner loop starts and stops once per change rather than on every
     * refresh; vpsAlarm does the same for the beep.
     */
    private boolean lowBatteryAlarm = false;
    private String percentFormat, wifiFormat, timeFormat;
    private static String transientMessage;
    /**
     * Battery-changed broadcasts give a level and a scale that are turned into a percent: level 45
     * with scale 50 gives 90. A missing level reads as 0.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            batteryLevel = (level * 100) / scale;
        }
    };
    /**
     * lastTimerState starts at 0. batteryLevel stays 0 until the first broadcast, and
     * updateBatteryStatus then reads the capacity directly instead.
     */
    private int lastTimerState, batteryLevel;
    private boolean vpsAlarm = false;
    protected boolean followTerrain = false;
    private PhonePosTracker gpsInfo;

    /**
     * initialize is called from the constructor, so a subclass override runs before that
     * subclass's own field initializers.
     */
    public DroneStatusBase() {
        initialize();
    }

    /**
     * Lets go of the drone's state events and the phone's battery once the screen showing this
     * status is destroyed.
     */
    public void release() {
        droneState.removeStateListener(this);
        TelloApp.getInstance().unregisterReceiver(batteryReceiver);
    }

    /**
     * Fetches the shared app objects, registers the battery receiver, and fills the texts with
     * placeholder values (50 %, wifi 70, 0:00) so the screen shows something before the first
     * refresh.
     */
    protected void initialize() {
        droneState = TelloApp.getInstance().getDrone();
        inputHandler = TelloApp.getInstance().getInputHandler();

        // release unregisters this receiver; without that call the receiver stays registered with
        // the application.
        TelloApp.getInstance().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        gpsInfo = TelloApp.getInstance().getApiClient();

        // initialize display texts
        updateUnits();
        percentFormat = Util.getStringRes(R.string.format_percentage);
        batteryText = Util.formatString(percentFormat, 50);
        phoneBatteryText = Util.formatString(percentFormat, 50);
        controllerBatteryText = Util.formatString(percentFormat, 50);
        wifiFormat = Util.getStringRes(R.string.format_wifi);
        wifiText = Util.formatString(wifiFormat, 70);
        infoText = "";
        timeFormat = "%d:%02d";
        timeText = Util.formatString(timeFormat, 0, 0);
    }

    /**
     * Rebuilds the formats only on the first call (distFormat null) or when the imperial
     * preference has changed. It then resets distance, speed and height to zero in the new unit.
     * refreshUi calls it on each cycle, so a preference change shows within one period.
     */
    public void updateUnits() {
        if (useImperial != AppPrefs.getImperialUnits() || distFormat == null) {
            useImperial = AppPrefs.getImperialUnits();
            distFormat = Util.getStringRes(useImperial ? R.string.format_dist_imperial : R.string.format_dist_metric);
            speedFormat = Util.getStringRes(useImperial ? R.string.format_speed_imperial : R.string.format_speed_metric);
            heightFormat = Util.getStringRes(useImperial ? R.string.format_dist_imperial : R.string.format_dist_metric);
            // initialize display texts
            distanceText = Util.formatString(distFormat, 0f);
            speedText = Util.formatString(speedFormat, 0f);
            heightText = Util.formatString(heightFormat, 0f);
            satsText = "Sat: 0";
        }
    }

    @Override
    public void onStatusUpdate(ActionController session) {
        batteryText = Util.formatString(percentFormat, session.getBatteryPercent());
        wifiText = Util.formatString(wifiFormat, session.getWifiStrength());
    }

    @Override
    public void onPositionUpdate(ActionController session) {
        speedText = Util.formatString(speedFormat,
                useImperial ? Util.metersToFeet(session.getHSpeed()) : session.getHSpeed());
        heightText = Util.formatString(heightFormat,
                useImperial ? Util.metersToFeet(session.getAltitude()) : session.getAltitude());
        distanceText = Util.formatString(distFormat,
                useImperial ? Util.metersToFeet(session.getDistanceToHome()) : session.getDistanceToHome());
    }

    @Override
    public void onModeChanged(ActionController state, DroneState.Event mode) {
        // remaining stays -1 for events other than the four timer events. Those take the
        // controller's count and then fall through to also refresh followTerrain.
        int remaining = -1;
        switch (mode) {
            case TIMER_AP:
            case TIMER_HANDLAND:
            case TIMER_HANDSTART:
            case TIMER_SELFIE:
                remaining = state.getTimerRemaining(mode);
                // no break;

            case FOLLOW_TERRAIN:
                followTerrain = state.isFollowTerrain();
                break;

            default:
                // not a timer event
        }

        // Acts only when the count differs from the last one seen. Above 1 stops the tone, exactly
        // 1 plays it, and 0 or -1 leaves the tone alone. For example 3, 2, 1 gives stop, stop,
        // play, and a repeated 1 does nothing.
        if (remaining != lastTimerState) {
            if (remaining > 1) {
                Util.stopTone();
            } else if (remaining == 1) {
                Util.playTone(true);
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final int remaining1 = remaining;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTimerStateChanged(remaining1);
                    } catch (Exception e) {
                        ErrorLogger.reportError(e);
                    }
                }
            });
            lastTimerState = remaining;
        }
    }

    @Override
    public void onAttitudeUpdate(final ActionController state) {
        // Runs updateFromDrone on the UI thread; exceptions are reported instead of reaching the
        // looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateFromDrone(state);
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }
            }
        });
    }

    /**
     * Called on the main thread with the new remaining count, or -1 when no timer event is active.
     */
    abstract void onTimerStateChanged(int remaining);

    abstract void updateFromDrone(ActionController state);

    /**
     * Recomputes the drone, phone and controller battery flags and texts, then starts or stops the
     * low-battery warner.
     */
    void updateBatteryStatus() {
        batteryLow = false;
        // droneBatteryLow is true for the drone's low flag, its critical flag,
        // or a percentage at or below the user threshold.
        droneBatteryLow = droneState.isBatteryLow()
                || droneState.isBatteryCritical()
                || droneState.getBatteryPercent() <= AppPrefs.getLowBattThresh();
        batteryText = Util.formatString(percentFormat, droneState.getBatteryPercent());

        // phone battery
        int value = batteryLevel;
        // A zero level means no broadcast has arrived yet, or an empty battery, so the value is
        // read from BatteryManager's capacity property.
        if (value == 0) {
            BatteryManager bm = (BatteryManager) TelloApp.getInstance().getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
            value = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        // The phone counts as low below 10 %: 9 is low and 10 is not.
        phoneBatteryLow = value < 10;
        phoneBatteryText = Util.formatString(percentFormat, value);

        controllerBatteryLow = false;
        if (inputHandler.hasActiveController()) {
            // A controller level of 101 or more shows "OK" instead of a percent. With no active
            // controller the text is "--" and the flag stays false.
            if (inputHandler.getBatteryLevel() < 101) {
                controllerBatteryLow = inputHandler.getBatteryLevel() < 10;
                controllerBatteryText = Util.formatString(percentFormat, inputHandler.getBatteryLevel());
            } else {
                controllerBatteryText = "OK";
            }
        } else {
            controllerBatteryText = "--";
        }
        batteryLow = droneBatteryLow || phoneBatteryLow || controllerBatteryLow;

        // The alarm sounds only while the drone is flying with a ready link; landing or losing the
        // link stops it even if a battery is still low.
        if (droneState.isFlying() && droneState.isLinkReady() && batteryLow) {
            if (!lowBatteryAlarm) {
                lowBatteryAlarm = true;
                Util.startWarnerLoop(true);
            }
        } else {
            if (lowBatteryAlarm) {
                lowBatteryAlarm = false;
                Util.startWarnerLoop(false);
            }
        }
    }

    /**
     * In camera mode, infoText shows recording time as m:ss from the record start, so 125 s gives
     * "2:05". Outside camera mode it shows the progress percent, the seconds left to the
     * continuous deadline, or nothing.
     */
    void updateTimerText() {
        if (droneState.isCamMode()) {
            inTimerMode = true;
            if (droneState.isRecording()) {
                timerRunning = true;
                int timerTime = (int) ((System.currentTimeMillis() - droneState.getRecordStart()) / 1000);
                infoText = Util.formatString(timeFormat, timerTime / 60, timerTime % 60);
            } else {
                timerRunning = false;
                infoText = "";
            }
            blinkPhase = false;
        } else {
            inTimerMode = false;

            if (droneState.isProgressActive()) {
                timerRunning = true;
                infoText = droneState.getProgress() + "%";
            } else if (droneState.isContinuousActive()) {
                // Integer division truncates, so 1.9 s left shows "1s", and less than 1 s shows
                // nothing.
                long remaining = (droneState.getContinuousDeadline() - System.currentTimeMillis()) / 1000;
                timerRunning = false;
                infoText = remaining > 0 ? remaining + "s" : "";
            } else {
                timerRunning = false;
                infoText = "";
            }

            // blinkPhase only toggles outside camera mode while a continuous action is active.
            if (droneState.isContinuousActive()) {
                blinkPhase = !blinkPhase;
            } else {
                blinkPhase = false;
            }
        }
    }

    void loadFlightData() {
        // Takes one snapshot of the sticks and flags so this refresh reads a consistent set.
        StickControl cmd = inputHandler.getControls(false);

        stickYaw = cmd.getYaw();
        stickThrottle = cmd.getThrottle();
        stickPitch = cmd.getPitch();
        stickRoll = cmd.getRoll();
        sticksEnabled = cmd.isEnabled();
        boostMode = cmd.isBoost();
        limitedMode = cmd.isLimited();
        mirroredMode = cmd.isMirrored();
        sticksZeroed = cmd.isZeroed();

        studentActive = inputHandler.isStudentActive();
    }

    /**
     * Called on the updater thread after the fields are computed and before onRefresh is posted.
     */
    abstract void onStatusChanged();

    /**
     * Normally called from UpdaterThread every 300 ms, off the UI thread.
     */
    public void refreshUi() {
        // Flight time divided by 10 is split into minutes and seconds: 1234 gives 123, shown as
        // "2:03".
        int timerTime = droneState.getFlightTime() / 10;
        timeText = Util.formatString(timeFormat, timerTime / 60, timerTime % 60);

        // Without a ready link, wifi shows 0 and signalWeak is set.
        if (!droneState.isLinkReady()) {
            wifiText = Util.formatString(wifiFormat, 0);
            signalWeak = true;
        }
        newColorscheme = AppPrefs.getNewColorscheme();

        // Kbps divided by 1000 gives one decimal under the MBps label, so 2500 shows "2.5 MBps".
        throughputText = Util.formatString("%.1f MBps", droneState.getLink().getBitrateKbps() / 1000f);
        satsText = gpsInfo.getUsedSatelliteCount() + " sats\n\u0394 " + Util.formatDistance(gpsInfo.getAccuracy());

        updateUnits();

        // This order matters: loadFlightData sets stickThrottle, and updateBatteryStatus sets
        // batteryLow; updateNotificationText reads both, so they must run first.
        loadFlightData();

        updateBatteryStatus();
        updateTimerText();

        onStatusChanged();
        // also updates vpsAlarm
        updateNotificationText();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // onRefresh sees all fields set in this cycle; errors are reported and the
                    // updater keeps running.
                    onRefresh();
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }
            }
        });
    }

    abstract void onRefresh();

    /**
     * Builds the notification by appending messages in a fixed order: the transient message, the
     * link-dependent messages, then the emergency state.
     */
    void updateNotificationText() {
        String text = (transientMessage == null) ? "" : (transientMessage + "\n");
        boolean vpsIssue = false;

        // The DISCONNECTED, CONNECTING and NO_TELLO_WIFI states replace the whole text, including
        // any transient message.
        switch (droneState.getLink().getState()) {
            case CONNECTED:
                if (droneState.isFlying()) {
                    if (droneState.isHandLanding()) {
                        text += Util.getStringRes(R.string.noti_landing);
                    }

                    // Checked in order: a stale position comes first. Next, VPS neither active nor
                    // hovering means initialising while home is at the origin, and otherwise
                    // counts as a VPS issue.
                    if (!droneState.isPositionFresh()) {
                        text += Util.getStringRes(R.string.noti_vps_not_receiving);
                    } else if (!droneState.isVpsActive() && !droneState.isHovering()) {
                        if (PositionTracker.home.isOrigin()) {
                            text += Util.getStringRes(R.string.noti_vps_init);
                        } else {
                            text += Util.getStringRes(R.string.noti_vps_inactive);
                            vpsIssue = true;
                        }
                    } else {
                        // When VPS is tracking or holding, its fix is marked trusted.
                        droneState.setVpsTrusted(true);
                    }

                    // The beep starts once when an issue appears and stops once when it clears.
                    // This block is skipped when the drone is not flying or not connected, so
                    // vpsAlarm keeps its last value then.
                    if (vpsIssue) {
                        if (!vpsAlarm) {
                            vpsAlarm = true;
                            Util.startBeep(true);
                        }
                    } else {
                        if (vpsAlarm) {
                            vpsAlarm = false;
                            Util.startBeep(false);
                        }
                    }

                    // When a mission is present, its status text is shown in place of the
                    // hand-landing note.
                    if (inputHandler.hasMission()) {
                        text += inputHandler.getMission().getStatusText() + "\n";
                    } else if (droneState.getTimerRemaining(DroneState.Event.TIMER_HANDLAND) != -1) {
                        text += Util.formatResource(R.string.noti_handland);
                    }

                    if (droneState.isWifiInterference()) {
                        text += Util.getStringRes(R.string.noti_wifi_interference);
                    }
                    if (droneState.isLowLight()) {
                        text += Util.getStringRes(R.string.noti_lowlight);
                    }
                } else {
                    if (droneState.getTimerRemaining(DroneState.Event.TIMER_HANDSTART) != -1) {
                        text += Util.formatResource(R.string.noti_throw_takeoff, 1);
                    }
                }
                if (droneState.getTimerRemaining(DroneState.Event.TIMER_SELFIE) != -1) {
                    text += Util.formatResource(R.string.noti_selftimer, 1);
                }

                if (batteryLow) {
                    text += Util.getStringRes(R.string.noti_battery);
                }

                // Wifi below 40 adds the weak-signal note: 39 warns and 40 does not.
                if (droneState.getWifiStrength() < 40) {
                    text += Util.getStringRes(R.string.noti_wifi_weak);
                    signalWeak = true;
                } else {
                    signalWeak = false;
                }

                // The warning appears 0.2 m before the configured limit, and only when
                // stickThrottle from the stick data is positive.
                if (droneState.getAltitude() > AppPrefs.getAltLimit() - 0.2f && stickThrottle > 0) {
                    text += Util.getStringRes(R.string.noti_alt_limit);
                }
                break;

            case DISCONNECTED:
            case CONNECTING:
                text = Util.getStringRes(droneState.getLink().isReachable() ? R.string.noti_conn_ping :
                        R.string.noti_conn_noping);
                break;

            case NO_TELLO_WIFI:
                text = Util.getStringRes(R.string.noti_conn_nowifi);
                break;
        }

        // Emergency codes are appended after the link messages. 0 adds nothing, and any code not
        // listed adds a generic text that includes the number.
        switch (droneState.getEmState()) {
            case 0:
                break;

            case 24:
                text += Util.getStringRes(R.string.noti_imu_error);
                break;

            case 21:
                text += Util.getStringRes(R.string.noti_tilted);
                break;

            case 203:
                text += Util.getStringRes(R.string.noti_battery_problem);
                break;

            case 205:
                text += Util.getStringRes(R.string.noti_overheated);
                break;

            case 206:
                text += Util.getStringRes(R.string.noti_brandnew);
                break;

            case 29:
                text += Util.getStringRes(R.string.noti_motor_problem);
                break;

            // Codes 13 and 14 return early with the same trailing-newline trim, so they add
            // nothing, unlike the default case.
            case 13:
            case 14:
                // these codes add no text
                if (text.endsWith("\n")) {
                    notificationText = text.substring(0, text.length() - 1);
                } else {
                    notificationText = text;
                }
                return;

            default:
                text += Util.formatResource(R.string.noti_err_unknown, String.valueOf(droneState.getEmState()));
        }

        // Drops a single trailing newline so the display does not end with a blank line.
        if (text.endsWith("\n")) {
            notificationText = text.substring(0, text.length() - 1);
        } else {
            notificationText = text;
        }
    }

    /**
     * Start data update thread.
     */
    public synchronized void startUpdates() {
        // Stops any running updater first so that at most one thread is started per instance;
        // synchronized so it cannot interleave with stopUpdates.
        stopUpdates();

        updater = new UpdaterThread();
        updater.start();
    }

    /**
     * Stop data update thread.
     */
    public synchronized void stopUpdates() {
        if (updater != null) {
            // The thread exits after its current 300 ms sleep and refresh, so one more refreshUi
            // call can happen after this returns.
            updater.stopRequested = true;
        }
        updater = null;
    }

    /**
     * Updates display data from drone and stick values.
     */
    class UpdaterThread extends Thread {
        /**
         * Only the stopping thread writes it, and only the updater reads it.
         */
        private volatile boolean stopRequested = false;

        UpdaterThread() {
            setName("BaseUpdaterThread");
            // Priority 3 is below Thread.NORM_PRIORITY (5), so the UI thread is favoured.
            setPriority(3);
        }

        @Override
        public void run() {
            // The loop runs while stopRequested is false, and stopUpdates sets it true to end the
            // thread. It is volatile, so this thread sees the stop at its next check.
            while (!stopRequested) {
                try {
                    // Sleeping first means the first refresh comes 300 ms after start.
                    Thread.sleep(300);
                    refreshUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
