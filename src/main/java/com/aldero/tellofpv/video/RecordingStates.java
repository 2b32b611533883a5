/*
 * Holds the end-of-stream marker, the empty buffer sent with it, and a chain of stream steps that
 * decides which H.264 NAL types a recording writes. The chain waits for a keyframe, then SPS (7),
 * PPS (8) and another keyframe (5), and ends in GO, which passes slices, keyframes, SPS and PPS.
 */
package com.aldero.tellofpv.video;

import java.nio.ByteBuffer;

public class RecordingStates {
    public static final int END_OF_STREAM = -99;
    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    public enum StreamStep {
        AWAITING_FIRST_KEYFRAME(null, 5),
        AWAITING_SPS(AWAITING_FIRST_KEYFRAME, 7),
        AWAITING_PPS(AWAITING_SPS, 8),
        AWAITING_KEYFRAME(AWAITING_PPS, 5),
        GO(AWAITING_KEYFRAME, -2);

        private final int nalType;
        private StreamStep next = null;

        /**
         * Constants are built in declaration order, so each one links itself as the next of the
         * one before; GO's type -2 is never matched, and its next stays null.
         */
        StreamStep(StreamStep prev, int nalType) {
            this.nalType = nalType;
            if (prev != null) {
                prev.next = this;
            }
        }

        public StreamStep reset() {
            return AWAITING_FIRST_KEYFRAME;
        }

        public StreamStep advance(int frameType) {
            if (this == GO) {
                return this;
            }
            if (frameType == nalType && next != null) {
                return next;
            }
            return this;
        }

        public boolean accepts(int frameType) {
            switch (this) {
                case AWAITING_FIRST_KEYFRAME:
                    return false;
                default:
                    return true; // Accept everything
                case AWAITING_SPS:
                case AWAITING_PPS:
                case AWAITING_KEYFRAME:
                    return frameType == nalType;
                case GO:
                    return frameType == 1 // VCL (video)
                            || frameType == 5 // IDR (video)
                            || frameType == 7 // SPS
                            || frameType == 8; // PPS
            }
        }
    }
}
