package com.selvomex.androidutils.reader;

/**
 * Listener for frames as they come in over the current transport.
 */
public interface FrameListener {

	/**
	 * Raw bytes and hexFrame are handed over together for the same device.
	 */
	void onFrameReceived(ReaderDevice device, byte[] frame, String hexFrame);
}
