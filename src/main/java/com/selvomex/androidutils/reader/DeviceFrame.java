package com.selvomex.androidutils.reader;

/**
 * Pairs a reader device with a frame of data.
 */
public class DeviceFrame {

	/**
	 * Travels as Message.obj for MSG_DATA, keeping each frame tied to its sender.
	 */
	public final ReaderDevice device;
	public final byte[] data;

	public DeviceFrame(ReaderDevice device, byte[] data) {
		this.device = device;
		this.data = data;
	}
}
