/*
 * Parses a whole telegram from bytes into a link header, CI byte, application layer and checksum,
 * or assembles one from those parts. Parsing checks the start byte 0x4b and the length byte, then
 * passes the bytes between the CI byte and the last two to ApplicationLayer. Building sums the
 * lengths of the parts and gets the checksum from FrameParser.transform over all but the final two
 * bytes.
 */
package telegram;

import app.errors.FrameException;
import app.frame.FrameParser;
import java.nio.ByteBuffer;

public class Frame {
	public final LinkHeader header;
	public final OptionalByte ciField;
	public final ApplicationLayer applicationLayer;
	public final byte[] checksum;

	public Frame(byte[] bytes) throws FrameException {
		// 16 is the fixed part: start, length, two 5-byte addresses, control, CI and two checksum
		// bytes.
		if (bytes == null || bytes.length < 16)
			throw new FrameException("Telegram was empty or did not have minimum length of 16 byte");

		ByteBuffer bb = ByteBuffer.wrap(bytes);

		byte startCharacter = bb.get();
		if (startCharacter != 0x4b)
			throw new FrameException("Telegram had invalid start character: " + startCharacter);

		// The length byte is signed, so only totals from 16 to 127 can match.
		byte length = bb.get();
		if (bytes.length != length)
			throw new FrameException(
					"Telegram had length " + bytes.length + ", which doesn't match length byte " + length);

		byte[] addressBytes = new byte[5];
		bb.get(addressBytes, 0, 5);
		Address address = new Address(addressBytes, false);

		addressBytes = new byte[5];
		bb.get(addressBytes, 0, 5);
		Address secondAddress = new Address(addressBytes, false);
		byte control = bb.get();

		header = new LinkHeader(address, secondAddress, new ControlByte(control));
		byte cIField = bb.get();
		ciField = new OptionalByte(cIField);

		// Whatever lies between the CI byte and the last two bytes is the application layer.
		byte[] content = new byte[length - 16];
		bb.get(content, 0, length - 16);

		applicationLayer = new ApplicationLayer(content);

		checksum = new byte[2];
		bb.get(checksum, 0, 2);
	}

	public Frame(LinkHeader linkHeader, OptionalByte ciField, ApplicationLayer applicationLayer) {
		header = linkHeader;
		this.ciField = ciField;
		this.applicationLayer = applicationLayer;
		// This runs after the three fields are set because toBytes reads them. The result is only
		// the checksum, not the frame.
		checksum = toBytes();
	}

	public byte[] toBytes() {
		int payloadLength = length();
		byte[] buffer = new byte[payloadLength];

		byte[] layer2Buffer = applicationLayer.toBytes();
		byte[] ciFiledBuffer = ciField.getBytes();
		byte[] headerBuffer = header.toBytes();

		buffer[0] = 0x4b;
		buffer[1] = (byte) payloadLength;

		System.arraycopy(headerBuffer, 0, buffer, 2, headerBuffer.length);
		System.arraycopy(ciFiledBuffer, 0, buffer, headerBuffer.length + 2, ciFiledBuffer.length);
		System.arraycopy(layer2Buffer, 0, buffer, headerBuffer.length + 2 + ciFiledBuffer.length, layer2Buffer.length);

		// create checksum for the complete frame
		return FrameParser.transform(buffer, 0, payloadLength - 2);
	}

	public byte[] toBytesWithCrc() {
		int payloadLength = length();
		byte[] buffer = new byte[payloadLength];

		byte[] layer2Buffer = applicationLayer.toBytes();
		byte[] ciFiledBuffer = ciField.getBytes();
		byte[] headerBuffer = header.toBytes();

		buffer[0] = 0x4b;
		buffer[1] = (byte) (payloadLength);

		System.arraycopy(headerBuffer, 0, buffer, 2, headerBuffer.length);
		System.arraycopy(ciFiledBuffer, 0, buffer, headerBuffer.length + 2, ciFiledBuffer.length);
		System.arraycopy(layer2Buffer, 0, buffer, headerBuffer.length + 2 + ciFiledBuffer.length, layer2Buffer.length);

		// create checksum for the complete frame
		byte[] crc = FrameParser.transform(buffer, 0, payloadLength - 2);
		// Writes the checksum right after the application layer, into the two bytes that length()
		// reserves for it.
		System.arraycopy(crc, 0, buffer, headerBuffer.length + 2 + ciFiledBuffer.length + layer2Buffer.length, crc.length);

		return buffer;
	}

	public int length() {
		// The 4 covers the start, length and two checksum bytes. A frame from TelegramBuilder
		// gives 2 + 1 + 11 + 4 = 18 plus its data.
		return applicationLayer.size() + ciField.length() + header.length() + 4;
	}

}
