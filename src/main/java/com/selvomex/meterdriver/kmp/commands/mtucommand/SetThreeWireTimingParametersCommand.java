package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import java.util.Locale;

/**
 * <code>SetThreeWireTimingParametersCommand</code> is used for setting 3-wire timing parameters.
 * 
 */
public class SetThreeWireTimingParametersCommand extends CommandWithEnumId {

    /**
     * The sub command id to use
     */
    public final SubCommandId subCommandId = SubCommandId.SetThreeWireTimingParameters;

    /**
     * The voltage level to set
     */
    public VoltageLevel highVoltage;

    /**
     * The mode how the 3-wire interface is used.
     */
    public OperationMode mode;

    /**
     * How the number of timing sets is handled.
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
     * Default constructor which creates a new SetThreeWireTimingParametersCommand.
     */
    public SetThreeWireTimingParametersCommand() {
        super(CommandId.MTUCommand);
    }

    /**
     * Constructor which creates a new SetThreeWireTimingParametersCommand
     * initiated with the parameter values.
     */
    public SetThreeWireTimingParametersCommand(VoltageLevel highVoltage, OperationMode mode,
        ThreeWireNumberOfTimeSets numberOfTimeSets, int tcl, int tch, int tpup, int tpodr) {
        // Values are stored as given, with no range check on the timing parameters.
        super(CommandId.MTUCommand);
        this.highVoltage = highVoltage;
        this.mode = mode;
        this.numberOfTimeSets = numberOfTimeSets;
        this.tcl = tcl;
        this.tch = tch;
        this.tpup= tpup;
        this.tpodr = tpodr;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // 20 = sub command 1 + voltage, mode and timing-set bytes 3 + four 4-byte timing ints 16.
        // GetThreeWireTimingParametersResponse uses the same layout.
        int packetSize = 20;

        data.requireAvailable(packetSize);

        data.expectSubCommand(this.subCommandId);

        // Read order is voltage, mode, timing-set handling, then TCL, TCH, TPUP, TPODR.
        // writePayload must follow the same order.
        this.highVoltage = data.readByteEnum(VoltageLevel.LowVoltage);
        this.mode = data.readByteEnum(OperationMode.Automatic);
        this.numberOfTimeSets = data.readByteEnum(ThreeWireNumberOfTimeSets.Ignore);
        this.tcl = data.readInt();
        this.tch = data.readInt();
        this.tpup = data.readInt();
        this.tpodr = data.readInt();
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // highVoltage, mode and numberOfTimeSets must be set before writing. The default
        // constructor leaves them null.
        data.writeByteEnum(this.subCommandId);
        data.writeByteEnum(this.highVoltage);
        data.writeByteEnum(this.mode);
        data.writeByteEnum(this.numberOfTimeSets);
        data.writeInt(this.tcl);
        data.writeInt(this.tch);
        data.writeInt(this.tpup);
        data.writeInt(this.tpodr);
    }

    @Override
    public String toString() {
        // The default locale affects how %d renders digits, so the text can differ between
        // machines.
        return String
            .format(
                Locale.getDefault(),
                "%s, subCommandId = %X, hv = %s, mode = %s, nts = %s, TCL = %d, TCH = %d, TPUP = %d, TPODR = %d",
                super.toString(), this.subCommandId.convert(), this.highVoltage,
                this.mode, this.numberOfTimeSets,
                this.tcl, this.tch, this.tpup, this.tpodr);
    }
}
