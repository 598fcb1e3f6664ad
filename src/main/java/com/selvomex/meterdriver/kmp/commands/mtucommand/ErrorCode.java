package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>ErrorCode</code> is an enumeration which describes the error reported for a
 * reading using 3-wire interface.
 * 
 */
public enum ErrorCode implements ByteEnum<ErrorCode> {

	/**
	 * Data ready
	 */
	DataReady(0x00),

	/**
	 * No device error
	 */
	NoDeviceError(0x01),

	/**
	 * Message / device type error
	 */
	MessageDeviceTypeError(0x02),

	/**
	 * Message length error
	 */
	MessageLengthError(0x03),

	/**
	 * Message Frame error
	 */
	MessageFrameError(0x04),

	/**
	 * Message parity error
	 */
	MessageParityError(0x05),

	/**
	 * MTucommand timeout error 
	 */
	TimeoutError(0x06),
	
	/**
	 * Error
	 */
	Error(0x07),

	/**
	 * Short circuit error clock data
	 */
	ShortCircuitErrorClkData(0x08),

	/**
	 * Short circuit error data GND
	 */
	ShortCircuitErrorDataGnd(0x09),

	/**
	 * Power overload error
	 */
	PowerOverloadError(0x0A);

	/**
	 * A copy of the actual numeric enum value
	 */
	private final byte value;

	/**
	 * Values run from 0x00 to 0x0A with no gaps. ForceThreeWireReadingResponse passes DataReady
	 * when decoding the error byte.
	 */
	private static ByteEnumMap<ErrorCode> lookup = new ByteEnumMap<ErrorCode>(ErrorCode.class);

	/**
	 * ErrorCode enums constructor
	 *
	 * @param value
	 *            the numeric value of the enum
	 */
	private ErrorCode(int value) {
		// Every value here is at most 0x7F, so the byte cast keeps it unchanged.
		this.value = (byte) value;
	}

	/**
	 * Convert the ErrorCode value (as byte)
	 * 
	 * @return the ErrorCode value
	 */
	@Override
	public byte convert() {
		return value;
	}

	/**
	 * Get a ErrorCode enum given its numeric value
	 * 
	 * @param raw
	 *            The numeric value whose enum is to be obtained
	 * @return the ErrorCode enum retrieved given the specified value
	 */
	@Override
	public ErrorCode convert(byte raw) {
		return lookup.get(raw);
	}
}
