package com.aldero.tellofpv.connection;

import android.util.SparseArray;

import com.aldero.tellofpv.control.TelloCommand;
import com.aldero.tellofpv.util.ByteUtils;
import com.aldero.tellofpv.util.Checksum;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet {
    ByteBuffer buffer = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
    public int payloadLength;
    byte headerCrc;
    boolean isReceive;
    boolean hasAck;
    int type;
    int subtype;
    short command;
    short sequence;
    short crc16;

    private SparseArray<TelloCommand> commandsById;

    /**
     * Validates and strips the header and CRC16 in place. Afterwards, position 0 to limit holds
     * only the payload.
     */
    public void parseHeader(){
        int magic = buffer.get() & 0xff;
        if (magic != 0xcc) {
            throw new IllegalArgumentException("Magic byte ");
        }
        // The size field is divided by 8. The result must equal the buffer limit, because position
        // plus remaining is the limit.
        int size = buffer.getShort() / 8;
        int calculated = buffer.position() + buffer.remaining();
        if (size != calculated) {
            throw new IllegalArgumentException("Size wrong, expected: " + size + " but received " + calculated);
        }
        headerCrc = Checksum.calcCrc8(buffer);
        byte received = buffer.get();
        if (headerCrc != received) {
            throw new IllegalArgumentException("Crc8 wrong, expected: " + headerCrc + " but received " + received);
        }
        byte dataBits = buffer.get();

        isReceive = (dataBits & 0x80) != 0;
        hasAck = (dataBits & 0x40) != 0;
        type = (dataBits & 0x38) >> 3;
        subtype = (dataBits & 0x07);

        command = buffer.getShort();
        sequence = buffer.getShort();

        ((Buffer) buffer).mark();
        // The 11 bytes are magic 1, size 2, CRC8 1, flags 1, command 2, sequence 2 and CRC16 2. A
        // size of 20 gives a 9-byte payload.
        payloadLength = size - 11;

        ((Buffer) buffer).position(size-2);
        crc16 = Checksum.calcCrc16(buffer);

        short crcInBuffer = buffer.getShort();

        if (crc16 != crcInBuffer) {
            throw new IllegalArgumentException("Crc16 wrong, expected: " + crc16 + " but received " + crcInBuffer);
        }

        ((Buffer) buffer).limit(size-2);
        ((Buffer) buffer).reset();

        // Moves the payload, from the mark up to size-2, to index 0. flip then sets the limit to
        // the payload length.
        buffer.compact();
        ((Buffer) buffer).flip();
    }



    public void reset(){
        ((Buffer) buffer).clear();
        // -1 marks that no command has been parsed since the clear.
        command = -1;
    }


    public TelloCommand getCommand(){
        // The id map is built lazily, once per Packet.
        if (commandsById == null) {
            commandsById = new SparseArray<>();
            for (TelloCommand c : TelloCommand.values()) {
                commandsById.put(c.commandId, c);
            }
        }

        return commandsById.get(command);
    }


    @Override
    public String toString() {
        return "Seq " + sequence +
                " dir " + (isReceive ? "receive" : "send") +
                " type " + type +
                " subtype " + subtype +
                " cmd " + command + ":" + getCommand() +
                " payload "+ payloadLength +": " +
                ByteUtils.dumpBytes(buffer);
    }
}
