package app.telegram.decode;

import app.devices.MeterModel;
import app.energy.units.DataDecoder;
import app.energy.units.DecoderSelector;
import app.util.AppLog;
import f.b.b.match.CodeKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import meter.base.ByteArrays;
import meter.base.Crc16;
import meter.base.UnitConverter;
import meter.decode.values.DataRecord;
import meter.decode.values.RecordFactory;
import meter.decode.values.Unit;

public class Telegram
{
	/// Instantiates a new Telegram with raw bytes, CI code, offset and parser context.
	/// \param bytes    raw Telegram bytes
	/// \param ci       this/the control information code
	/// \param offset   offset for records start
	/// \param context  ParserContext instance to decide data parsing functionality
	public Telegram(byte[] bytes, byte ci, int offset, ParserContext context)
	{
		// The context is checked first because setDeviceType writes into it.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		this.context = context;
		// Seeds context.detectedDeviceType with the initial type, so it holds a value even when no
		// records decode.
		setDeviceType(context.deviceType);
		ciCode = ci;
	
		// Bytes must not be null. An empty array leaves rawBytes, records and frame null and
		// encrypted false.
		if (bytes.length > 0) {
			initialize(bytes, ci, offset);
		}
	}

	/// \param bytes raw Telegram bytes
	/// \param ci this/the control information code
	/// \param offset offset for records start
	private void initialize(byte[] bytes, byte ci, int offset)
	{
		this.offset = offset;
		encrypted = false;
	
		if (bytes.length > 0) {
			rawBytes = bytes;
			// Encrypted CI codes are not decoded here. Their records are decoded later, through
			// processRecords.
			encrypted = encryptedCodes.contains(ci);
	
			// CI 0xA1 builds only a frame and leaves records null.
			if (ci == (byte) 0xA1) {
				// parse frame
				fixedFormat = true;
				frame = RecordFactory.create(offset, rawBytes);
			} else if (decodableCodes.contains(ci)) {
				decodeRecords(offset, rawBytes);
			}
		}
	}


	/// \param telegram incoming draft telegram
	private void processDraft(meter.decode.values.Telegram telegram)
	{
		// Rebuilds a buffer from one leading byte 120, then each record's DIF, VIF and
		// dataFieldCode data bytes taken from rawBytes starting at offset, then the last two bytes
		// of rawBytes as CRC.
		if (encrypted) {
			List<Byte> rawData = new ArrayList<Byte>();
	
			int dataBlockIndex = offset;
			rawData.add((byte) 120);
	
			for (DataRecord record : telegram.records) {
				rawData.addAll(ByteArrays.toList(record.difBytes));
				rawData.addAll(ByteArrays.toList(record.vifBytes));
	
				List<Byte> recordData = new ArrayList<Byte>();
	
				for (int i = dataBlockIndex; i < dataBlockIndex + record.dataFieldCode; i++) {
					recordData.add(rawBytes[i]);
				}
	
				dataBlockIndex += record.dataFieldCode;
				rawData.addAll(recordData);
			}
	
			rawData.add(rawBytes[rawBytes.length - 2]);
			rawData.add(rawBytes[rawBytes.length - 1]);
	
			byte[] dataArray = ByteArrays.toArray(rawData);
	
			// The CRC is checked over the whole buffer, CRC included. Decoding then starts at
			// index 1 so the leading byte is skipped, and the two CRC bytes are cut off.
			if (AbstractFrame.verifyDraftCrc(dataArray, 0, dataArray.length)) {
				decodeRecords(1, ByteArrays.copyRange(dataArray, 0, dataArray.length - 2));
			}
		}
	}

	/// \param telegram incoming telegram
	public void processRecords(meter.decode.values.Telegram telegram)
	{
		// Lenient (draft transport) contexts take only the draft path.
		if (context.lenient) {
			processDraft(telegram);
			return;
		}
	
		if (encrypted) {
			byte[] headerBytes = telegram.rawData;
	
			// The first two header bytes must match rawBytes at offset. Bytes offset+2 and
			// offset+3 hold the expected CRC, and record data starts at offset+4.
			if (headerBytes[0] == rawBytes[offset] &&
					headerBytes[1] == rawBytes[offset + 1])
			{
				List<Byte> rawData = new ArrayList<Byte>();
				byte[] crc = new byte[] { rawBytes[offset + 2], rawBytes[offset + 3] };
	
				int dataBlockIndex = offset + 4;
	
				for (DataRecord record : telegram.records) {
					rawData.addAll(ByteArrays.toList(record.difBytes));
					rawData.addAll(ByteArrays.toList(record.vifBytes));
	
					List<Byte> recordData = new ArrayList<Byte>();
	
					for (int i = dataBlockIndex; i < dataBlockIndex + record.dataFieldCode; i++) {
						recordData.add(rawBytes[i]);
					}
	
					dataBlockIndex += record.dataFieldCode;
					rawData.addAll(recordData);
				}
	
				// The CRC covers DIF, VIF and data bytes only. On a mismatch, records are left as
				// they were.
				Crc16 c = new Crc16(Crc16.CrcPreset.MBus);
				byte[] dataArray = ByteArrays.toArray(rawData);
				byte[] chB = c.checksumBytes(dataArray);
	
				if (chB[0] == crc[0] && chB[1] == crc[1]) {
					// Offset 0, because this buffer has no leading byte.
					decodeRecords(0, dataArray);
				}
			}
		}
	}

	/// Sets the device type.
	/// \param deviceType the new device type, also forwards changes to context.
	private void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
		// Keeps the context in step, because decodeRecords looks up descriptions by
		// context.detectedDeviceType.
		context.detectedDeviceType = deviceType;
	}

	/// Decodes telegram records from raw bytes.
	/// \param offset device specific offset
	/// \param bytes raw Telegram records
	private void decodeRecords(int offset, byte[] bytes) {
		try {
			DataDecoder decoder = DecoderSelector.selectDecoder(context);

			records = decoder.parseRecords(bytes, offset);

			// resolve meter and device type codes before applying records
			resolveMeter();
			decoder.applyRecords(context, records);

			for (DataRecord record : records)
			{
				if (record.value == null) continue;
				// The description is keyed by the unit before normalizeUnit runs, and by the
				// device type that resolveMeter may have just changed.
				record.value.valueText = decoder.getDescription(new CodeKey(record.value.unit, record.status, record.dataLength, record.count, record.offset), context.detectedDeviceType);
				UnitConverter.normalizeUnit(record);
			}
		} catch (Exception e) {
			AppLog.logErrorWithThrowable("Telegram", "Failed to decode telegram records", e);
		}
	}
	
	private void resolveMeter() {
		byte[] meterTypeCode = null;
		byte[] deviceTypeCode = null;

		// If several records carry the same unit, the last one wins.
		for (DataRecord record : records) {
			if (record.value == null) continue;

			if (record.value.unit == Unit.MeterType) {
				meterTypeCode = record.data;
			} else if (record.value.unit == Unit.DeviceType) {
				deviceTypeCode = record.data;
			}
		}

		// resolve device type
		if (deviceTypeCode != null) {
			// Only the first data byte of the device type record is used.
			setDeviceType(DeviceType.fromCode(deviceTypeCode[0]));
		} else if (context.lenient && deviceType == DeviceType.UnknownDeviceType) {
			setDeviceType(DeviceType.ColdWaterMeter);
		}

		// resolve exact device/meter type
		if (meterTypeCode != null) {
			meterModel = DeviceTypes.parseDeviceType(meterTypeCode, context.manufacturerId);
		} else if (context.lenient && meterModel == MeterModel.Unknown) {
			meterModel = MeterModel.Multical21;
		}

		// Always runs, combining the model with the resolved device type.
		meterModel = DeviceTypes.resolveDeviceType(meterModel, deviceType);
	}

	// data setup
	private static List<Byte> decodableCodes = new ArrayList<Byte>(Arrays.asList((byte) 81, (byte) 120, (byte) 90, (byte) 122, (byte) 91, (byte) 114));
	private static List<Byte> encryptedCodes = new ArrayList<Byte>(Arrays.asList((byte) 121, (byte) 123, (byte) 115));

	/// Raw bytes of Telegram.
	public byte[] rawBytes;
	/// Offset Position to parse Telegram from.
	public int offset;
	/// Indicator whether this Telegram is encrypted or not.
	public boolean encrypted;
	/// Indicator whether this Telegram holds a frame (CI 0xA1) instead of data records.
	public boolean fixedFormat;
	
	// parsed data
	/// Telegram data records.
	public List<DataRecord> records;
	
	/// The Frame instance.
	public app.link.command.Frame frame;
	
	/// The meter model of the device that transmitted this telegram.
	public MeterModel meterModel = MeterModel.Unknown;
	
	/// The Device type of device that transmitted this telegram.
	public DeviceType deviceType = DeviceType.UnknownDeviceType;
	
	// parser context
	
	/// ParserContext instance used for decoding Records.
	private final ParserContext context;
	
	/// The Control Information Code.
	public byte ciCode;
}
