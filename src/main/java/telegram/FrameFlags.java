/*
 * Decodes the eight bits of a flags byte into booleans and encodes them back.
 */
package telegram;

public class FrameFlags {
	public final boolean ack;
	public final boolean secured;
	public final boolean repeat;
	public final boolean crcPresent;
	public final boolean encrypted;
	public final boolean accessFlag;
	public final boolean timeTagged;
	public final boolean more;

	public FrameFlags(byte flags) {
		ack = (flags & 1) != 0;
		secured = (flags & 2) != 0;
		repeat =  (flags & 4) != 0;
		crcPresent = (flags & 8) != 0;
		encrypted = (flags & 16) != 0;
		accessFlag = (flags & 32) != 0;
		timeTagged = (flags & 64) != 0;
		more = (flags & 128) != 0;
	}

	public byte toByte() {
		byte flags = 0;

		if (ack)
			flags |= 1;
		if (secured)
			flags |= 2;
		// The value 4 is also set for time-tagged frames without ack, so decoding 0x40 and
		// encoding it again gives 0x44.
		if(repeat || (!ack && timeTagged))
			flags |= 4;
		if(crcPresent)
			flags |= 8;
		if(encrypted)
			flags |= 16;
		if(accessFlag)
			flags |= 32;
		if(timeTagged)
			flags |= 64;
		if(more)
			flags |= 128;

		return flags;
	}
}
