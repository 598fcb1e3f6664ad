/*
 * Holds a CI field of zero or one byte. getBytes hands out the internal array, so writes to it
 * change this object.
 */
package telegram;

public class OptionalByte {
	private byte[] bytes;

	public OptionalByte(byte cIField) {
		bytes = new byte[1];
		bytes[0] = cIField;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}

	public OptionalByte(boolean isOptional) {
		if(isOptional)
			bytes = new byte[] {0};
		else
			bytes = new byte[0];
	}
}
