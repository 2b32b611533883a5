/*
 * parseStream takes one datagram that must start with a zero byte and prepends any bytes held back
 * from the previous call. It cuts the rest into sentences that begin with 0x55 and a 16-bit length
 * counting those first three bytes. IMU and VPS sentences are XOR-decoded and parsed into fields,
 * and once the datagram is used up the latest values go to the drone controller in one batch. A
 * sentence split across datagrams waits in pendingBytes until the next call completes it.
 * parseState separately decodes a fixed 24-byte status record straight into the controller.
 */
package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TelloDataParser {

    private static final String TAG = "TelloDataParser";
    private static final int IMU_DATA_PACKET_TYPE = 2048;
    private static final int VPS_PACKET_TYPE = 29;

    private ByteBuffer pendingBytes;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    private float quatX = 0;
    private float quatW = 0;
    private float quatY = 0;
    private float quatZ = 0;
    private float posX = 0;
    private float posY = 0;
    private float posZ = 0;
    private float height;
    private boolean flagMotorsOn;
    private boolean flagInAir;

    /**
     * XORs each byte from position to limit in place in the backing array and leaves position and
     * limit as they were. The buffer must be array-backed, which the wrapped sentence bodies are.
     */
    private void xorBuffer(ByteBuffer buffer, byte key) {
        byte[] data = buffer.array();
        for(int i=buffer.arrayOffset()+buffer.position(); i< buffer.arrayOffset()+buffer.limit();i++) {
            data[i] ^= key;
        }
    }

    private ByteBuffer extractNextSentence(ByteBuffer buffer){
        ((Buffer) buffer).mark();
        // Three bytes or fewer can hold at most the magic and the length, so they are saved for
        // the next datagram.
        if (buffer.remaining() <= 3){
            if (buffer.remaining()>0) {
                keepRemainder(buffer);
            }
            return null;
        }
        final byte startMagic = buffer.get();
        if (startMagic != (byte)0x55) {
            Log.d(TAG, "extractNextSentence: wrong magic " + startMagic);
            // After a bad start byte the rest is scanned for a plausible marker. If none is found
            // the datagram is rejected with an exception; otherwise extraction restarts at the
            // marker.
            if (!locateNextSentence(buffer)){
                throw new IllegalArgumentException("Missing magic byte "+ Integer.toString(startMagic, 16));
            }
            return extractNextSentence(buffer);
        }

        short sentenceLen = buffer.getShort();
        // The length includes the magic and its own two bytes, so sentenceLen 20 means a 17-byte
        // body. If fewer bytes remain, the sentence is held back.
        if (buffer.remaining() < (sentenceLen - 3)) {
            keepRemainder(buffer);
            return null;
        }
        // A complete sentence has used up any carried-over bytes, so they are dropped here.
        pendingBytes = null;

        final byte[] body = new byte[sentenceLen-3];
        buffer.get(body);
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    // find next possible 0x55-start marker
    private boolean locateNextSentence(ByteBuffer buffer){
        try {
            // A 0x55 counts only if its length ends exactly at the buffer end or lands on another
            // 0x55. This rejects stray 0x55 bytes inside payloads. On success the position moves
            // onto the marker.
            for (int startPos = 0; startPos < buffer.remaining(); startPos++) {
                final byte startMarker = buffer.get(buffer.position()+startPos);
                if (startMarker == (byte) 0x55) {
                    // found start marker
                    short sentenceLen = buffer.getShort(buffer.position() + startPos + 1);
                    if (buffer.remaining() - startPos == sentenceLen) {
                        ((Buffer) buffer).position(buffer.position()+startPos);
                        return true;
                    }
                    if (buffer.remaining() - startPos > sentenceLen) {
                        // another sentence must start right after this one
                        final byte endMarker = buffer.get(buffer.position()+startPos + sentenceLen);
                        if (endMarker == (byte) 0x55){
                            ((Buffer) buffer).position(buffer.position()+startPos);
                            return true;
                        }
                    }
                    // not a good marker
                }
            }
        } catch (BufferUnderflowException ex){
            Log.d(TAG, "locateNextSentence: bufferunderrun");
        }

        return false;
    }

    /**
     * Rewinds to the mark set in extractNextSentence and copies everything from there. The partial
     * sentence, magic and length included, is then read whole next time.
     */
    private void keepRemainder(ByteBuffer buffer) {
        ((Buffer) buffer).reset();
        final byte[] remainder = new byte[buffer.remaining()];
        buffer.get(remainder);
        pendingBytes = ByteBuffer.wrap(remainder).order(ByteOrder.LITTLE_ENDIAN);
    }


    private void parseSensorData(ByteBuffer buffer) {
        TelloApp.getInstance().getDrone();
        // Offsets are relative to the position after the 7-byte sentence header. The quaternion is
        // read as Z, X, Y, W starting 48 bytes in, and velocity starting 76 bytes in.
        int framePos = buffer.position();
        ((Buffer) buffer).position(framePos+4*12);
        quatZ = buffer.getFloat();
        quatX = buffer.getFloat();
        quatY = buffer.getFloat();
        quatW = buffer.getFloat();
        ((Buffer) buffer).position(framePos+76);
        velocityX = buffer.getFloat();
        velocityY = buffer.getFloat();
        velocityZ = buffer.getFloat();
    }

    private void parseVpsData(ByteBuffer buffer){
        ActionController c = TelloApp.getInstance().getDrone();
        // Read in sequence: one short left unused, three raw velocity shorts, three position
        // floats, then an acceleration that is multiplied by 10000 before storing.
        buffer.getShort();
        final short rawVx = buffer.getShort();
        final short rawVy = buffer.getShort();
        final short rawVz = buffer.getShort();
        c.setRawVelocity(rawVx, rawVy, rawVz);
        posX = buffer.getFloat();
        posY = buffer.getFloat();
        posZ = buffer.getFloat();
        float accelRaw = buffer.getFloat();
        c.setAccel(accelRaw * 10000f);
        // Height and the flag byte are read at absolute indices 75 and 83 of the body, whatever
        // the current position. Height is negated.
        height = -buffer.getFloat(71+4);

        byte bflags = buffer.get(71+8+4);
        // Motors-on needs bits 4 and 5, and in-air also needs bit 6, so in-air implies motors-on.
        // 0x30 gives motors on only; 0x70 gives both.
        flagMotorsOn = ( (bflags & 0x30) ==0x30);
        flagInAir = ( (bflags & 0x70) ==0x70);
    }

    /**
     * Parse incoming state.
     * @param buf bytebuffer
     */
    public void parseState(ByteBuffer buf){
        // Fields are read strictly in order, 24 bytes in all, with one byte skipped after fly
        // mode. A shorter buffer throws BufferUnderflowException before notifyStatusUpdate, after
        // earlier setters have already run.
        ActionController c = TelloApp.getInstance().getDrone();

        c.setAltitudeRaw(buf.getShort());
        // Java evaluates arguments left to right, so the first short read becomes the first
        // argument.
        c.onAxisUpdate(buf.getShort(), buf.getShort());
        c.onRawSample(buf.getShort());
        c.setFlightTime(buf.getShort());
        c.wifiSignal = buf.get();
        c.imuState = buf.get();
        c.setBatteryRaw(buf.get());
        c.rawAxisB = buf.getShort();
        c.rawAxisA = buf.getShort();
        byte flags1 = buf.get();
        c.setFlying( (flags1 >> 0 & 1) == 1); //bit0
        c.setBatteryLow( (flags1 >> 1 & 1) == 1);  //bit1
        c.setHovering( (flags1 >> 2 & 1) == 1);  //bit2
        c.sensorFlag1 = (flags1 >> 3 & 1) == 1;  //bit3
        c.sensorFlag2 = (flags1 >> 4 & 1) == 1;  //bit4
        c.setCalibrating( (flags1 >> 5 & 1) == 1);  //bit5
        c.setBatteryCritical( (flags1 >> 6 & 1) == 1);  //bit6
        c.sensorFlag3 = (flags1 >> 7 & 1) == 1;  //bit7
        c.setFlyMode(buf.get());

        buf.get();

        c.cameraState = buf.get();
        c.setEmState(buf.get());
        byte flags2 = buf.get();
        c.flagL = (flags2 >> 0 & 1) == 1; //bit0
        c.flagM = (flags2 >> 1 & 1) == 1;  //bit1
        c.flagN = (flags2 >> 2 & 1) == 1;  //bit2
        // Only bit 0 of the last byte is kept.
        c.counter = buf.get() >> 0 & 1;
        c.notifyStatusUpdate();
    }


    public void parseStream(ByteBuffer recvBuffer){

        byte startMarker = recvBuffer.get();
        if (startMarker != 0) {
            throw new IllegalArgumentException("Missing starting 0");
        }

        if (pendingBytes != null) {
            // Held-back bytes go first, so a sentence split across two datagrams is read in order.
            ByteBuffer joined = ByteBuffer.allocate(recvBuffer.remaining()+pendingBytes.remaining()).order(ByteOrder.LITTLE_ENDIAN);
            joined.put(pendingBytes);
            joined.put(recvBuffer);
            ((Buffer) joined).flip();
            recvBuffer = joined;

        }

        boolean sensorsUpdated = false;
        boolean vpsUpdated = false;
        while (true) {
            final ByteBuffer sentence = extractNextSentence(recvBuffer);
            if (sentence == null) {
                break;
            }

            // Each body starts with one byte, the 16-bit packet type and a 4-byte counter.
            sentence.get();
            final short packetType = sentence.getShort();
            // first byte of the packet counter is the xor key of the payload
            byte xorKey = sentence.get(sentence.position());
            // The key was peeked with an absolute read, so getInt still skips all four counter
            // bytes and decoding covers only what follows.
            sentence.getInt();

            // Other packet types are skipped without decoding.
            switch (packetType) {

                case IMU_DATA_PACKET_TYPE: {
                    xorBuffer(sentence, xorKey);
                    parseSensorData(sentence);
                    sensorsUpdated = true;
                    break;
                }

                case VPS_PACKET_TYPE:
                    xorBuffer(sentence, xorKey);
                    parseVpsData(sentence);
                    vpsUpdated = true;
                    break;
            }
        }

        // The controller is updated once per datagram with the last values parsed. If
        // extractNextSentence throws, nothing parsed earlier in this call is pushed.
        ActionController c = TelloApp.getInstance().getDrone();

        if (sensorsUpdated) {
            c.setVelocity(velocityX, velocityY, velocityZ);
            c.setQuaternion(quatZ, quatX, quatY, quatW);
        }

        if (vpsUpdated){
            c.onVpsUpdate(posX, posY, posZ, height, flagMotorsOn, flagInAir);
        }
    }
}
