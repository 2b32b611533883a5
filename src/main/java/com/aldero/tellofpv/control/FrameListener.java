/*
 * Callback for frame buffers tagged with an integer type, and for end.
 */
package com.aldero.tellofpv.control;

import java.nio.ByteBuffer;

public interface FrameListener {

	void onFrame(int frameType, ByteBuffer buffer);

	void onEnd();
}
