/*
 * Takes a 360-degree panorama as a series of still photos, turning the drone between shots.
 * runStep drives a small state machine: TAKE_PHOTO requests a picture and parks in WAIT_FOR_PHOTO.
 * The drone's tick callbacks in photoListener then either retry the shot or set the next target
 * heading and switch to ROTATE. ROTATE holds until the heading is reached and loops back to
 * TAKE_PHOTO, and FINISHED ends the run. initStep records the start heading and registers the
 * callback, and deactivate unregisters it, so the callback is live only between those two calls.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;

/**
 * Panorama 360 using photos.
 */
public class Pano360Autopilot extends BaseAutopilot {
    private int photoCount = 7;
    private double stepAngle;
    private double startYaw;
    private double targetYaw = 0;
    private enum PanoState {
        WAIT_FOR_PHOTO,
        ROTATE,
        TAKE_PHOTO,
        FINISHED
    }
    /**
     * The run starts by shooting at the start heading, so photoIndex 1 counts that first photo.
     */
    private PanoState state = PanoState.TAKE_PHOTO;
    private int photoIndex = 1;
    private boolean finished = false;
    private int retryCount = 0;

    {
        // This instance initializer runs after the field initializers, so the stored preference
        // replaces the default of 7; with 7 photos, stepAngle is 360 / 7, about 51.43 degrees.
        photoCount = AppPrefs.getPhotosPano360();
        stepAngle = 360.0f / photoCount;
    }

    @Override
    public boolean deactivate(int message) {
        // Reverses what initStep set up, so photo events and the photo name do not leak into later
        // flights.
        TelloApp.getInstance().getDrone().removeTickCallback(photoListener);
        TelloApp.getInstance().getDrone().setPhotoName(null);
        return super.deactivate(message);
    }

    @Override
    public StatusItem[] getStatusFields() {
        return null;
    }

    @Override
    public void applyStatus(StickControl stickControl) {
        // Any stick input from the pilot aborts the panorama.
        if ( stickControl.hasYaw() || stickControl.hasPitch() || stickControl.hasThrottle() || stickControl.hasRoll()) {
            deactivate(R.string.ap_user_input);
        }

        getStatus().setToggled(stickControl.isEnabled());
    }

    @Override
    protected boolean isConfiguring() {
        return false;
    }

    @Override
    void onFinished() {
        // The finished flag picks the message: only onPhotoReceived sets it to true, after the last
        // photo.
        deactivate(finished ? R.string.ap_deact_success_pano : R.string.ap_deact_failedphoto);
    }

    @Override
    public String getRunningLabel() {
        return Util.formatResource(R.string.ap_pano_360, photoIndex, photoCount);
    }

    @Override
    public String getName() {
        return photoIndex+"/"+photoCount;
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_pano360;
    }

    @Override
    protected boolean stopStep() {
        // When stopping, turns back to the heading recorded in initStep.
        return applyScaledCorrection(startYaw);
    }

    @Override
    protected boolean runStep() {
        switch (state) {
            case TAKE_PHOTO:
                // take a photo; the state moves on first, as the photo can arrive before
                // takePicture returns
                state = PanoState.WAIT_FOR_PHOTO;
                TelloApp.getInstance().getDrone().takePicture(true);
                break;

            case WAIT_FOR_PHOTO:
                break;

            case ROTATE:
                // Stays in ROTATE until applyScaledCorrection reports the target reached; the yaw
                // is then zeroed so the drone is still when the next photo is taken.
                if (applyScaledCorrection(targetYaw)) {
                    getStatus().setYaw(0);
                    state = PanoState.TAKE_PHOTO;
                }
                break;

            case FINISHED:
                // Returning true ends the run; onFinished then reads the finished flag.
                return true;
        }
        return false;
    }

    @Override
    protected boolean startStep() {
        return true;
    }

    @Override
    protected boolean initStep() {
        startYaw = getHeading();
        TelloApp.getInstance().getDrone().addTickCallback(photoListener);
        TelloApp.getInstance().getDrone().setPhotoName("Pano 360");
        return true;
    }

    private ActionController.TickCallback photoListener = new ActionController.TickCallback() {
        @Override
        public void onPhotoFailed() {
            // Retries while retryCount is 0 to 3, so four retries are made; the fifth consecutive
            // failure ends the run as failed.
            if (retryCount <= 3) {
                retryCount++;
                state = PanoState.TAKE_PHOTO;
            } else  {
                finished = false;
                state = PanoState.FINISHED;
            }
        }

        @Override
        public void onShot() {
            // ignore
        }

        @Override
        public void onProgress(int value) {
        }

        @Override
        public void onPhotoReceived() {
            // A received photo clears the failure count, so each photo gets its own retries.
            retryCount = 0;
            if (photoIndex < photoCount) {
                photoIndex++;
                // Example: startYaw 300, 7 photos, photoIndex 3 gives 300 + 2 × 51.43 = 402.86,
                // which wraps to 42.86 below.
                targetYaw = startYaw + (photoIndex - 1) * stepAngle;
                if (targetYaw > 360) targetYaw -= 360.0;
                state = PanoState.ROTATE;
            } else {
                finished = true;
                state = PanoState.FINISHED;
            }
        }
    };
}
