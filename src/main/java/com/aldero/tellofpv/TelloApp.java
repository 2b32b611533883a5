/*
 * Application singleton that builds and owns the drone controller, input muxer, phone position
 * tracker, flight recorder and video recorder, and wires them together in onCreate. A watchdog
 * thread runs the input handler, the drone link and a periodic save of preferences and controller
 * settings. Activities call resetConnection on resume and startResetThread on pause. If no resume
 * follows within 3 s, shutdown stops the watchdog, link, controllers, tracker and screen recording
 * and closes the flight-log database. Screen recording needs createScreenCaptureIntent first;
 * startRecording and stopRecording then set up and tear down a MediaRecorder fed by a virtual
 * display.
 */
package com.aldero.tellofpv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.controller.OnscreenController;
import com.aldero.tellofpv.phone.PhonePosTracker;
import com.aldero.tellofpv.flightlog.FlightLogDatabase;
import com.aldero.tellofpv.flightlog.FlightRecorder;
import com.aldero.tellofpv.util.BillingManager;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.LicenseManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoRecorder;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Date;

public class TelloApp extends Application {

    /**
     * Assigned in the constructor, so getInstance works as soon as the framework creates the
     * Application, before onCreate runs.
     */
    private static TelloApp instance;

    private ActionController drone;
    private Activity currentActivity = null;
    private PhonePosTracker apiClient;
    private OnscreenController controllerSource;
    private InputMuxer inputHandler;
    private WatchDogThread commandThread;
    /**
     * True while some activity wants the drone link. startResetThread clears it and
     * resetConnection sets it again.
     */
    private boolean linkWanted;
    private VideoRecorder videoStream = null;
    private FlightLogDatabase flightLogger;
    private FlightRecorder flightLog;
    /**
     * The pending shutdown timer. It is non-null only while a timer is waiting, and the thread
     * clears it itself when done.
     */
    private Thread resetThread = null;
    private FirebaseAnalytics analytics;

    //screen recording
    private BillingManager recordingState;
    /**
     * Filled in startRecording and read only for densityDpi when the virtual display is created.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private MediaProjectionManager projectionManager;
    private LicenseManager screenSettings;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private File recordingFile = null;
    private boolean recordAudioGranted;
    private boolean locationGranted;
    private boolean storageGranted = false;


    public FirebaseRemoteConfig remoteConfig;

    public TelloApp() {
        instance = this;
    }

    public static TelloApp getInstance() {
        return instance;
    }

    /**
     * Builds a new watchdog only when there is none or the old one has died; a dead one is quit
     * first. The registered tasks are the input handler, the drone link and an anonymous task that
     * commits preferences and saves all controllers, with a getDelay of 4300.
     */
    private void startCommandThread() {
        if (commandThread == null || !commandThread.isAlive()) {
            if (commandThread != null)
                commandThread.quit();

            commandThread = new WatchDogThread();
            commandThread.start();

            // Reaches this object through getInstance, which the constructor has already set. The
            // input handler and drone must exist before this runs, which is why onCreate starts
            // the watchdog last.
            commandThread.addTask(TelloApp.getInstance().getInputHandler());
            commandThread.addTask(TelloApp.getInstance().getDrone().getLink());
            //misc saves
            commandThread.addTask(new WatchDogThread.WatchDogTask() {
                @Override
                public long getDelay() {
                    return 4300;
                }

                @Override
                public void run() {
                    AppPrefs.commitPrefs();
                    ControllerManager.saveAll();

                }
            });
        }
    }

    public FlightRecorder getFlightLog() {
        return flightLog;
    }

    /**
     * Runs on a background thread with the permission result from the screen-capture intent. Any
     * exception is passed to ErrorLogger and not rethrown; what was set up is let go again, so
     * isRecording() stays false when recording did not start.
     */
    public void startRecording(final int resultCode, final Intent intent) {
        Util.postBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = Util.getVideosDir();
                    // The file goes into Util's videos directory, named with "screen_" plus a
                    // timestamp from AppInfo.timestampFormat.
                    recordingFile = new File(dir, "screen_" + AppInfo.timestampFormat.format(new Date()) + ".mp4");

                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                    mediaRecorder = new MediaRecorder();
                    // MediaRecorder needs its sources set before setOutputFormat and its encoders
                    // after it, so the audio check appears twice, once on each side.
                    if (isRecordAudioGranted())
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                    if (isRecordAudioGranted()) {
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        // 44.1 kHz, the rate every phone's microphone takes
                        mediaRecorder.setAudioSamplingRate(44100);
                        mediaRecorder.setAudioEncodingBitRate(64000);

                    }
                    // The preference holds megabits per second, so 8 becomes 8,000,000 bits per
                    // second for the encoder.
                    int bitrateMbps = AppPrefs.getRecordScreen();

                    mediaRecorder.setVideoEncodingBitRate(bitrateMbps * 1000 * 1000);
                    mediaRecorder.setVideoFrameRate(30);
                    // 720*16/9 is 1280 in integer arithmetic, which matches the 1280x720 virtual
                    // display created below.
                    mediaRecorder.setVideoSize(720 * 16 / 9, 720);
                    mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
                    mediaRecorder.prepare();

                    // resultCode and intent come from the activity result of the screen-capture
                    // intent. projectionManager is assigned only in createScreenCaptureIntent, so
                    // that method must run first.
                    mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
                    int density = displayMetrics.densityDpi;
                    int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

                    // The virtual display renders the screen into the recorder's input surface.
                    // That surface is available only after prepare(), which is why prepare runs
                    // before this line.
                    virtualDisplay = mediaProjection.createVirtualDisplay("TelloFpv", 1280, 720, density, flags, mediaRecorder.getSurface(), null, null);
                    mediaRecorder.start();
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                    // Releases whatever was built before the failure. Nulling mediaRecorder is
                    // what makes isRecording return false.
                    if (mediaRecorder != null) mediaRecorder.release();
                    if (virtualDisplay != null) virtualDisplay.release();
                    if (mediaProjection != null) mediaProjection.stop();
                    mediaRecorder = null;
                    mediaProjection = null;
                    virtualDisplay = null;
                }
            }
        });


    }


    public void setCurrentActivity(Activity a) {
        currentActivity = a;
    }

    public void setControllerSource(OnscreenController controller) {
        controllerSource = controller;
    }

    public void setRecordingState(BillingManager manager) {
        this.recordingState = manager;
    }

    public void setScreenSettings(LicenseManager manager) {
        this.screenSettings = manager;
    }

    public void setLocationGranted(boolean locationGranted) {
        this.locationGranted = locationGranted;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Util.applyUserLocale(base));
    }

    public void setRecordAudioGranted(boolean recordAudioGranted) {
        this.recordAudioGranted = recordAudioGranted;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public void setStorageGranted(boolean storageGranted) {
        this.storageGranted = storageGranted;
    }

    /**
     * Created on first use with the application context. shutdown closes it when it exists.
     */
    public FlightLogDatabase getFlightLogger() {
        if (flightLogger == null)
            flightLogger = new FlightLogDatabase(this.getApplicationContext());

        return flightLogger;
    }

    /**
     * The linkWanted flag marks the link as wanted. Setting it cancels a pending reset-thread
     * shutdown. The link, phone tracker and watchdog restart only on the first call after
     * startResetThread(). requestKeyFrame() runs on every call.
     */
    public void resetConnection() {
        // Only the first call after startResetThread restarts things. Later calls, made while the
        // link is already wanted, skip the restart.
        if (!linkWanted) {
            linkWanted = true;
            // Interrupting ends the timer's sleep early. The timer then sees linkWanted true and
            // does not shut down.
            if (resetThread != null)
                resetThread.interrupt();

            getDrone().getLink().resume();
            apiClient.start();
            startCommandThread();
        }
        // Asks the link for a key frame on every call, including when the link was already wanted,
        // so a view attached on resume can begin decoding.
        getDrone().getLink().requestKeyFrame();
    }

    public PhonePosTracker getApiClient() {
        return apiClient;
    }

    /**
     * Grace period when an activity pauses: after 3 s, shutdown() runs unless resetConnection()
     * has set linkWanted again. Only one timer exists at a time. An interrupt ends the sleep early,
     * and the linkWanted check still decides the outcome.
     */
    public void startResetThread() {
        linkWanted = false;
        if (resetThread == null) {
            resetThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                    // linkWanted is read again after the sleep, so a resume during the 3 s wait,
                    // or an interrupt, prevents the shutdown.
                    if (!linkWanted) {
                        shutdown();
                    }
                    // Cleared whether or not shutdown ran, so the next pause can start a fresh
                    // timer.
                    resetThread = null;
                }
            });
            resetThread.start();
        }
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }


    public ActionController getDrone() {
        return drone;
    }

    public InputMuxer getInputHandler() {
        return inputHandler;
    }

    public OnscreenController getControllerSource() {
        return controllerSource;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Stops the watchdog first and then tears down the flight, link, controllers, phone tracker,
     * screen recording and flight-log database. Any exception is printed and ends the remaining
     * steps.
     */
    public void shutdown() {
        try {
            commandThread.quit();
            commandThread = null;
            // The flight is only closed in the log, with the value 2, when the drone is still
            // flying with a live link.
            if (getDrone().isFlying() && getDrone().isLinkReady())
                getFlightLog().finishFlight(getDrone(), 2);

            getDrone().setRecording(false);
            getDrone().getLink().stop();
            getInputHandler().disconnectControllers();
            apiClient.stop();
            stopRecording();
            if (flightLogger != null)
                flightLogger.close();
        } catch (Exception e) {
            e.printStackTrace();


        }
    }


    /**
     * Fetches the projection manager on first call. startRecording depends on this field being
     * set.
     */
    public Intent createScreenCaptureIntent() {
        if (projectionManager == null)
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        return projectionManager.createScreenCaptureIntent();
    }


    /**
     * Returns false when no recording is active. Otherwise it shows the save message at once and
     * stops the recorder on a background thread. isRecording stays true until that thread nulls
     * mediaRecorder.
     */
    public boolean stopRecording() {
        if (mediaRecorder != null) {
            Util.showMessage("Screen recording saved to " + recordingFile.getAbsolutePath());
            Util.postBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        virtualDisplay.release();
                        mediaProjection.stop();
                        // Asking the media scanner to index the file makes the recording visible
                        // to gallery apps. The current activity is used as the context.
                        MediaScannerConnection.scanFile(TelloApp.getInstance().getCurrentActivity(),
                                new String[]{recordingFile.getAbsolutePath()}, null, null);
                    } catch (Exception e) {
                        ErrorLogger.reportError(e);
                    }
                    // The fields are nulled even when stopping threw, so a failed stop still ends
                    // the recording state.
                    mediaRecorder = null;
                    mediaProjection = null;
                    virtualDisplay = null;
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: the drone must exist before the flight recorder and video recorder
        // subscribe to it, and before the input handler gets it.
        apiClient = new PhonePosTracker(this);
        inputHandler = new InputMuxer();


        drone = new ActionController();

        flightLog = new FlightRecorder();
        drone.addStateListener(flightLog);
        inputHandler.setDrone(drone);
        videoStream = new VideoRecorder();
        // The video recorder listens to state changes and also receives frames.
        drone.addStateListener(videoStream);
        drone.addFrameListener(videoStream);
        analytics = FirebaseAnalytics.getInstance(this);
        Fabric.with(this, new Crashlytics());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        Util.initialize(this);
        Log.w("TelloApp", "onCreate: ");
        ControllerManager.reset();
        // Keeps currentActivity and Util's activity context pointing at the most recently resumed
        // activity. Neither is cleared on pause or destroy.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setCurrentActivity(activity);
                Util.setActivityContext(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Runs last because the watchdog tasks read the input handler and the drone link created
        // above.
        startCommandThread();
    }


    public boolean isLocationGranted() {
        return locationGranted;
    }

    public boolean isRecordAudioGranted() {
        return recordAudioGranted;
    }

    /**
     * Recording state is derived from mediaRecorder being non-null, rather than kept as a separate
     * flag.
     */
    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public LicenseManager getScreenSettings() {
        return screenSettings;
    }

    public BillingManager getRecordingState() {
        return recordingState;
    }

    public boolean isStorageGranted() {
        return storageGranted;
    }
}
