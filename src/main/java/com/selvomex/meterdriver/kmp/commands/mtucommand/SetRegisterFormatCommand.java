package com.selvomex.meterdriver.kmp.commands.mtucommand;

import kmp.message.RegisterId;
import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * The <code>SetRegisterFormatCommand</code> is sent when the Register Format
 * used by a total reading should be set.
 * 
 */
public class SetRegisterFormatCommand extends CommandWithEnumId {

    /**
     * The sub command id to use
     */
    public final SubCommandId subCommandId = SubCommandId.SetRegisterFormat;

    /**
     * The register for which this register format is valid
     */
    public RegisterId registerId;

    /**
     * The register format mask
     */
    public byte mask;

    /**
     * The <code>RegisterFormat</code> to use when getting a total reading
     */
    public RegisterFormat registerFormat;

    /**
     * Default constructor which creates a new SetRegisterFormatCommand.
     */
    public SetRegisterFormatCommand() {
        super(CommandId.MTUCommand);
    }

    /**
     * Constructor which creates a new SetRegisterFormatCommand initiated with
     * the parameter values.
     */
    public SetRegisterFormatCommand(RegisterId registerId, byte mask, RegisterFormat registerFormat) {
        super(CommandId.MTUCommand);
        this.registerId = registerId;
        this.mask = mask;
        this.registerFormat = registerFormat;
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // Seven bytes cover the sub command byte, register id and mask, plus the three bytes
        // RegisterFormat.read checks again itself.
        int packetsize = 7;

        data.requireAvailable(packetsize);

        data.expectSubCommand(this.subCommandId);

        this.registerId = data.readIntEnum(RegisterId.Volume1);
        this.mask = data.readByte();
        // A new RegisterFormat is made on each read, so a format passed to the constructor is
        // never changed by decoding.
        this.registerFormat = new RegisterFormat();
        this.registerFormat.read(data);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.writeByteEnum(this.subCommandId);
        data.writeIntEnum(this.registerId);
        data.writeByte(this.mask);
        // registerId and registerFormat must be set before writing, and the default constructor
        // leaves both null.
        this.registerFormat.write(data);
    }

    @Override
    public String toString() {
        // Uses registerId.convert(), so toString also needs registerId set.
        return String
            .format(
                "%s, subCommandId = %X, rid = %s, mask = %X, regFormat = %s}",
                super.toString(), subCommandId.convert(), registerId.convert(), mask,
                registerFormat);
    }

}
