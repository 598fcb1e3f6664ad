package com.selvomex.meterdriver.kmp.commands.mtucommand;

import kmp.message.RegisterScale;
import kmp.message.Unit;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;

/**
 * Defines the output format for a register: its unit, number of digits and exponent.
 * 
 */
public class RegisterFormat implements KmpPayload {

	/**
	 * The unit to use when interpreting the volume returned from requested register totals
	 */
	public Unit unit;

	/**
	 * The number of digits in the total reading returned from the  meter
	 */
	public byte numberOfDigits;

	/**
	 * The exponent used for interpreting the volume returned from requested register totals
	 */
	public RegisterScale signExponent = new RegisterScale();

	/**
	 * Default constructor which creates a new RegisterFormat.
	 */
	public RegisterFormat() {

	}

	/**
	 * Constructor which creates a new RegisterFormat initiated with the parameter values.
	 */
	public RegisterFormat(Unit unit, byte numberOfDigits, RegisterScale signExponent) {
		this.unit = unit;
		this.numberOfDigits = numberOfDigits;
		this.signExponent = signExponent;
	}

	@Override
	public void write(KmpBuffer data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		// write needs unit set, and the default constructor leaves it null. The order unit,
		// digits, scale must match read.
		data.writeByte(unit.convert());
		data.writeByte(numberOfDigits);
		signExponent.write(data);
	}

	@Override
	public void read(KmpBuffer data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		// Three bytes: unit, digit count, and at least one for the scale, which reads its own
		// content.
		int packetsize = 3;

		data.requireAvailable(packetsize);
		unit = Unit.fromCode(data.readByte());
		numberOfDigits = data.readByte();
		// signExponent is created at field initialization, so a default-constructed format can be
		// read into directly.
		signExponent.read(data);
	}

	@Override
	public String toString() {
		return String.format("kmpRegisterUnit = %s, nob = %X, kmpSignExponent = %s}", unit.name(), numberOfDigits,
				signExponent.formatScaled(1.0));
	}
}
