package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import meter.base.ByteStringDecoder;

/**
 * <code>ForceThreeWireReadingResponse</code>
 */
public class ForceThreeWireReadingResponse extends CommandWithByteId {

    /**
     * The sub command id to use
     */
    public final SubCommandId subCommandId = SubCommandId.ForceThreeWireReading;

    /**
     * The MTUCommand execution status
     */
    public ExecutionStatus status;

    /**
     * The <code>MeterType</code> of the 3-wire read meter
     */
    public MeterType type;

    /**
     * The meter id which was read with 3-wire
     */
    public String id;

    /**
     * The <code>VolumeUnit</code> of the total value returned
     */
    public VolumeUnit unit;

    /**
     * The exponent of the total value
     */
    public byte exponent;

    /**
     * The total value
     */
    public int volume;

    /**
     * The number of alarms
     */
    public byte noOfAlarms;

    /**
     * The meter alarms returned
     */
    public byte[] alarms;

    /**
     * The MTUCommand error code
     */
    public ErrorCode error;

    /**
     * Constructs a new ForceThreeWireReadingResponse.
     */
    public ForceThreeWireReadingResponse() {
        super(CommandId.MTUCommand);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        // 31 = sub command 1 + status 1 + type 1 + id 12 + unit 1 + exponent 1 + volume 4 + alarm
        // count 1 + alarms 8 + error 1. The volume counts as 4 bytes, the width writePayload uses.
        int packetsize = 31;

        data.requireAvailable(packetsize);

        data.expectSubCommand(this.subCommandId);

        this.status = data.readByteEnum(ExecutionStatus.CommandNotExecuted);
        this.type = data.readByteEnum(MeterType.Unknown);
        // The id is a fixed 12-byte field. writePayload uses the same width, so both sides line
        // up.
        this.id = data.readString(12);
        this.unit = data.readByteEnum(VolumeUnit.Undefined);
        this.exponent = data.readByte();
        this.volume = data.readInt();
        this.noOfAlarms = data.readByte();
        // Exactly 8 alarm bytes are read, whatever noOfAlarms says.
        this.alarms = data.readBytes(8);
        this.error = data.readByteEnum(ErrorCode.DataReady);
    }

    @Override
    protected void writePayload(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.writeByteEnum(subCommandId);
        data.writeByteEnum(status);
        data.writeByteEnum(type);
        data.writeString(id, 12);
        data.writeByteEnum(unit);
        data.writeByte(exponent);
        data.writeInt(volume);
        data.writeByte(noOfAlarms);
        // Writes the array as given, so it must hold 8 bytes for readPayload to parse the result.
        data.writeBytes(alarms);
        data.writeByteEnum(error);
    }

    @Override
    public String toString() {
        return String
            .format(
                "%s, subCommandId = %X, status = %s, type = %s, id = %s, unit = %s, exponent = %X, volume = %s, noOfAlarms = %X, alarms = %s, error = %s",
                super.toString(), subCommandId.convert(), status, type, id, unit, exponent,
                volume, noOfAlarms, ByteStringDecoder.decode(alarms), error);
    }
}
