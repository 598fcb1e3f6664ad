/*
 * Holds two addresses and a control byte and writes them as 5 + 5 + 1 header bytes.
 */
package telegram;

public class LinkHeader {
	public final Address address;
	public final Address secondAddress;
	public final ControlByte control;

	public LinkHeader(Address address, Address secondAddress, ControlByte control) {
		this.address = address;
		this.secondAddress = secondAddress;
		this.control = control;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[length()];
		System.arraycopy(address.toBytes(), 0, bytes, 0, 5);
		System.arraycopy(secondAddress.toBytes(), 0, bytes, 5, 5);
		bytes[10] = control.toByte();

		return bytes;
	}

	public int length() {
		// With fcb set the length is 13, and toBytes leaves the last two bytes as zero.
		return control.fcb ? 13 : 11;
	}
}
