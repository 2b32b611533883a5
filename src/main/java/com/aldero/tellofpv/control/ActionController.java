/*
 * Turns user actions into drone commands and fans drone state changes out to registered listeners.
 * It extends DroneState, whose hooks (onStateChanged, onVpsTick, onQuaternionChanged,
 * onRecordRequest) are overridden here to notify StateListeners, while photo-transfer events are
 * pushed in through the notify methods and passed on to TickCallbacks. handleAction is the main
 * entry point: each TelloAction case either calls the DroneController link directly or goes
 * through local methods such as setVideoMode and setRecording, which keep the drone, the base
 * state and AppPrefs in step. Continuous shooting is a self-rescheduling loop built from a
 * TickCallback, scheduleCapture and continuousDeadline; setVideoMode, onRecordRequest and
 * setContinuousShooting(false) can each end it.
 */
package com.aldero.tellofpv.control;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.connection.DroneController;
import com.aldero.tellofpv.util.Util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ActionController extends DroneState {

    /**
     * Indexed by the exposure level: 19 entries for levels 0 to 18, so INC_EXPOSURE stops at 18
     * and index 9 is the automatic setting between the negative and positive steps.
     */
    public final static String[] exposureValues = new String[]{"-3.0", "-2.7", "-2.3", "-2.0", "-1.7", "-1.3", "-1.0",
            "-0.7", "-0.3", "auto", "0.3", "0.7", "1.0", "1.3", "1.7", "2.0", "2.3", "2.7", "3.0"};

    /**
     * Indexed by the bitrate level kept in AppPrefs; six entries for levels 0 to 5, which are the
     * bounds INC_BITRATE and DEC_BITRATE keep.
     */
    public final static String[] bitrateLabels = new String[]{"auto", "1 MBps", "1,5 MBps", "2 MBps", "3 MBps", "4 MBps"};

    private DroneController link;
    /**
     * Copy-on-write sets let the notify loops iterate over a snapshot, so a listener may add or
     * remove itself while being notified without a ConcurrentModificationException; the same holds
     * for tickCallbacks, where the continuous-shooting callback removes itself from inside
     * onPhotoFailed.
     */
    private Set<StateListener> listeners = new CopyOnWriteArraySet<>();
    private Set<TickCallback> tickCallbacks = new CopyOnWriteArraySet<>();
    /**
     * True for 2000 ms after a land or hand-land command; read by isBusy.
     */
    private boolean landingCooldown = false;
    /**
     * Epoch milliseconds before which continuous shooting must not take the next picture; set by
     * onShot, and reset to 0 when continuous mode is turned off.
     */
    private long continuousDeadline = 0;
    /**
     * Non-null while continuous shooting is active; isContinuousActive and the capture runnables
     * test it to decide whether the loop should keep going.
     */
    private ActionController.TickCallback continuousCallback;

    public ActionController() {
        Log.i("Tello", "Tello: constructor");
        link = new DroneController();
    }

    public void notifyShot() {
        for (TickCallback tc : tickCallbacks)
            tc.onShot();
    }

    public void notifyProgress(int level) {
        for (TickCallback tc : tickCallbacks)
            tc.onProgress(level);
    }

    public void addTickCallback(TickCallback callback) {
        tickCallbacks.add(callback);
    }

    /**
     * Dispatches one user action; values with no case here, such as the stick-control ones, pass
     * through with no effect.
     */
    public void handleAction(TelloAction action) {
        switch (action) {
            case TAKEOFF_LAND:
                // One button both lands and takes off: while flying it cancels a hand landing in
                // progress or starts a normal landing plus the cooldown; on the ground it takes
                // off unless a takeoff is already under way, so repeated presses do not resend it.
                if (isFlying()) {
                    if (isHandLanding())
                        link.cancelLanding();
                    else {
                        link.land();
                        startLandingCooldown();
                    }
                } else if (!isTakingOff())
                    link.takeoff();
                break;
            // Same pattern for throw takeoff and palm landing, except that a press during flight
            // always sends the hand-land command rather than cancelling one.
            case THROW_TAKEOFF_HAND_LAND:
                if (isFlying()) {
                    link.handLand();
                    startLandingCooldown();
                } else if (!isTakingOff())
                    link.throwTakeoff();
                break;
            case TOGGLE_CAM_MODE:
                setVideoMode(!isCamMode());
                break;
            case CAM_MODE_PHOTO:
                setVideoMode(false);
                break;
            case CAM_MODE_VIDEO:
                setVideoMode(true);
                break;
            // Continuous shots are photos, so photo mode is forced first; setVideoMode(true) would
            // also end the loop. Stopping also cancels a photo download still in progress.
            case TOGGLE_CAM_CONTINUOUS:
                if (continuousCallback == null) {
                    setVideoMode(false);
                    setContinuousShooting(true);
                } else if (continuousCallback != null) {
                    setContinuousShooting(false);
                    cancelPhotoDownload();
                }
                break;
            case SHUTTER:
                // Reads the saved camera mode, which setVideoMode keeps equal to isCamMode. In
                // video mode the button toggles recording and asks for a key frame when recording
                // starts; in photo mode it takes a picture with sound.
                if (AppPrefs.getCamMode()) {
                    Util.stopTone();
                    if (isRecording())
                        setRecording(false);
                    else {
                        setRecording(true);
                        link.requestKeyFrame();
                    }
                } else
                    takePicture(true);
                break;
            case INC_EXPOSURE:
                // The level moves one step within 0 to 18; at a bound the level is unchanged but
                // the current value is still shown, e.g. at 18 the message shows 3.0.
                if (getExposureLevel() < 18)
                    setExposure(getExposureLevel() + 1);
                Util.showMessage(Util.formatResource(R.string.controller_exposure, exposureValues[getExposureLevel()]));
                break;
            case DEC_EXPOSURE:
                if (getExposureLevel() > 0)
                    setExposure(getExposureLevel() - 1);
                Util.showMessage(Util.formatResource(R.string.controller_exposure, exposureValues[getExposureLevel()]));
                break;
            case INC_BITRATE:
                // Reads the stored level, steps it within 0 to 5, saves it and sends it; the label
                // shown is for the final level, e.g. a stored 5 stays 5 and shows 4 MBps.
                int inc = AppPrefs.getBitrate();
                if (inc < 5) {
                    inc++;
                    AppPrefs.setBitrate(inc);
                    setBitrateLevel(inc);
                }
                Util.showMessage(Util.formatResource(R.string.controller_bitrate, bitrateLabels[inc]));
                break;
            case DEC_BITRATE:
                // inc is the variable declared in the INC_BITRATE case; switch cases share one
                // scope, so it is only reassigned here.
                inc = AppPrefs.getBitrate();
                if (inc > 0) {
                    inc--;
                    AppPrefs.setBitrate(inc);
                    setBitrateLevel(inc);
                }
                Util.showMessage(Util.formatResource(R.string.controller_bitrate, bitrateLabels[inc]));
                break;
            case SELF_TIMER:
                // After the self-timer delay from preferences, the countdown runs the runnable,
                // which takes a picture with sound; takePicture still skips it if a photo transfer
                // is busy.
                this.startCountdown(DroneState.Event.TIMER_SELFIE, AppPrefs.getSelfTimerDelay(), new Runnable() {
                    @Override
                    public void run() {
                        takePicture(true);
                    }
                });
                break;
            case SET_NEW_HOME:
                resetHome();
                Util.toastResource(R.string.rth_home_pos_set);
                break;
            case FLIP_FWD:
                // Each flip action maps to one FlipDirection whose code the link sends.
                link.flip(TelloCommand.FlipDirection.FWD);
                break;
            case FLIP_BACK:
                link.flip(TelloCommand.FlipDirection.BACK);
                break;
            case FLIP_L:
                link.flip(TelloCommand.FlipDirection.LEFT);
                break;
            case FLIP_R:
                link.flip(TelloCommand.FlipDirection.RIGHT);
                break;
            case FLIP_FL:
                link.flip(TelloCommand.FlipDirection.FWD_L);
                break;
            case FLIP_FR:
                link.flip(TelloCommand.FlipDirection.FWD_R);
                break;
            case FLIP_BL:
                link.flip(TelloCommand.FlipDirection.BACK_L);
                break;
            case FLIP_BR:
                link.flip(TelloCommand.FlipDirection.BACK_R);
                break;
        }
    }

    /**
     * Forwards each base-state event to every StateListener as onModeChanged.
     */
    @Override
    protected void onStateChanged(Event event) {
        for (StateListener sl : listeners)
            sl.onModeChanged(this, event);
    }

    public void setPhotoName(String raw) {
        link.setPhotoName(raw);
    }

    /**
     * A picture is requested only when isProgressActive() returns false; the shutter sound plays only
     * when a request was sent.
     */
    public void takePicture(boolean sound) {
        if (!isProgressActive()) {
            link.takePicture();
            if (sound)
                Util.playCameraShutter();
        }
    }

    /**
     * Returns true only when the listener was not yet registered and was added, so a duplicate
     * call returns false and leaves a single registration.
     */
    public boolean addStateListener(final StateListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    /**
     * Position ticks from the base state become onPositionUpdate calls on every listener.
     */
    @Override
    protected void onVpsTick() {
        for (StateListener sl : listeners)
            sl.onPositionUpdate(this);
    }

    @Override
    protected void onQuaternionChanged() {
        for (StateListener sl : listeners)
            sl.onAttitudeUpdate(this);
    }

    public boolean addFrameListener(final FrameListener listener) {
        return link.addFrameListener(listener);
    }

    public boolean removeFrameListener(final FrameListener listener) {
        return link.removeFrameListener(listener);
    }

    public void notifyPhotoReceived() {
        for (final TickCallback tc : tickCallbacks)
            tc.onPhotoReceived();
    }

    public void notifyPhotoFailed() {
        for (final TickCallback tc : tickCallbacks)
            tc.onPhotoFailed();
    }

    public boolean removeStateListener(final StateListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Does nothing when the requested mode is already active. Entering video ends continuous
     * shooting and restores the saved bitrate, because continuous mode had lowered it to level 1;
     * leaving video stops any recording before the drone switches to photo mode. Either change
     * ends with a key-frame request.
     */
    public void setVideoMode(final boolean mode) {
        if (mode != isCamMode()) {
            if (mode) {
                link.setVideoMode(true);
                setCamMode(true);
                AppPrefs.setCamMode(true);
                if (continuousCallback != null) {
                    removeTickCallback(continuousCallback);
                    continuousCallback = null;
                    setBitrateLevel(AppPrefs.getBitrate());
                }
            } else {
                setRecording(false);
                AppPrefs.setCamMode(false);
                link.setVideoMode(false);
                setCamMode(false);
            }
            link.requestKeyFrame();
        }
    }

    public void removeTickCallback(final ActionController.TickCallback callback) {
        tickCallbacks.remove(callback);
    }

    public void notifyStatusUpdate() {
        for (final StateListener sl : listeners)
            sl.onStatusUpdate(this);
    }

    public void setExposure(final int level) {

        setExposureLevel(level);
        link.setExposure(level);
    }

    /**
     * Sends the recording command only when the requested state differs from the current one, then
     * always stores the request in the base state, so repeated calls do not resend it.
     */
    @Override
    public void setRecording(boolean rec) {

        if (rec && !isRecording())
            link.setRecording(true);
        else if (isRecording() && !rec)
            link.setRecording(false);

        super.setRecording(rec);
    }

    public DroneController getLink() {
        return link;
    }

    public void setJpgQuality(final boolean enabled) {
        link.setJpgQuality(enabled);
    }

    public void setBitrateLevel(final int level) {
        link.setBitrate(level);
    }

    public void cancelLanding() {
        link.cancelLanding();
    }

    /**
     * Only on the ground-to-air transition, checks activation and, when auto-record is on,
     * switches to video and starts recording through SHUTTER. The super call comes last so
     * isFlying still reports the old value during these checks; SHUTTER reads the saved mode,
     * which setVideoMode sets to video when it switches here.
     */
    @Override
    public void setFlying(boolean flying) {
        if (flying && !isFlying()) {
            link.checkActivation();
            if (AppPrefs.getAutoRecord()) {
                if (!isCamMode())
                    setVideoMode(true);
                if (!isRecording())
                    handleAction(TelloAction.SHUTTER);
            }
        }
        super.setFlying(flying);
    }

    /**
     * Tells every listener about a CONNECTION event; when code is false while continuous shooting
     * is on, the loop state is cleared and a CAM_MODE event follows.
     */
    @Override
    void onRecordRequest(boolean code) {
        for (final StateListener sl : listeners)
            sl.onModeChanged(this, Event.CONNECTION);
        if (!code && continuousCallback != null) {
            continuousCallback = null;
            continuousDeadline = 0;
            onStateChanged(Event.CAM_MODE);
        }
    }

    /**
     * Each callback receives the controller so the listener can read its current state.
     */
    public interface StateListener {
        void onStatusUpdate(final ActionController controller);

        void onAttitudeUpdate(final ActionController controller);

        void onPositionUpdate(final ActionController controller);

        void onModeChanged(final ActionController controller, final Event code);
    }

    /**
     * Photo-transfer events pushed in by the notify methods; the continuous-shooting loop is
     * itself one of these callbacks.
     */
    public interface TickCallback {
        void onPhotoReceived();

        void onProgress(final int level);

        void onPhotoFailed();

        void onShot();
    }

    /**
     * The level is passed to the link as a float.
     */
    public void setMaxAttitude(final int level) {
        link.setAttitude((float) level);
    }

    public void setIFramePeriod(final int level) {
        link.setIFramePeriod(level);
    }

    public void setLowBatteryThreshold(final int level) {
        link.setLowBatteryThreshold(level);
    }

    public void setMaxAltitude(final int value) {
        link.setMaxAltitude(value);
    }

    public void calibrateGravity() {
        link.calibrateGravity();
    }

    /**
     * Turning on needs a ready link and no loop already running; otherwise the call only acts when
     * set is false and a loop exists, notifying the user, removing the callback and restoring the
     * saved bitrate. Turning on lowers the bitrate to level 1 and schedules the first picture
     * after 200 ms, always with sound.
     */
    public void setContinuousShooting(final boolean set) {
        if (!set || continuousCallback != null || !isLinkReady()) {
            if (!set && continuousCallback != null) {
                Util.toastResource(R.string.continuous_off);
                removeTickCallback(continuousCallback);
                continuousCallback = null;
                continuousDeadline = 0;
                setBitrateLevel(AppPrefs.getBitrate());
                onStateChanged(Event.CAM_MODE);
            }
            return;
        }

        Util.toastResource(R.string.continuous_on);

        continuousCallback = new ActionController.TickCallback() {

            private boolean sound = AppPrefs.getContinuousSound(); // freeze sound state

            // After each photo arrives, waits out the rest of the interval; e.g. with getCamCont()
            // at 3, a shot at t=0 sets the deadline to 3000, so a photo received at t=1200
            // schedules the next capture 1800 ms later.
            @Override
            public void onPhotoReceived() {
                if (isLinkReady() && continuousCallback != null)
                    scheduleCapture(continuousDeadline - System.currentTimeMillis(), sound);
            }

            @Override
            public void onProgress(int level) {
            }

            // On failure the loop retries at once while the link is up, which scheduleCapture
            // clamps to 100 ms; with the link down it tears itself down like the off path of
            // setContinuousShooting, minus the toast.
            @Override
            public void onPhotoFailed() {
                if (isLinkReady() && continuousCallback != null)
                    scheduleCapture(0, sound);
                else {
                    removeTickCallback(this);
                    continuousCallback = null;
                    continuousDeadline = 0;
                    setBitrateLevel(AppPrefs.getBitrate());
                    onStateChanged(Event.CAM_MODE);
                }
            }

            // Starts the interval: getCamCont() is taken as seconds and multiplied by 1000.
            @Override
            public void onShot() {
                continuousDeadline = System.currentTimeMillis() + 1000 * AppPrefs.getCamCont();
            }
        };
        addTickCallback(continuousCallback);
        setBitrateLevel(1);
        scheduleCapture(200, true);
        onStateChanged(Event.CAM_MODE);
    }

    /**
     * Delays below 100 ms, including negative ones when the deadline has already passed, run after
     * 100 ms. The runnable checks again that the loop is still on and the deadline has passed, so
     * stopping continuous mode in the meantime drops the pending shot.
     */
    private void scheduleCapture(final long delay, final boolean sound) {
        Util.postBackgroundDelayed(new Runnable() {

            @Override
            public void run() {
                if (continuousCallback != null && continuousDeadline < System.currentTimeMillis())
                    takePicture(sound);
            }
        }, Math.max(delay, 100));
    }

    /**
     * isBusy reports true until the posted runnable clears the flag 2000 ms later; a second
     * landing in that window does not extend it, since the earlier runnable still clears the flag
     * at its own time.
     */
    private void startLandingCooldown() {
        landingCooldown = true;
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                landingCooldown = false;
            }
        }, 2000);
    }

    /**
     * The drone pushes its telemetry into this state as it arrives, so there is nothing to fetch
     * before reading it.
     */
    public void poll() {
    }

    /**
     * False when link is null or the link reports no connection; guards both the start and each
     * step of continuous shooting.
     */
    public boolean isLinkReady() {
        return link != null && link.isConnected();
    }

    public int getProgress() {
        return link.getPhotoProgress();
    }

    public boolean isProgressActive() {
        return link.isPhotoBusy();
    }

    public boolean isContinuousActive() {
        return continuousCallback != null;
    }

    public long getContinuousDeadline() {
        return continuousDeadline;
    }

    public void reset() {
        link.reset();
    }

    public boolean cancelPhotoDownload() {
        return link.cancelPhotoDownload();
    }

    /**
     * True during the landing cooldown or while the TIMER_HANDLAND countdown reports zero or more
     * remaining.
     */
    public boolean isBusy() {
        return landingCooldown || getTimerRemaining(Event.TIMER_HANDLAND) >= 0;
    }
}
