/*
 * Watches the drone's recording and camera-mode events. In camera mode, it keeps the latest SPS
 * and PPS from the video frames and, while recording is on, opens an Mp4Muxer once both are known.
 * Later frames go to that muxer. Turning recording or camera mode off stops and drops the muxer,
 * so the next recording starts a new file.
 */
package com.aldero.tellofpv.video;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.FrameListener;
import com.aldero.tellofpv.util.ErrorLogger;

import java.nio.ByteBuffer;

public class VideoRecorder implements ActionController.StateListener, FrameListener {

    // SPS and PPS stored
    private byte[] spsBytes = null;
    private byte[] ppsBytes = null;

    private Mp4Muxer muxer;

    private boolean cameraMode = false;
    private boolean recording;

    @Override
    public void onStatusUpdate(ActionController controller) {

    }

    @Override
    public void onPositionUpdate(ActionController controller) {

    }

    @Override
    public void onAttitudeUpdate(ActionController controller) {

    }

    @Override
    public void onModeChanged(ActionController controller, DroneState.Event event) {
        // Any recording change stops the current muxer; when recording turns on, a new one is
        // created on a later frame.
        if (event == DroneState.Event.RECORDING) {
            recording = controller.isRecording();
            if (muxer != null) {
                muxer.stopRecording(true);
            }
        } else if (event == DroneState.Event.CAM_MODE) {
            cameraMode = controller.isCamMode();
            // Entering camera mode leaves the muxer and the stored parameters as they are.
            if (cameraMode) {
                return;
            } else {
                recording = false;
                // Leaving camera mode clears SPS and PPS, so a fresh pair must arrive before
                // another recording can start.
                ppsBytes = null;
                spsBytes = null;
                if (muxer != null) {
                    muxer.stopRecording(true);
                }
            }

        } else {
            return;
        }
        muxer = null;
    }

    @Override
    public void onEnd() {

    }

    // SPS and PPS bytes are extracted from stream to create AVC format which is passed into mp4
    // muxer constructor
    @Override
    public void onFrame(int type, ByteBuffer data) {
        if (cameraMode) {
            switch (type) {
                case 8: // PPS
                    // Only an 8-byte PPS and a 14-byte SPS are kept; rewinding leaves the buffer
                    // readable for the muxer.
                    if (data.remaining() == 8) {
                        ppsBytes = new byte[data.remaining()];
                        data.get(ppsBytes);
                        data.rewind();
                    } else {
                        ErrorLogger.logError("VideoRecorder", "Not matching PPS");

                    }
                    break;
                case 7: // SPS
                    if (data.remaining() == 14) {
                        spsBytes = new byte[data.remaining()];
                        data.get(spsBytes);
                        data.rewind();
                    } else {
                        ErrorLogger.logError("VideoRecorder", "Not matching SPS");

                        // A mismatched SPS also clears the PPS, so no muxer is created until both
                        // arrive again.
                        ppsBytes = null;
                    }
            }

            if (recording && ppsBytes != null && spsBytes != null) {
                // Create new muxer when SPS/PPS are ready and recording is set
                if (muxer == null) {
                    boolean saveH264 = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_H264);
                    boolean createAudio = TelloApp.getInstance().isRecordAudioGranted() && AppPrefs.getRecordAudio();
                    // The frame that completes setup only creates the muxer and is not written;
                    // the arguments go PPS first, then SPS, matching the constructor.
                    muxer = new Mp4Muxer(ppsBytes, spsBytes, saveH264, createAudio);
                } else {
                    muxer.onFrame(type, data);
                    // The buffer is rewound again so it can be read after the muxer has consumed
                    // it.
                    data.rewind();
                }
            }
        }
    }
}
