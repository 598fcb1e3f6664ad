/*
 * Splits a byte array into data records and decodes each one. parseRecords walks the bytes from an
 * offset, collects the DIF and VIF byte chains, sizes the data field through dataLength and copies
 * it out. decodeRecord then reads the DIF fields and builds a value from the definition stored in
 * infoByKey for the VIF bytes. Subclasses fill infoByKey, resolvers and recordRules in the three
 * init hooks, which the constructor runs. getDescription and applyRecords later read those maps.
 */
package app.energy.units;

import app.rules.RuleProcessor;
import app.rules.TypeSwapRule;
import app.errors.DataException;
import app.telegram.decode.DataFieldType;
import app.telegram.decode.DeviceType;
import app.telegram.decode.ParserContext;
import meter.decode.values.AddressValue;
import meter.decode.values.BitFieldValue;
import meter.decode.values.DataDefinition;
import meter.decode.values.DataRecord;
import meter.decode.values.DataValue;
import meter.decode.values.DateValue;
import meter.decode.values.MultiValue;
import meter.decode.values.NumberValue;
import meter.decode.values.RawValue;
import meter.decode.values.TextValue;
import meter.decode.values.Unit;
import f.b.b.match.CodeKey;
import f.b.b.match.ValueMatcher;
import meter.base.ByteArrays;
import meter.base.ByteConverter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class BaseDecoder implements DataDecoder {
	/**
	 * Device type groups that subclasses pass to registerResolver, which registers one key per
	 * entry.
	 */
	public static DeviceType[] waterMeterTypes = new DeviceType[]{DeviceType.WaterMeter, DeviceType.ColdWaterMeter, DeviceType.WarmWaterMeter, DeviceType.HotWaterMeter};
	public static DeviceType[] coolingMeterTypes = new DeviceType[]{DeviceType.CoolingMeterInlet, DeviceType.CoolingMeterOutlet};
	public static DeviceType[] heatMeterTypes = new DeviceType[]{DeviceType.HeatMeter, DeviceType.HeatMeterInlet};
	public static DeviceType[] heatOrCoolingTypes = new DeviceType[]{DeviceType.HeatMeter, DeviceType.HeatMeterInlet, DeviceType.CoolingMeterInlet, DeviceType.CoolingMeterOutlet, DeviceType.CombinedHeatCoolingMeter};
	public static DeviceType[] combinedTypes = new DeviceType[]{DeviceType.CombinedHeatCoolingMeter};

	/**
	 * Fallback definition for records whose VIF bytes have no entry in infoByKey. One instance is
	 * shared by every decoder.
	 */
	private static DataDefinition defaultInfo = new DataDefinition();
	protected HashMap<CodeKey, ValueMatcher> resolvers;
	/**
	 * Keyed by a ByteBuffer wrapping the VIF bytes. ByteBuffer equality compares content, so a
	 * lookup with a new array holding the same bytes still matches.
	 */
	protected HashMap<ByteBuffer, DataDefinition> infoByKey;
	protected List<RuleProcessor> recordRules;

	protected BaseDecoder() {
		// The collections are created before the hooks run, because the hooks fill them. Since
		// registerResolver rejects duplicate keys, a later hook cannot override a resolver
		// registered by an earlier one.
		this.infoByKey = new HashMap<>();
		this.resolvers = new HashMap<>();
		this.recordRules = new ArrayList<>();
		initBase();
		initExtended();
		initStandard();
	}

	/** {@inheritDoc} */
	@Override
	public List<DataRecord> parseRecords(byte[] address, int offset) throws Exception {
		List<DataRecord> records = new ArrayList<DataRecord>();
		if (address == null) {
			// Null input yields an empty list, not an exception.
			return records;
		}
		int current = offset;
		while (current < address.length) {
			// 0x2F is a fill byte
			if (address[current] == 47) {
				++current;
				continue;
			}
			DataRecord record = new DataRecord();
			// The low nibble of the first DIF byte is the data field code, and it is also reused
			// below as the length code.
			byte currentDif = (byte)(address[current] & 15);
			// Codes 8 and 15 move forward by the code itself without building a record. For
			// example, 0x0F at position 10 moves current to 25.
			if (currentDif == 8 || currentDif == 15) {
				current += currentDif;
				continue;
			}
			ArrayList<Byte> currentDifBuffer = new ArrayList<Byte>();
			// A set top bit (0x80) means another extension byte follows. checkIndex throws a
			// DataException if the chain runs past the array.
			while ((address[current] & 128) > 0) {
				currentDifBuffer.add(address[current]);
				++current;
				this.checkIndex(address, current);
			}
			// The byte with a clear top bit ends the chain and is kept as its last element.
			int idx = current++;
			currentDifBuffer.add(address[idx]);
			record.difBytes = this.toByteArray(currentDifBuffer);
			this.checkIndex(address, current);
			ArrayList<Byte> currentVibBuffer = new ArrayList<Byte>();
			while ((address[current] & 128) > 0) {
				currentVibBuffer.add(address[current]);
				++current;
				this.checkIndex(address, current);
			}
			int idx2 = current++;
			currentVibBuffer.add(address[idx2]);
			record.vifBytes = this.toByteArray(currentVibBuffer);
			// For code 13 this reads the LVAR byte at current, and the returned length includes
			// that byte. That is why decodeValue later skips the first data byte.
			currentDif = this.dataLength(address, current, currentDif);
			record.dataFieldCode = currentDif;
			// Masking restores lengths that wrapped negative in the byte. For example, LVAR 191
			// gives 192, stored as (byte) -64, and masked back to 192.
			int dataLength = currentDif & 0xff;
			record.data = new byte[dataLength];
			// The copy happens only if the whole field fits. Otherwise data stays zero-filled and
			// current passes the end. For example, with length 20, current 18 and 4 data bytes,
			// nothing is copied, current becomes 22 and the loop ends.
			if (address.length > current + dataLength - 1) {
				System.arraycopy(address, current, record.data, 0, dataLength);
			}
			current = current + dataLength;
			// The record is decoded before it is added, so returned records already carry their
			// value.
			this.decodeRecord(record);
			records.add(record);
		}
		return records;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription(CodeKey code, DeviceType deviceType) {
		// buildKey combines the stored code with the device type. The result is null when no
		// resolver was registered for that combination.
		CodeKey key = this.buildKey(code, deviceType);
		ValueMatcher matcher = this.resolvers.get(key);
		if (matcher != null) {
			return matcher.extract(deviceType);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void applyRecords(ParserContext context, List<DataRecord> records) {
		// Rules run in registration order, and each sees the whole record list.
		for (RuleProcessor rule : this.recordRules) {
			rule.applyToAll(context, records);
		}
	}

	protected abstract void initBase();

	protected abstract void initExtended();

	protected abstract void initStandard();

	protected void registerResolver(DeviceType[] meterTypes, Unit unit, byte field, int index, int tariff, int device,
										 ValueMatcher matcher) {
		// All device types share the same matcher. If a duplicate is found partway through, keys
		// already added for earlier types stay in the map when the exception is thrown.
		for (DeviceType type : meterTypes) {
			CodeKey key = new CodeKey(type, unit, field, index, tariff, device);
			if (!this.resolvers.containsKey(key)) {
				this.resolvers.put(key, matcher);
				continue;
			}
			throw new IllegalArgumentException("Map already contains key: " + key);
		}
	}

	protected CodeKey buildKey(CodeKey key, DeviceType type) {
		return new CodeKey(key, type);
	}

	private DataDefinition lookupInfo(byte[] vifBytes) {
		ByteBuffer key = ByteBuffer.wrap(vifBytes);
		if (this.infoByKey.containsKey(key)) {
			return this.infoByKey.get(key);
		}
		return null;
	}

	/*
	 * Calculate data length based on data field code.
	 */
	private byte dataLength(byte[] address, int current, byte lengthCode) throws DataException  {
		// Codes 0–4 and 6 fall through to default and return themselves as the length. Code 5
		// gives 4, 7 gives 8, 9–12 give 1–4 and 14 gives 6. Codes 8 and 15 never reach here from
		// parseRecords.
		byte byteLen = lengthCode;
		switch (lengthCode) {
			case 5: {
				byteLen = 4;
				break;
			}
			case 7: {
				byteLen = 8;
				break;
			}
			case 13: {
				this.checkIndex(address, current);
				int lvar = address[current] & 0xff;
				// Each LVAR range is mapped to a count, plus one for the LVAR byte itself. For
				// example, 0xC5 (197) gives 5+1=6 and 240 gives (240-236)*4+1=17. Values 202–207,
				// 218–223 and 245–255 throw.
				if (lvar <= 191) {
					byteLen = (byte) (++lvar);
					break;
				}
				if (lvar >= 192 && lvar <= 201) {
					lvar -= 192;
					byteLen = (byte) (++lvar);
					break;
				}
				if (lvar >= 208 && lvar <= 217) {
					lvar -= 208;
					byteLen = (byte) (++lvar);
					break;
				}
				if (lvar >= 224 && lvar <= 239) {
					lvar -= 224;
					byteLen = (byte) (++lvar);
					break;
				}
				if (lvar >= 240 && lvar <= 244) {
					lvar = (lvar - 236) * 4;
					byteLen = (byte) (++lvar);
					break;
				}
				throw new DataException("LVAR not supported.");
			}
			case 9: {
				byteLen = 1;
				break;
			}
			case 10: {
				byteLen = 2;
				break;
			}
			case 11: {
				byteLen = 3;
				break;
			}
			case 12: {
				byteLen = 4;
				break;
			}
			case 14: {
				byteLen = 6;
				break;
			}
			default: {
				break;
			}
		}
		return byteLen;
	}

	/**
	 * Decodes a record's DIF bytes, and then decodes the value.
	 */
	public void decodeRecord(DataRecord record) throws Exception {
		// DIF decoding must come first, because it sets dataType, which createValue passes to
		// NumberValue.
		boolean isVarLength = this.decodeDif(record);
		this.decodeValue(record, isVarLength);
	}

	/**
	 * Decodes the record's value using the definition registered for its VIF bytes.
	 * @exception Exception Thrown if the VIB is not supported.
	 */
	private void decodeValue(DataRecord dataRecord, boolean isVarLength) throws Exception {
		// The lookup uses the full VIF chain, so an extended VIF needs its own entry.
		DataDefinition info = this.lookupInfo(dataRecord.vifBytes);
		if (isVarLength) {
			boolean manufacturerSpecific = false;
			byte[] vifBytes = dataRecord.vifBytes;
			int i = 0;
			while (i < dataRecord.vifBytes.length) {
				byte vifByte = vifBytes[i];
				// Matches 0x1F in any VIF byte, ignoring the extension bit.
				if ((vifByte & 127) == 31) {
					manufacturerSpecific = true;
					break;
				}
				++i;
			}
			if (manufacturerSpecific) {
				if (dataRecord.data.length < 2) {
					throw new Exception("VIB not supported.");
				}
				// The low nibble of the second data byte is a field code for each sub-value. The
				// sub-values start at index 3.
				byte dataLength = (byte) (dataRecord.data[1] & 15);
				int lenOfEachRecord = 0;
				if (dataLength == 7) {
					lenOfEachRecord = 8;
				} else if (dataLength != 0 && dataLength != 1 && dataLength != 2 && dataLength != 3 && dataLength != 4 && dataLength != 6) {
					if (dataLength == 5 || dataLength == 8 || dataLength == 13 || dataLength == 15) {
						throw new Exception("VIB not supported.");
					}
					if (dataLength >= 9 && dataLength <= 12) {
						lenOfEachRecord = dataLength - 8;
					} else if (dataLength == 14) {
						lenOfEachRecord = 6;
					}
				} else {
					lenOfEachRecord = dataLength;
				}
				MultiValue multiValue = new MultiValue(new ArrayList<DataValue>(), info);
				// For example, 11 data bytes with code 10 (2 bytes) read sub-values at 3, 5, 7 and
				// 9, giving four values.
				for (int icount = 3; lenOfEachRecord > 0 && icount < dataRecord.data.length; icount += lenOfEachRecord) {
					DataValue currentValue;
					if (info != null) {
						currentValue = this.createValue(ByteArrays.copyRange(dataRecord.data, icount, lenOfEachRecord), info, dataRecord);
					} else {
						currentValue = this.createValue(ByteArrays.copyRange(dataRecord.data, icount, lenOfEachRecord), defaultInfo, dataRecord);
					}
					multiValue.values.add(currentValue);
				}
				dataRecord.value = multiValue;
			} else {
				if (info != null) {
					// The first byte is the LVAR byte, so it is dropped before decoding.
					dataRecord.value = this.createValue(ByteArrays.dropFirst(dataRecord.data, 1), info, dataRecord);
				} else {
					dataRecord.value = this.createValue(ByteArrays.dropFirst(dataRecord.data, 1), defaultInfo, dataRecord);
				}
			}
		} else if (info != null && dataRecord.data.length > 0) {
			dataRecord.value = this.createValue(dataRecord.data, info, dataRecord);
		} else {
			dataRecord.value = this.createValue(dataRecord.data, defaultInfo, dataRecord);
		}
	}

	private DataValue createValue(byte[] data, DataDefinition info, DataRecord dataRecord) throws Exception {
		// Definitions marked reversed get the byte order flipped before the value class sees the
		// data.
		if (info.reversed) {
			ByteArrays.reverseInPlace(data);
		}
		DataValue dataValue = null;
		// Returns null if valueKind matches none of the cases.
		switch(info.valueKind) {
			case Raw: {
				dataValue = new RawValue(data, info);
				break;
			}
			case Number: {
				dataValue = new NumberValue(data, info, dataRecord.dataType);
				break;
			}
			case Text: {
				dataValue = new TextValue(data, info);
				break;
			}
			case BitField: {
				dataValue = new BitFieldValue(data, info);
				break;
			}
			case Date: {
				dataValue = new DateValue(data, info);
				break;
			}
			case Address: {
				dataValue = new AddressValue(data, info);
			}
		}
		return dataValue;
	}

	/**
	 * Decoding the DIF bytes.
	 * @return Specifies if the data field has variable length or not.
	 */
	private boolean decodeDif(DataRecord dataRecord) {
		boolean isVarLength = false;
		byte regNumber = 0;
		for (byte currentDif : dataRecord.difBytes) {
			// Only the first DIF byte sets the field code, the variable-length flag, dataType and
			// status. Bits 4–5 select Instant, Max, Min or Error.
			if (regNumber == 0) {
				if (ByteConverter.bitSet(currentDif, 6)) {
					dataRecord.dataLength = (byte) 1;
				}
				byte fieldCode = (byte) (currentDif & 15);
				isVarLength = fieldCode == 13;
				switch ((byte) (currentDif >> 4 & 3)) {
					case 0: {
						dataRecord.status = 0;
						dataRecord.description = "Instant";
						break;
					}
					case 1: {
						dataRecord.status = 1;
						dataRecord.description = "Max";
						break;
					}
					case 2: {
						dataRecord.status = 2;
						dataRecord.description = "Min";
						break;
					}
					case 3: {
						dataRecord.status = 3;
						dataRecord.description = "Error";
					}
				}
				dataRecord.dataType = DataFieldType.fromCode(fieldCode);
			} else {
				// Each extension byte adds 4 bits to dataLength starting at bit (n-1)*4+1, 2 bits
				// to count at (n-1)*2, and one offset bit at n-1. For example, a first extension
				// byte 0x25 ORs 5<<1=10 into dataLength and 2 into count.
				dataRecord.dataLength |= (currentDif & 15) << (regNumber - 1) * 4 + 1;
				dataRecord.count |= (currentDif & 48) >> 4 << (regNumber - 1) * 2;
				if (ByteConverter.bitSet(currentDif, 6)) {
					dataRecord.offset |= 1 << regNumber - 1;
				}
			}
			regNumber = (byte) (regNumber + 1);
		}
		return isVarLength;
	}

	protected void addCombinedRecords() {
		// Appends to recordRules, so calling a helper twice registers its rules twice.
		this.recordRules.add(new TypeSwapRule(DeviceType.CombinedHeatCoolingMeter, Unit.Energy1Reverse, Unit.Energy3));
	}

	protected void addCoolingRecords() {
		this.recordRules.add(new TypeSwapRule(DeviceType.CoolingMeterInlet, Unit.Energy1, Unit.Energy3));
		this.recordRules.add(new TypeSwapRule(DeviceType.CoolingMeterOutlet, Unit.Energy1, Unit.Energy3));
		this.recordRules.add(new TypeSwapRule(DeviceType.CoolingMeterInlet, Unit.Energy1ExtraDigit, Unit.Energy3ExtraDigit));
		this.recordRules.add(new TypeSwapRule(DeviceType.CoolingMeterOutlet, Unit.Energy1ExtraDigit, Unit.Energy3ExtraDigit));
	}

	protected void addElectricityRecords() {
		this.recordRules.add(new TypeSwapRule(DeviceType.ElectricityMeter, Unit.Energy1, Unit.ActiveEnergyA14));
		this.recordRules.add(new TypeSwapRule(DeviceType.ElectricityMeter, Unit.Energy1Reverse, Unit.ActiveEnergyA23));
		this.recordRules.add(new TypeSwapRule(DeviceType.ElectricityMeter, Unit.Power, Unit.ActualPowerP14));
		this.recordRules.add(new TypeSwapRule(DeviceType.ElectricityMeter, Unit.PowerReverse, Unit.ActualPowerP23));
	}

	/**
	 * Checks that the given index lies within the telegram data.
	 */
	private void checkIndex(byte[] address, int index) throws DataException {
		// An index equal to the length is already outside the array.
		if (index >= address.length) {
			throw new DataException("Record exceeds telegram length.");
		}
	}

	/**
	 * Helper method to convert byte arraylist to byte array.
	 */
	private byte[] toByteArray(List<Byte> buffer) {
		byte[] result = new byte[buffer.size()];
		int i = 0;
		for (byte item : buffer) {
			result[i] = item;
			++i;
		}
		return result;
	}
}
