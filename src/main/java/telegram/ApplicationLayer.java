/*
 * Parses and rebuilds the application layer of a telegram: a flags byte, an optional two-byte CRC
 * field, a command, a status byte for two commands, then data. Parsing checks the CRC through
 * FrameParser when the flags say one is present. toBytes and size lay out the flags, an optional
 * time tag, the security bytes and the data.
 */
package telegram;

import app.errors.FrameException;
import app.frame.FrameParser;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class ApplicationLayer {
	public final FrameFlags header;
	public final byte command;
	public final byte status;
	public final byte[] data;

	public ApplicationLayer(byte[] bytes) throws FrameException {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		header = new FrameFlags(bb.get());
		int startCrc = 0;

		if(header.crcPresent) {
			byte[] checksumBuffer = new byte[2];
			bb.get(checksumBuffer, 0, 2);
			short crc = ByteBuffer.wrap(checksumBuffer).getShort();
			// The CRC check covers everything from this position, just past the two CRC bytes, to
			// the end of the array.
			startCrc = bb.position();
		}

		byte cmd = bb.get();
		command = cmd;

		// -67 is 0xbd as a signed byte, which is the DEBUG_CMD code.
		if (cmd == CommandCode.READY_CONVERTER_CMD.convert() || cmd == -67)
			status = bb.get();
		else
			status = 0;

		// the last two bytes hold the CRC when it is present
		data = new byte[bytes.length - bb.position() - (header.crcPresent ? 2 : 0)];
		bb.get(data, 0, data.length);

		if(header.crcPresent) {
			byte[] crc = new byte[2];
			bb.get(crc, 0, 2);

			if (!FrameParser.checkFrame(bytes, startCrc, bytes.length - startCrc)){
				// calculated checksum does not match checksum in frame
				throw new FrameException("Application layer has invalid CRC");
			}
		}
	}

	public byte[] toBytes() {
		int size = size(),
			last_byte = 0;

		byte[] bytes = new byte[size];
		bytes[last_byte++] = header.toByte();

		if (!header.ack && header.timeTagged)
			bytes[last_byte++]=0x01;

		bytes[last_byte++]=command;

		// A status of zero is not written, so a parsed zero status does not come back out.
		if (status != 0)
			bytes[last_byte++] = status;

		if(header.secured) {
			bytes[last_byte++] = 0x4b;
			bytes[last_byte++] = 0x41;
			if(command == 0x01)
				bytes[last_byte++] = 0x00;
			else
				bytes[last_byte++] = 0x4d;
		}

		if (!header.ack && header.timeTagged) {
			Calendar now = Calendar.getInstance();
			// Keeps the last two digits of the four-digit year.
			bytes[last_byte++] = Integer.valueOf(String.valueOf(now.get(Calendar.YEAR)).substring(2)).byteValue();
			bytes[last_byte++] = (byte) (now.get(Calendar.MONTH) + 1); // month from 0
			bytes[last_byte++] = (byte) now.get(Calendar.DAY_OF_MONTH);
			bytes[last_byte++] = (byte) now.get(Calendar.HOUR_OF_DAY);
			bytes[last_byte++] = (byte) now.get(Calendar.MINUTE);
			bytes[last_byte++] = (byte) now.get(Calendar.SECOND);
		}

		System.arraycopy(data, 0, bytes, last_byte, data.length);

		return bytes;
	}

	public int size() {
		// Example: a secured frame, time-tagged without ack and with a status, gives 5 + 7 + 1 =
		// 13 bytes before the data.
		byte output = (byte) (header.secured ? 5 : 2);
		output += (byte)(!header.ack && header.timeTagged ? 7 : 0);
		output += (byte)(status != 0 ? 1 : 0);

		return output + data.length;
	}
}
