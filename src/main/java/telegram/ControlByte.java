/*
 * Splits a control byte into a 4-bit count and three flag bits, and packs them back.
 */
package telegram;

public class ControlByte {
	public final byte count;
	public boolean dfc;
	public boolean fcb;
	public final boolean prm;

	public ControlByte(byte control) {
		count = (byte) (0x0f & control);
		dfc = (control & 0x10) == 0x10;
		fcb = (control & 0x20) == 0x20;
		prm =  (control & 0x40) == 0x40;
	}

	/**
	 * The count fits in 4 bits, so adding the flag values works the same as OR-ing them.
	 */
	public byte toByte() {
		byte flags = count;

		if (dfc)
			flags += 0x10;
		if (fcb)
			flags += 0x20;
		if (prm)
			flags += 0x40;

		return flags;
	}
}
