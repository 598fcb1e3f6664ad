package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import java.util.Locale;

/**
 * <code>GetThreeWireTimingParametersResponse</code>. Contains the current values of the 3-wire timing parameters.
 * 
 */
public class GetThreeWireTimingParametersResponse extends CommandWithByteId {

	/**
	 * The sub command id to use.
	 */
	public final SubCommandId subCommandId = SubCommandId.GetThreeWireTimingParameters;

	/**
	 * The voltage level
	 */
	public VoltageLevel highVoltage;

	/**
	 * The operation mode
	 */
	public OperationMode mode;

	/**
	 * How the number of timing sets is handled
	 */
	public ThreeWireNumberOfTimeSets numberOfTimeSets;

	/**
	 * The TCL timing parameter
	 */
	public int tcl;

	/**
	 * The TCH timing parameter
	 */
	public int tch;

	/**
	 * The TPUP timing parameter
	 */
	public int tpup;

	/**
	 * The TPODR timing parameter
	 */
	public int tpodr;

	/**
	 * Constructs a new GetThreeWireTimingParametersResponse.
	 */
	public GetThreeWireTimingParametersResponse() {
		super(CommandId.MTUCommand);
	}

	@Override
	protected void readPayload(KmpBuffer data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		// 20 = sub command 1 + voltage, mode and timing-set bytes 3 + four 4-byte timing ints 16.
		// SetThreeWireTimingParametersCommand uses the same layout.
		int packetSize = 20;

		data.requireAvailable(packetSize);

		data.expectSubCommand(subCommandId);

		// Field order must match writePayload exactly, because only position tells the fields
		// apart.
		highVoltage = data.readByteEnum(VoltageLevel.LowVoltage);
		mode = data.readByteEnum(OperationMode.Automatic);
		numberOfTimeSets = data.readByteEnum(ThreeWireNumberOfTimeSets.Ignore);
		tcl = data.readInt();
		tch = data.readInt();
		tpup = data.readInt();
		tpodr = data.readInt();
	}

	@Override
	protected void writePayload(KmpBuffer data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		data.writeByteEnum(subCommandId);
		data.writeByteEnum(highVoltage);
		data.writeByteEnum(mode);
		data.writeByteEnum(numberOfTimeSets);
		data.writeInt(tcl);
		data.writeInt(tch);
		data.writeInt(tpup);
		data.writeInt(tpodr);
	}

	@Override
	public String toString() {

		// The default locale affects how %d renders digits, so this text can differ between
		// machines.
		return String.format(Locale.getDefault(), "%s, subCommandId = %X, hv = %s, mode = %s, nts = %s, TCL = %d, TCH = %d, TPUP = %d, TPODR = %d",
				super.toString(), subCommandId.convert(), highVoltage, mode, numberOfTimeSets, tcl, tch, tpup, tpodr);
	}
}
