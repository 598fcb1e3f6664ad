/*
 * Decodes a wireless M-Bus draft frame into header fields and then into a Telegram. decode must
 * run first: it stores the bytes, checks the header CRC and L-field, and fills the fields that the
 * getters and parseTelegram read. parseTelegram removes the CRC bytes and the 16-byte header,
 * decrypts keyed frames in CTR mode, checks the draft CRC of unsecured payloads and builds a
 * lenient parser context for the Telegram. The telegram field read by the device type and model
 * getters is set only after getTelegram or parseFrame has run.
 */
package app.telegram.decode;

import app.devices.MeterModel;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import app.crypto.ctr.CtrEncryptor;
import app.crypto.ctr.CtrNonce;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import meter.base.ByteArrays;
import meter.base.ByteReader;

/// Wireless M-Bus draft frame.
public class DraftFrame extends AbstractFrame {
	
	private int frameLength;
	private byte[] identBytes;
	private byte[] manufacturerBytes;
	private String manufacturer;
	private int serialNumber;
	private byte controlByte;
	private byte statusByte;
	private int timeBits;
	private int secondaryCounter;
	private byte[] crc;
	private byte[] frameBytes;

	/**
	 * Number of leading bytes dropped before decryption, which is the 16-byte header read by
	 * decode: L 1, ident 5, manufacturer 2, control 1, status 1, time 4, CRC 2.
	 */
	private int encryptionOffset() throws DeviceException {
		return hasKey() ? 16 : 0;
	}

	/**
	 * The draft CRC covers bytes 1 to length-3, skipping the L-field; the last byte must equal
	 * checksum[0] and the one before it checksum[1], so a 20-byte frame checks bytes 1..17 against
	 * bytes 19 and 18. Frames of three bytes or fewer fail.
	 */
	private boolean hasValidLengthCrc() {
		boolean result = false;

		if (frameBytes.length > 3) {
			byte[] checksum = draftChecksum.checksumRange(frameBytes, 1, frameBytes.length - 3);
			result = frameBytes[frameBytes.length - 1] == (int) checksum[0] && frameBytes[frameBytes.length - 2] == (int) checksum[1];
		}

		return result;
	}

	/**
	 * Frames over 128 bytes lose bytes 126-127 and the last two; a 140-byte frame keeps bytes
	 * 0..125 and 128..137, giving 136. Frames of 2 to 128 bytes lose only the last two, and
	 * shorter ones yield null.
	 */
	private byte[] rawDataWithoutCrc() {
		byte[] data = null;
		if (frameBytes.length > 128) {
			data = new byte[frameBytes.length - 4];
			System.arraycopy(frameBytes, 0, data, 0, 126);
			System.arraycopy(frameBytes, 128, data, 126, frameBytes.length - 126 - 2 - 2);
		} else if (frameBytes.length > 1) {
			data = new byte[frameBytes.length - 2];
			System.arraycopy(frameBytes, 0, data, 0, frameBytes.length - 2);
		}

		return data;
	}

	@Override
	public boolean hasKey() throws DeviceException {
		// Bits 2-3 of 00 mean no key and 01 mean keyed; for example 0x44 masks to 0x04 and is
		// keyed, while 10 or 11 throw.
		int r = controlByte & 0b00001100; // C-Field bits 2-3
		switch (r) {
			case 0b00000000:
				return false;
			case 0b00000100:
				return true;
			default:
				throw new DeviceException(String.format("Encryption mode is not set to a valid value was: %d", controlByte & 0b00001100));
		}
	}

	@Override
	protected Telegram parseTelegram(byte[] linkKey) throws DeviceException {
		try {
			byte[] plaintext;

			if (!hasKey()) {
				// !Encrypted
				plaintext = ByteArrays.dropFirst(rawDataWithoutCrc(), 16);
			} else {
				if (!manufacturer.equalsIgnoreCase("KAM"))
					throw new DeviceException("Cannot decrypt MBus draft frame from unknown manufacturer");

				// CtrEncryptor.encrypt also decrypts here, since CTR mode applies the same
				// keystream both ways.
				CtrNonce nonce = CtrNonce.ofSlave(serialNumber, controlByte, secondaryCounter);
				byte[] rawData = ByteArrays.dropFirst(rawDataWithoutCrc(), encryptionOffset());				
				plaintext = CtrEncryptor.encrypt(rawData, linkKey, nonce);
			}

			boolean secured = isSecured();
			int recordOffset = 0;

			// Secured payloads skip the CRC test; otherwise the draft checksum over the data plus
			// its trailing two CRC bytes must come out zero, and an empty payload is rejected.
			if ((secured || verifyDraftCrc(plaintext, 0, plaintext.length)) && plaintext.length > 0) {
				byte controlInfo = plaintext[0];
				// Unsecured payloads drop their CRC and start records at 1, past the CI byte;
				// secured ones keep offset 0 and report CI 0x79.
				if (!isSecured()) {
					// strip the trailing CRC
					plaintext = ByteArrays.copyRange(plaintext, 0, plaintext.length - 2);
					recordOffset = 1;
				}

				if (plaintext.length > 0) {
					// Passing this frame as transport makes the context lenient; radio mode and
					// device type stay at the builder defaults.
					ParserContextBuilder builder = new ParserContextBuilder();
					builder.setManufacturerId(getManufacturerId());
					builder.setTransport(this);

					ParserContext context = builder.build();
					Telegram result = new Telegram(plaintext, isSecured() ? (byte) 0x79 : controlInfo, recordOffset, context);

					return result;
				}
			}
		} catch (Exception e) {
		}
		// Any exception raised above, including a wrong key or manufacturer, ends up as this
		// single exception.
		throw new DeviceException("Decryption of applicationLayer failed");
	}

    /// Indicator if the frame is secured or not.
	@Override
	public boolean isSecured() {
        // Secured when the low two control bits are binary 10, as in 0x46.
        return (controlByte & 0x3) == 0x2;
	}

	/// Indicator if the frame is encrypted or not.
	@Override
	public boolean isEncrypted() {
		// Bit 6 of the status byte.
		return ((statusByte >> 6) & 1) > 0;
	}

	/// Gets the CRC bytes read after the time bits.
	@Override
	public byte[] getCrc() {
		return crc;
	}

	/// Gets the raw manufacturer bytes.
	@Override
	public byte[] getManufacturerBytes() {
		return manufacturerBytes;
	}

	/// Gets the MBusTransport version.
	@Override
	public byte getVersion() {
		return 0;
	}

	public short getManufacturerId() {
		// Little-endian, so bytes 0x2D 0x2C give 0x2C2D.
		return ByteBuffer.wrap(getManufacturerBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort();

	}

	/// Gets the manufacturer code.
	@Override
	public String getManufacturerCode() {
		return manufacturer;
	}

	/// Gets the type of the device.
	@Override
	public DeviceType getDeviceType() {
		DeviceType deviceType = DeviceType.UnknownDeviceType;
		if (telegram != null && telegram.deviceType != null) {
			deviceType = telegram.deviceType;
		}

		return deviceType;
	}

	/// Gets the meter model of the device.
	@Override
	public MeterModel getMeterModel() {
		MeterModel result = MeterModel.Unknown;
		if (telegram != null) {
			result = telegram.meterModel;
		}

		return result;
	}

	/// Gets the serial number.
	@Override
	public long getSerialNumber() {
		return serialNumber;
	}

	/// Gets the time value in minutes from the time bits, or -1 if the top bit is set.
	@Override
	public int getTimeMinutes() {
		final int minute = 60;
		// With the top bit clear, the value is shifted right four bits and divided by 60: 0x3840
		// (14400) gives 900, then 15.
		if ((0x80000000 & timeBits) == 0)
			return (timeBits >> 4) / minute;
		else
			return -1;
	}
	
	/// Gets the telegram records.
	/// \return the records
	@Override
	public meter.decode.values.Telegram getRecords() throws Exception
	{
		return new meter.decode.values.Telegram(telegram, crc);
	}

	@Override
	public byte getDeviceTypeByte()
	{
		return 0;
	}

	/// Decodes the specified MBusTransport.
	///
	/// \param data    the raw frame bytes.
	/// \exception DeviceTimeoutException			  Thrown if the length CRC does not match.
	/// \exception DeviceException Thrown if MBusTransport invalid.
	@Override
	public void decode(byte[] data) throws DeviceException {
		// Stored before the CRC check because hasValidLengthCrc reads this field.
		frameBytes = data;

		if (!hasValidLengthCrc()) {
			// createFrame catches this type from type B decoding to fall back to a draft frame;
			// from here it reaches the caller.
			throw new DeviceTimeoutException("CMode Draft Ll CRC NOT Ok!");
		}
		
		ByteBuffer reader = ByteBuffer.wrap(data);

		final int lField = ((int)reader.get() & 0xFF);
		
		// The L-field counts the bytes after itself, so the array must be lField + 1 long.
		checkLength(lField, reader);

		final byte[] identBytes = ByteReader.readBytes(reader, 5);
		final byte[] manufacturerBytes = ByteReader.readBytes(reader, 2);
		final byte controlByte = reader.get();
        final byte statusByte = reader.get();
        final byte[] timestampBytes = ByteReader.readBytes(reader, 4);
		final byte[] crcBytes = ByteReader.readBytes(reader, 2);
		// skip the payload and the trailing CRC
		ByteReader.readBytes(reader, lField - 17);
		ByteReader.readBytes(reader, 2);

        this.frameLength = lField;
		this.identBytes = identBytes;
		this.manufacturerBytes = manufacturerBytes;
		this.manufacturer = ManufacturerCode.decodeManufacturer(manufacturerBytes);
		// Only the first four ident bytes form the serial, read little-endian.
		this.serialNumber = ByteBuffer.wrap(identBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		this.controlByte = controlByte;
		this.statusByte = statusByte;
		this.timeBits = ByteBuffer.wrap(timestampBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// The same four bytes are read big-endian here, so 01 02 03 04 gives a counter of
		// 0x01020304 but time bits of 0x04030201.
		this.secondaryCounter = ByteBuffer.wrap(timestampBytes).getInt();
		this.crc = crcBytes;
	}
}
