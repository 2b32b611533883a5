/*
 * Records an H.264 stream into a timestamped MP4 in the videos folder, optionally with microphone
 * audio encoded to AAC and a raw copy of the stream beside it. The constructor adds all tracks and
 * starts the muxer at once. A separate thread then reads the microphone, feeds the encoder and
 * drains its output into the muxer. Video arrives through onFrame, where the StreamStep state
 * decides which NAL types are written, and audio timestamps are derived from the video frame count
 * so both tracks share one timeline. stopRecording ends both paths under this object's lock, and
 * only its first call has any effect.
 */
package com.aldero.tellofpv.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.ByteUtils;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Saves received H264 stream into MP4 file.
 */
class Mp4Muxer {

    /**
     * The recorder, the encoder format and the minimum buffer size all use this rate, so they must
     * agree.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;

    // Last seen SPS and PPS.
    private byte[] spsBytes = new byte[0];
    private byte[] ppsBytes = new byte[0];

    // Media muxer and its current state, output file and folder.
    private MediaMuxer muxer = null;
    /**
     * Starts by waiting for a keyframe; onFrame moves it along the StreamStep chain, and only
     * frames the current step accepts reach writeSample.
     */
    private RecordingStates.StreamStep state = RecordingStates.StreamStep.AWAITING_FIRST_KEYFRAME;
    private File outputDir;
    private File mp4File;

    // Audio encoder and track indices
    private MediaCodec audioEncoder;
    private int videoTrack;
    private int audioTrack;

    // Frame counting, timestamp and state.
    private long frameCount = 1;
    /**
     * The audio thread reads this without a lock to end its loop, and checks it under the lock
     * before each audio write; only stopRecording sets it.
     */
    private volatile boolean stopped = false;

    // Raw H264 output file options.
    private File h264File;
    private FileOutputStream h264Stream;
    /**
     * Stays null unless a raw copy was requested; onFrame and stopRecording use that null as the
     * on/off switch.
     */
    private FileChannel h264Channel;

    // Audio/video sync variables
    private long lastSampleNanos = 0;
    /**
     * Microseconds added to the monotonic clock to place audio on the video timeline; zero means
     * not yet computed, and nextAudioTimeUs computes it on the next in-step call.
     */
    private long timeOffset = 0;
    /**
     * Frame count that video must reach before audio timestamps resume after a gap; it starts at
     * zero, so audio may begin at once.
     */
    private long resyncFrame;
    /**
     * Timestamp of the last audio sample written, used to drop samples whose time would not
     * increase.
     */
    private long lastAudioTimeUs;

    // Settings
    private boolean rawH264Enabled = false;

    // MP4 muxer created with SPS/PPS, format details and destination path.
    public Mp4Muxer(byte[] pps, byte[] sps, boolean saveRawH264, boolean addAudio) {
        // Any exception below is reported and not rethrown, so construction returns even if setup
        // stopped partway.
        try {
            outputDir = Util.getVideosDir();
            if (!outputDir.canWrite()) {
                Util.showMessage("No write access to " + outputDir.getAbsolutePath());
            }
            String timestamp = AppInfo.timestampFormat.format(new Date());
            mp4File = new File(outputDir, timestamp + ".mp4");
            // A file with the same timestamp name is replaced.
            if (mp4File.exists()) {
                mp4File.delete();
            }

            // Twice the platform minimum for 44100 Hz mono 16-bit PCM; it is both the encoder's
            // largest input and the size of each microphone read, so one read is sized to fit one
            // input buffer.
            int bufferSize = 2 * AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (addAudio) {
                MediaFormat audioFormat = new MediaFormat();
                audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1000);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                Thread.yield();
            }

            muxer = new MediaMuxer(mp4File.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Add the video track using format
            videoTrack = muxer.addTrack(buildAvcFormat(sps, pps));
            if (addAudio) {
                // Every track must be added before muxer.start(); the muxer takes no new tracks
                // once started. The encoder reports its codec config only with its first output,
                // so the track takes it from here: the AudioSpecificConfig of AAC LC (object type
                // 2), 44100 Hz (frequency index 4), one channel.
                MediaFormat audioTrackFormat = audioEncoder.getOutputFormat();
                audioTrackFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                audioTrack = muxer.addTrack(audioTrackFormat);
                muxer.start();
                // The recording thread starts only after muxer.start, because drainAudio writes
                // samples straight into the muxer.
                startAudioRecording(bufferSize);
            } else {
                muxer.start();
            }

            if (saveRawH264) {
                h264File = new File(outputDir, timestamp + ".h264");
                if (h264File.exists()) {
                    h264File.delete();
                }
                // When this preference is set, each NAL unit in the .h264 file is preceded by its
                // length as produced by ByteUtils.toBytes.
                rawH264Enabled = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_H264_WRITE_LEN);
                h264Stream = new FileOutputStream(h264File);
                // onFrame writes the length prefix through the stream and the NAL bytes through
                // this channel; a channel from a FileOutputStream shares the stream's file
                // position, so the two interleave in order.
                h264Channel = h264Stream.getChannel();
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e);
        }
    }

    /**
     * Create AVC format from SPS/PPS bytes.
     */
    private MediaFormat buildAvcFormat(byte[] sps, byte[] pps) {

        // Width, height and frame rate are fixed values here, not read from the SPS.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1280);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_PRIORITY, 1);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // 1280 × 720 × 2 = 1,843,200 bytes as the largest sample size.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280 * 720 * 2);
        // set PPS and SPS

        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        // With csd-0 set to the SPS, csd-1 takes the PPS, the pairing MediaMuxer expects for an
        // AVC track.
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        return format;
    }

    /**
     * Writes every ready encoder output to the audio track, waiting up to 10 ms per dequeue, and
     * returns only when the encoder reports nothing ready; the audio thread calls it before each
     * microphone read.
     */
    private void drainAudio() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int outIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 10 * 1000);
            switch (outIndex) {
                // Buffer-set and format changes need no action: buffers are fetched by index, and
                // the audio track was already added in the constructor.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return;
                default:
                    // other negative status codes are skipped
                    if (outIndex < 0) {
                        break;
                    }
                    ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outIndex);
                    // Codec config buffers are not written; the muxer track takes its
                    // format from the encoder output format.

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The muxer rejects timestamps that do not increase, so a sample whose
                        // time is not later than the last written one is dropped. After stop,
                        // nothing more is written: stopRecording holds the same lock.
                        synchronized (Mp4Muxer.this) {
                            if (!stopped && lastAudioTimeUs < bufferInfo.presentationTimeUs) {
                                muxer.writeSampleData(audioTrack, outputBuffer, bufferInfo);
                                lastAudioTimeUs = bufferInfo.presentationTimeUs;
                            }
                        }
                    }
                    // Every dequeued buffer goes back to the encoder, whether it was written,
                    // dropped or was a config buffer.
                    audioEncoder.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    /**
     * Runs the microphone on its own thread, at a priority taken from preferences. Each pass
     * drains encoder output, reads PCM, queues it with a timestamp from nextAudioTimeUs, then
     * sleeps 20 ms, until stopped.
     */
    private void startAudioRecording(int bufferSize) {
        Runnable recordTask = new Runnable() {
            @Override
            public void run() {
                AudioRecord audioRecorder = null;
                try {
                    // Initialize audio recorder
                    audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    byte[] buffer = new byte[bufferSize];
                    audioRecorder.startRecording();

                    // The loop ends once stopRecording sets the flag; this thread, not
                    // stopRecording, then stops and releases the recorder and encoder.
                    while (!stopped) {
                        drainAudio();

                        int readBytes = audioRecorder.read(buffer, 0, buffer.length);
                        // A negative count is an AudioRecord error code and ends audio capture.
                        if (readBytes < 0) {
                            break;
                        }
                        if (readBytes > 0) {
                            long nextTimeUs = nextAudioTimeUs();
                            // Zero means the video clock is out of step, so this block of audio is
                            // dropped rather than queued.
                            if (nextTimeUs != 0) {
                                // If no input buffer frees up within 10 ms, the samples just read
                                // are dropped.
                                int inIndex = audioEncoder.dequeueInputBuffer(10 * 1000);
                                if (inIndex >= 0) {
                                    ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inIndex);
                                    inputBuffer.clear();
                                    inputBuffer.put(buffer, 0, readBytes);
                                    audioEncoder.queueInputBuffer(inIndex, 0, readBytes, nextTimeUs, 0);
                                }
                            }
                        }

                        Thread.sleep(20);
                    }

                    audioRecorder.stop();
                    audioRecorder.release();

                    audioEncoder.stop();
                    audioEncoder.release();

                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                    // an error in the loop lets go of the microphone and the encoder as well
                    if (audioRecorder != null) audioRecorder.release();
                    audioEncoder.release();
                }
            }
        };

        Thread recordingThread = new Thread(recordTask);
        recordingThread.setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_AUDIO_RECORDER));
        recordingThread.start();
    }

    /**
     * Write a video sample
     */
    private void writeSample(ByteBuffer data, int nalUnitType) {

        // BufferInfo fields start at zero, so a plain slice (type 1) is written with offset 0 and
        // no flags.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.size = data.remaining();

        // Integer.MIN_VALUE marks a sample to skip; types not listed keep flags 0 and are still
        // written.
        switch (nalUnitType) {
            case RecordingStates.END_OF_STREAM:
                // stream end
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                break;
            case 7: // SPS
                // An SPS is written only when its length differs from the last one stored, so a
                // new SPS of the same length is skipped too. The first non-empty SPS is written
                // because spsBytes starts empty; the PPS case below follows the same rule.
                if (data.remaining() != spsBytes.length) {
                    spsBytes = new byte[data.remaining()];
                    data.get(spsBytes);
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else {
                    // skip the write
                    bufferInfo.flags = Integer.MIN_VALUE;
                }

                break;
            case 8: // PPS
                if (data.remaining() != ppsBytes.length) {
                    ppsBytes = new byte[data.remaining()];
                    data.get(ppsBytes);
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else {
                    // skip the write
                    bufferInfo.flags = Integer.MIN_VALUE;
                }
                break;
            // Only slices and IDR frames advance frameCount, from which both video and audio
            // timestamps are derived.
            case 1: // VCL (video)
                // video data

                ++frameCount;
                break;
            case 5: // IDR (video)
                // video data

                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                ++frameCount;
                break;
        }

        // SPS, PPS and end-of-stream samples also get a timestamp at the current count, so each
        // shares the time of the frame written before it.
        if (bufferInfo.flags != Integer.MIN_VALUE) {

            bufferInfo.presentationTimeUs = nextVideoTimeUs();
            try {
                muxer.writeSampleData(videoTrack, data, bufferInfo);
            } catch (Exception e) {
                // After a write failure the recording stops without an end-of-stream sample; if
                // this runs inside stopRecording, the lock is reentrant and the stopped flag turns
                // the nested call into a no-op.
                Log.w("MuxerHolder", "muxer failed", e);
                ErrorLogger.reportError(e);
                // muxer failure is fatal
                stopRecording(false);
            }
        }
    }

    /**
     * Returns an audio time in microseconds, or 0 to drop the audio. While video samples arrive
     * less than 43,333 µs apart, audio time is the monotonic clock plus a fixed offset. Example: a
     * 50 ms gap clears the offset and sets resyncFrame to frameCount + 1, so audio is dropped
     * until one more video frame is counted and a new offset is taken.
     */
    private long nextAudioTimeUs() {
        if (resyncFrame <= frameCount) {
            long timeGap = ((System.nanoTime() - lastSampleNanos) / 1000);
            if (timeGap < 43333L) { // about 1.3 frame intervals at 30 fps
                if (timeOffset == 0) {
                    // Calling nextVideoTimeUs here also resets lastSampleNanos to now; with
                    // frameCount 30 this maps the present instant to 30 × 33333 + 42 = 1,000,032
                    // µs.
                    timeOffset = nextVideoTimeUs() - System.nanoTime() / 1000;
                }
                return System.nanoTime() / 1000 + timeOffset;
            } else {
                timeOffset = 0;
                resyncFrame = frameCount + 1;
            }
        }

        return 0;
    }

    // Generate timestamp based on frame count and time duration
    private long nextVideoTimeUs() {
        lastSampleNanos = System.nanoTime();
        // Times advance 33,333 µs per counted frame, a 30 fps timeline independent of arrival
        // time; with frameCount 1 at start, the first sample lands at 33,375 µs. Each call also
        // stamps the moment that nextAudioTimeUs measures gaps from.
        return frameCount * 33333L + 42;
    }

    /**
     * Write AVC frame to the muxer.
     */
    public void onFrame(int frameType, ByteBuffer buffer) {
        // After stop, frames are ignored and the state no longer advances.
        if (!stopped) {
            if (state.accepts(frameType)) {
                writeSample(buffer, frameType);
                // The buffer is rewound first because writeSample may have read it; the raw file
                // gets exactly the frames sent to the MP4, and errors here are ignored so the MP4
                // keeps recording.
                if (h264Channel != null) {
                    try {
                        buffer.rewind();
                        if (rawH264Enabled) {
                            h264Stream.write(ByteUtils.toBytes(buffer.remaining()));
                        }
                        h264Channel.write(buffer);
                    } catch (Exception ignored) {
                    }
                }
            }
            // The state advances on every frame, written or not. Example: in
            // AWAITING_FIRST_KEYFRAME an IDR (5) is not written but moves to AWAITING_SPS, so the
            // next SPS, PPS and IDR are written in that order before GO passes all video types.
            state = state.advance(frameType);
        }
    }

    /**
     * Stop the muxer and save the MP4 file.
     */
    public synchronized void stopRecording(boolean sendStreamEnd) {
        // Only the first call has any effect; later calls, including the nested one from
        // writeSample, return at once.
        if (!stopped) {
            stopped = true;
            try {
                // The empty buffer with END_OF_STREAM goes through writeSample, which marks it
                // with the end-of-stream flag on the video track.
                if (sendStreamEnd) {
                    // Send 0-size frame with type -99
                    writeSample(RecordingStates.EMPTY_BUFFER, RecordingStates.END_OF_STREAM);
                }
                // The audio thread writes only under this object's lock and sees the stopped
                // flag, so no audio sample reaches the muxer once it is stopped.
                try {
                    // Errors from stop and release are swallowed, so the file check and media scan
                    // below still run.
                    muxer.stop();
                } catch (Exception ignore) {
                }
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }

                // The failure message appears only when the folder is writable and the file is
                // absent; every other case shows the saved message.
                if (outputDir.canWrite() && !mp4File.exists()) {
                    Util.showMessage("Failed to write video file " + mp4File.getAbsolutePath());
                } else {
                    Util.showMessage("Video saved to " + mp4File.getAbsolutePath());
                }

                // The scan lets media apps see the file; mp4File and outputDir are then cleared,
                // so nothing may use them after stop.
                MediaScannerConnection.scanFile(TelloApp.getInstance().getApplicationContext(), new String[]{mp4File.getAbsolutePath()}, null, null);
                mp4File = null;
                outputDir = null;

                if (h264Channel != null) {
                    h264Channel.close();
                    MediaScannerConnection.scanFile(TelloApp.getInstance().getApplicationContext(), new String[]{h264File.getAbsolutePath()}, null, null);
                }

            } catch (Exception e) {
                ErrorLogger.reportError(e);
            }
        }
    }
}
