/*
 * Reassembles H.264 NAL units from datagrams on listener.videoChannel. Each datagram starts with a
 * sequence byte and a fragment index whose high bit marks the last fragment. Fragments with the
 * same sequence and consecutive indices are appended to a pooled frame; a new sequence must follow
 * the previous one, start at index 0 and begin with a 00 00 00 01 start code. Completed frames
 * pass through dispatchFrame, which counts them and forwards them to the listener. Gaps and bad
 * starts mark the frame corrupt and ask the drone for a key frame, throttled through resumeTime
 * and errorSignalled.
 */
package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.PooledByteBuffer;

import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;

public class VideoReceiver extends Thread {
    private static final String TAG = "VideoReceiverThread";
    private static final int MAX_RECEIVE_BUFFER = 2000;
    private static final int VIDEO_FRAME_SIZE = 30000;

    // H.264 NAL unit types
    private static final int NAL_SLICE = 1;
    private static final int NAL_IDR_SLICE = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;

    private ConnectionHandler listener;

    private volatile boolean stopped = false;
    /**
     * When set, corrupt frames are dropped instead of being forwarded ahead of the decoder reset.
     */
    private boolean skipCorruptFrames = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_SKIP_CORRUPT_FRAMES);
    private boolean errorSignalled = false;
    private long resumeTime = 0;
    public int corruptFrameCount;
    public int bytesReceived;
    public int frameCount;

    private int lastSequence = 0;
    private int lastIndex = 0;
    private boolean skipping = false;
    private int iFramePeriod = AppPrefs.getIframePeriod();

    public VideoReceiver(ConnectionHandler listener) {
        this.listener = listener;
        setPriority(MAX_PRIORITY-3);
        setName("VideoReceiver");
    }

    private void dispatchFrame(PooledByteBuffer frame, boolean hasError) {
        // capacityLimit holds the NAL type, taken in run from the low 5 bits of the byte after the
        // start code. For example, 0x65 gives 5 (IDR) and 0x67 gives 7 (SPS).
        switch (frame.capacityLimit) {
            case NAL_IDR_SLICE: {
                if (!hasError) {
                    // skipping is left set by a PPS, so in the usual SPS, PPS, IDR order a clean
                    // IDR moves the next key frame request iFramePeriod ms ahead. It also clears
                    // errorSignalled so the next error requests at once.
                    if (skipping) {
                        resumeTime = System.currentTimeMillis() + iFramePeriod;
                        errorSignalled = false;
                        skipping = false;
                    }
                }
                // position still counts the bytes written, because the frame is flipped only
                // further down.
                bytesReceived += frame.buffer.position();
                frameCount++;
                skipping = false;
                break;
            }
            case NAL_SLICE: {
                bytesReceived += frame.buffer.position();
                frameCount++;
                skipping = false;
                break;
            }
            case NAL_SPS: {
                skipping = false;
                break;
            }
            case NAL_PPS: {
                skipping = true;
                break;
            }
            // Unknown NAL types request a key frame and are dropped without counting as corrupt.
            default: {
                skipping = false;
                requestKeyFrame(true);
                frame.release();
                return;
            }
        }

        // A corrupt frame either goes back to the pool or is still forwarded. In both cases the
        // listener is reset and corruptFrameCount grows.
        if (hasError){
            if (skipCorruptFrames) {
                listener.onReset();
                frame.release();
            } else {
                ((Buffer) frame.buffer).flip();

                listener.dispatchFrame(frame);
                listener.onReset();
            }
            corruptFrameCount++;
        } else {
            ((Buffer) frame.buffer).flip();
            listener.dispatchFrame(frame);
        }
    }

    private void requestKeyFrame(boolean wait) {
        // With wait set, the first error since the last clean recovery requests at once and sets
        // errorSignalled. Otherwise a request goes out only after resumeTime has passed. Each
        // request moves resumeTime 70 ms ahead, so the per-datagram call in run repeats it at most
        // every 70 ms.
        if (wait && !errorSignalled) {
            listener.requestKeyFrame();
            resumeTime = System.currentTimeMillis() + 70;
            errorSignalled = true;

        } else {
            if (System.currentTimeMillis() > resumeTime) {
                listener.requestKeyFrame();
                resumeTime = System.currentTimeMillis() + 70;
            }
        }

    }


    public void stopReceiving(){
        stopped = true;
    }


    public void setIFramePeriod(int iFramePeriod){
        this.iFramePeriod = iFramePeriod;
        Log.d(TAG, "setIFramePeriod: "+ iFramePeriod);
    }


    @Override
    public void run() {
        ByteBuffer receiveBuffer = ByteBuffer.allocate(MAX_RECEIVE_BUFFER);
        PooledByteBuffer framePool = PooledByteBuffer.create("Nalu Pool", VIDEO_FRAME_SIZE, ByteOrder.LITTLE_ENDIAN);
        PooledByteBuffer frame = null;
        boolean died = false;
        int prevSeq = 0;
        int prevSeqIndex = 0;
        while (!died && !stopped) {
            // Without an open channel the loop polls every 100 ms.
            if (listener.videoChannel == null || !listener.videoChannel.isOpen()) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    ((Buffer) receiveBuffer).clear();
                    listener.videoChannel.receive(receiveBuffer);
                    ((Buffer) receiveBuffer).flip();

                    // Datagrams of two bytes or fewer carry no fragment data and skip reassembly.
                    if (receiveBuffer.remaining() > 2) {
                        lastSequence = receiveBuffer.get() & 0xff; // 0 - 255
                        lastIndex = receiveBuffer.get() & 0xff;
                        // high bit marks the last fragment of a frame
                        boolean lastPacket = (lastIndex & 0x80) == 0x80;
                        lastIndex = lastIndex & 0x7f;

                        if (lastSequence == prevSeq)
                        {
                            // An index gap within a sequence ends the current frame as corrupt.
                            // Later fragments of that sequence find frame null and are ignored
                            // until a new sequence starts.
                            if (lastIndex != prevSeqIndex + 1)
                            {
                                if (frame != null) {
                                    requestKeyFrame(true);
                                    dispatchFrame(frame, true);
                                    frame = null;
                                }

                            }
                            else
                            {
                                if (frame != null)
                                {
                                    frame.buffer.put(receiveBuffer);
                                    if (lastPacket)
                                    {
                                        dispatchFrame(frame, false);
                                        frame = null;
                                    }
                                }
                            }
                        }
                        else {
                            // A new sequence while a frame is still open means its last fragment
                            // never arrived.
                            if (frame != null) {
                                requestKeyFrame(true);
                                dispatchFrame(frame, true);
                            }

                            // a new frame must follow the previous sequence, start at index 0 and begin with a start code
                            boolean expectedSequence = (lastSequence == ((prevSeq == 255) ? 0 : prevSeq + 1));
                            // Sequence 255 wraps to 0. Absolute reads at indices 2 to 5 check the
                            // start code right after the two header bytes. Requiring at least 5
                            // remaining bytes from position 2 also makes index 6, the NAL header
                            // byte, readable.
                            if (!expectedSequence || lastIndex != 0 || receiveBuffer.remaining()<5
                                    || receiveBuffer.get(2) != 0x00 || receiveBuffer.get(3) != 0x00
                                    || receiveBuffer.get(4) != 0x00 || receiveBuffer.get(5) != 0x01) {
                                requestKeyFrame(true);
                                frame = null;
                            } else {
                                frame = framePool.obtain();
                                frame.capacityLimit = receiveBuffer.get(6) & 0x1f;
                                frame.buffer.put(receiveBuffer);
                                if (lastPacket) {
                                    dispatchFrame(frame, false);
                                    frame = null;
                                }
                            }
                        }

                        // The sequence is recorded even for rejected datagrams, so after joining
                        // mid-stream the next sequence is judged against it and can start a frame.
                        prevSeq = lastSequence;
                        prevSeqIndex = lastIndex;

                        requestKeyFrame(false);
                    }

                    listener.broadcastToCopilots(receiveBuffer);

                } catch (SocketTimeoutException ex) {
                    // a frame half assembled goes back to the pool
                    if (frame != null) frame.release();
                    frame = null;
                } catch (AsynchronousCloseException ex) {
                    // Closing the channel ends the loop.
                    died = true;
                    frame = null;
                } catch (BufferOverflowException ex){
                    // A frame that would grow past the 30000-byte pool buffer is dropped.
                    if (frame != null) frame.release();
                    frame = null;
                }catch (Exception ex) {
                    died = true;
                    frame = null;
                    ex.printStackTrace();
                }
            }
        }
        Log.w(TAG, "Video receiver thread died");
    }

}
