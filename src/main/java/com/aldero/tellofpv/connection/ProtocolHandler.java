package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.control.FrameListener;
import com.aldero.tellofpv.control.TelloCommand;
import com.aldero.tellofpv.util.ByteUtils;
import com.aldero.tellofpv.util.Checksum;
import com.aldero.tellofpv.util.PooledByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for drone protocol handlers: builds and sends command packets and
 * dispatches video frames to registered listeners.
 */
public abstract class ProtocolHandler extends ConnectionHandler {

    /**
     * Sequence number of the last logged packet; it is updated only for packets sent with logging
     * on.
     */
    protected int sentSeq = -1;

    private short nextSeq = 0;

    private PooledByteBuffer sendPool = PooledByteBuffer.create("Send Pool", 300, ByteOrder.LITTLE_ENDIAN);
    private PooledByteBuffer sendDataPool = PooledByteBuffer.create("Senddata Pool", 300, ByteOrder.LITTLE_ENDIAN);
    private Set<FrameListener> listeners = new CopyOnWriteArraySet<>();
    protected boolean dispatching = true;

    @Override
    void onReset() {
        for (FrameListener listener : listeners) {
            listener.onEnd();
        }
    }

    /**
     * Acquires a payload buffer from the pool.
     */
    PooledByteBuffer acquireSendData() {
        return sendDataPool.obtain();
    }

    /**
     * Sends a packet that has a packet type and a 16 bit (short) command.
     *
     * @param pt          type of packet
     * @param cmdId       number assigned to the command
     * @param setSequence whether to assign a packet sequence number
     * @param pkt         the payload for the packet
     * @param isLogging   whether to log
     */
    public final void sendPacket(byte pt, short cmdId, boolean setSequence, ByteBuffer pkt, boolean isLogging) {

        PooledByteBuffer sendBufItem = sendPool.obtain();
        sendBufItem.buffer.clear();
        // Frame: 0xcc, length as a short, crc8 over those 3 bytes, type, command, sequence,
        // payload, crc16 over everything before it.
        sendBufItem.buffer.put((byte) 0xcc);                      // FIXED header
        // Total packet length: 11 bytes of framing plus payload
        int packetLen = 11;
        if (pkt != null) packetLen += pkt.remaining();
        // Length is stored shifted left by 3. Example: a 1-byte payload gives 12*8 = 96.
        short len = (short) (packetLen * 8);
        sendBufItem.buffer.putShort(len);                         // LE format
        byte crc8 = Checksum.crc8(sendBufItem.buffer);
        // Header checksum
        sendBufItem.buffer.put(crc8);
        sendBufItem.buffer.put(pt);
        sendBufItem.buffer.putShort(cmdId);
        if (isLogging) {
            sentSeq = nextSeq;
            Log.d("ProtocolHandler", "send: seq " + sentSeq + " - " + (cmdId & 0xff) + ": " + (pkt == null ? "" : ByteUtils.dumpBytes(pkt)));
        }
        // The sequence counter moves only for packets that request one; the others carry 0.
        sendBufItem.buffer.putShort(setSequence ? nextSeq++ : 0);
        if (pkt != null) {
            sendBufItem.buffer.put(pkt);
        }
        sendBufItem.buffer.putShort(Checksum.crc16(sendBufItem.buffer));
        sendBufItem.buffer.flip();

        enqueueSend(sendBufItem);

    }

    @Override
    void onVideoData(int nalType, ByteBuffer data) {
        if (dispatching) {
            for (FrameListener listener : listeners) {
                listener.onFrame(nalType, data);
            }
        }
    }

    /**
     * Pool buffers are released right after sendPacket because the payload has been copied into
     * the send buffer by then.
     */
    final void sendCommand(TelloCommand command) {
        sendPooled(command, null);
    }

    final void sendByte(TelloCommand cmd, byte b) {
        PooledByteBuffer bb = sendDataPool.obtain();
        bb.buffer.put(b);
        bb.buffer.flip();
        sendPooled(cmd, bb);
    }

    final void sendFloat(TelloCommand cmd, float f) {
        PooledByteBuffer pbb = sendDataPool.obtain();
        pbb.buffer.putFloat(f);
        pbb.buffer.flip();
        sendPooled(cmd, pbb);
    }

    final void sendPooled(TelloCommand cmd, PooledByteBuffer pbb) {
        sendPacket(cmd.type, cmd.commandId, cmd.needsAck, pbb == null ? null : pbb.buffer, false);
        if (pbb != null) {
            pbb.release();
        }
    }

    final void sendShort(TelloCommand cmd, short s) {
        PooledByteBuffer pbb = sendDataPool.obtain();
        pbb.buffer.putShort(s);
        pbb.buffer.flip();
        sendPooled(cmd, pbb);
    }

    /**
     * Registers a listener to deliver video frames to.
     *
     * @param listener the object to signal when a video frame is available
     * @return {@code true} if the listener was successfully registered (wasn't already) and otherwise {@code false}
     */
    public final boolean addFrameListener(FrameListener listener) {
        // Returns false for a listener already registered.
        return !listeners.contains(listener) && listeners.add(listener);
    }

    /**
     * Unregisters a listener from receiving video frames previously registered.
     *
     * @param listener the object to unregister from video frames
     * @return {@code true} if the listener was previously registered and otherwise {@code false}
     */
    public final boolean removeFrameListener(FrameListener listener) {
        return listeners.remove(listener);
    }


}
