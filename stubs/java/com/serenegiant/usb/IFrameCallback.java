package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * onFrame receives one frame's bytes per call; onBadPacket carries no data.
 */
public interface IFrameCallback {
	void onFrame(ByteBuffer frame);

	void onBadPacket();
}
