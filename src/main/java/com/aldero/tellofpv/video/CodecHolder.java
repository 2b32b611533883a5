/*
 * Feeds H.264 NAL units into an Android MediaCodec decoder that renders to a Surface, while a
 * background thread hands finished frames to that surface and reports output size changes. decode
 * checks each unit against a RecordingStates step, queues slices and end-of-stream directly, holds
 * an SPS until its PPS arrives, then sends both as codec config and keeps them for later restarts.
 * restart ends the drain thread through the paused flag, reconfigures the codec with the saved
 * config and resets the step. Three preferences read once at construction decide whether repeated
 * config is filtered, whether the SPS, PPS and keyframe order is enforced, and whether the codec
 * object is reused on restart.
 */
package com.aldero.tellofpv.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.ErrorLogger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CodecHolder {
    private byte[] csd0, csd1;
    private Surface surface;
    private OutputSizeListener listener;
    private boolean filterRedundantConfig;
    private boolean enforceVclSeq;
    private boolean reuseOnReset;

    public interface OutputSizeListener {
        void onResolutionChanged(int width, int height);
    }

    /**
     * Starting size, replaced once the decoder reports its output format.
     */
    int videoWidth = 1280, videoHeight = 720;

    /**
     * Volatile because the drain thread polls it while decode, restart and release set it from
     * other threads; it stays true until the codec has started.
     */
    private volatile boolean paused = true;


    private RecordingStates.StreamStep  state = RecordingStates.StreamStep.AWAITING_FIRST_KEYFRAME;

    private byte[] sps;
    /**
     * Starts empty rather than null, so the first non-empty SPS always compares as changed.
     */
    private byte[] lastSps = new byte[0];
    private byte[] pps = new byte[0];

    private MediaCodec codec = null;
    private Thread drainThread;

    /**
     * If creating or starting the codec fails, the error is reported and paused stays true, so
     * decode then ignores all input.
     */
    public CodecHolder(Surface surface, OutputSizeListener listener, byte[] csd0, byte[] csd1) {
        this.surface = surface;
        this.listener = listener;
        this.filterRedundantConfig = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_CODEC_FILTER_REDUNDANT_CONFIG);
        this.enforceVclSeq = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_CODEC_ENFORCE_VCL_SEQ);
        this.reuseOnReset = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_CODEC_REUSE_ON_RESET);
        this.csd1 = csd1;
        this.csd0 = csd0;

        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(buildFormat(), this.surface, null, 0);
            codec.start();
            paused = false;
            startDrainThread();
        } catch (Exception e) {
            Log.d("CodecHolder", "CodecHolder: exc " + e.getMessage());
            ErrorLogger.reportError(e);
        }
    }

    /**
     * Integer.MIN_VALUE as flags skips the dequeue, so nothing is sent. Keyframes and config wait
     * without limit for an input buffer; other data waits up to 15 ms and is dropped if none frees
     * up. The length passed is data.position() after the put, which equals the bytes copied when
     * data starts at 0, e.g. 1200 for a 1200-byte unit. Any codec exception restarts the codec.
     */
    private void queueInput(ByteBuffer data, int flags) throws IOException {
        int inputBufferIndex;
        try {
            if (flags == Integer.MIN_VALUE) {
                inputBufferIndex = -1;
            } else {
                switch (flags) {
                    case MediaCodec.BUFFER_FLAG_KEY_FRAME:
                    case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                        inputBufferIndex = codec.dequeueInputBuffer(-1);
                        break;
                    default:
                        inputBufferIndex = codec.dequeueInputBuffer(15000);
                        break;
                }
            }
            if (inputBufferIndex >= 0) {
                codec.getInputBuffer(inputBufferIndex).put(data);
                codec.queueInputBuffer(inputBufferIndex, 0, data.position(), 0, flags);
            } else {
                Log.d("CodecHolder", "sendNaluToDecoder: unable to dequeueInputBuffer " + flags);
            }

        } catch (Exception e) {
            e.printStackTrace();
            restart();
        }
    }

    /**
     * Runs on the drain thread, so the listener is called on that thread too.
     */
    private void onOutputFormatChanged() {
        videoWidth = codec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = codec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
        if (listener != null) listener.onResolutionChanged(videoWidth, videoHeight);
    }

    /**
     * Always declares 1280x720 at 30 fps; the decoded size arrives later through
     * onOutputFormatChanged.
     */
    private MediaFormat buildFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
        return format;
    }

    /**
     * Renders every ready output buffer, waiting up to 50 ms for each, until none is ready, then
     * handles a format change if that was the dequeue result. It returns false on end of stream or
     * on an exception, which ends the drain loop, and true otherwise.
     */
    private boolean drainOutput() {
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int outputBufferIndex;
            while ((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50000L)) >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, true);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    return false;
                }
            }

            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    onOutputFormatChanged();
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                default:
                    break;
            }

            return true;
        } catch (Exception e) {
            Log.d("CodecHolder", "drain: " + e);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            return false;
        }
    }

    /**
     * Starts a thread only if none is alive. The thread clears the field itself when it exits, so
     * a later restart can start a new one; its priority comes from a preference.
     */
    private void startDrainThread() {
        if (drainThread == null || !drainThread.isAlive()) {
            drainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!paused) {
                        if (!drainOutput()) break;
                    }
                    drainThread = null;
                }
            });
            drainThread.setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_VIDEO_DRAINER));
            drainThread.start();
        }
    }

    /**
     * Does nothing while already paused. Setting paused first makes the drain loop exit, and the
     * codec is stopped once the drain thread has ended, so the new one starts afresh.
     */
    public void restart() throws IOException {
        if (paused) return;
        paused = true;
        Thread drain = drainThread;
        // The join is skipped when restart runs on the drain thread, which would otherwise wait on
        // itself forever.
        if (drain != null && drain != Thread.currentThread()) {
            try {
                drain.join();
            } catch (InterruptedException ignored) {
            }
        }
        codec.stop();
        // reset keeps the same codec object; otherwise a fresh decoder is created. Both paths must
        // be configured and started again below.
        if (reuseOnReset) {
            codec.reset();
        } else {
            codec.release();
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        codec.configure(buildFormat(), surface, null, 0);
        codec.start();
        state = state.reset();
        paused = false;
        startDrainThread();
    }

    /**
     * Types follow H.264 numbering: 1 for a non-IDR slice, 5 for an IDR slice, 7 for an SPS and 8
     * for a PPS. Every non-SPS unit clears a held SPS, so a PPS pairs only with the SPS directly
     * before it.
     */
    public void decode(int type, ByteBuffer nalu) throws IOException {
        if (paused) return;
            if (state.accepts(type)) {
                switch (type) {
                    case RecordingStates.END_OF_STREAM:
                        sps = null;
                        queueInput(nalu, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    case 5:
                        sps = null;
                        queueInput(nalu, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        break;
                    case 1:
                        sps = null;
                        queueInput(nalu, 0);
                        break;
                    case 7:
                        // Copying the SPS consumes nalu's remaining bytes; nothing is queued until
                        // the matching PPS comes.
                        sps = new byte[nalu.remaining()];
                        nalu.get(sps);
                        if (enforceVclSeq)
                            state = RecordingStates.StreamStep.AWAITING_PPS;
                        break;
                    case 8:
                        if (sps != null) {
                            // A change is detected by content, so a new SPS of the same length
                            // counts as changed too.
                            boolean spsChanged = !Arrays.equals(lastSps, sps);
                            lastSps = sps;
                            if (!spsChanged && filterRedundantConfig) {
                            // redundant SPS/PPS is not sent to the codec
                            } else {
                                pps = new byte[nalu.remaining()];

                                // The PPS is copied, then nalu is rewound so the same bytes are
                                // queued as the second config buffer, after the SPS.
                                nalu.get(pps);
                                ((Buffer) nalu).rewind();
                                queueInput(ByteBuffer.wrap(lastSps), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                queueInput(nalu, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                ((Buffer) nalu).rewind();

                                // Kept so that buildFormat after a restart uses the latest
                                // parameters.
                                csd0 = lastSps;
                                csd1 = pps;
                                if (enforceVclSeq) {
                                    state = RecordingStates.StreamStep.AWAITING_KEYFRAME;
                                }
                            }
                        } else {
                            Log.d("CodecHolder", "decode: PPS without preceeding SPS");
                        }
                        // Cleared after every PPS, whether it was sent, filtered or unmatched.
                        sps = null;
                        break;
                    default:
                        Log.d("CodecHolder", "decode: Unknonw NALU " + type);
                        break;
                }
            }
            // The step advances for every unit, even one the current step rejected.
            state = state.advance(type);
    }

    /**
     * Setting paused first ends the drain loop and makes restart return at once, so a failure
     * inside queueInput here cannot restart the codec. Then an empty end-of-stream buffer is
     * queued and output is drained once more before release; any exception, including one from a
     * codec that was never created, is reported and ignored.
     */
    public void release() {
        paused = true;
        try {
            queueInput(RecordingStates.EMPTY_BUFFER, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            Thread.yield();
            drainOutput();
            codec.release();
        } catch (Exception t) {
            ErrorLogger.reportError(t);
        }

    }
}
