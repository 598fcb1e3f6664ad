/*
 * Models a 5-byte address that holds a node number in the low 37 bits and a 3-bit network number
 * in the top three bits of the fifth byte.
 */
package telegram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import meter.base.ByteArrays;

public class Address {
	private byte network;
	private long node;

	public Address() {
		this.network = 7;
		this.node = 1099511627775l;
	}

	public byte[] toBytes() {
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(node);
		// The network bits go into byte 4. With the defaults (network 7, node 2^40-1), all five
		// bytes come out as 0xFF.
		bb.put(4, (byte) (bb.get(4) | (byte) (network << 5)));

		return Arrays.copyOfRange(bb.array(), 0, 5);
	}

	@Override
	public String toString() {
		return String.format("Net %s : Node %s", network, node);
	}

	public Address(byte network, long node) {
		this.network = network;
		this.node = 0x1fffffffffL & node;
	}

	public Address(byte[] bytes, boolean bigEndian) {
		// Any other length leaves both fields at zero.
		if(bytes.length != 5)
			return;

		if(bigEndian)
			network = (byte)((bytes[0] & 0xff) >> 5);
		else
			network = (byte)((bytes[4] & 0xff) >> 5);

		node  = 0x1fffffffffL & ByteArrays.toLong(bytes, bigEndian);
	}
}
