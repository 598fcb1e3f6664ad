package app.session.command;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * This enumeration defines the different update targets.
 */
public enum UpdateTarget implements ByteEnum<UpdateTarget> {

    /**
     * Updating the meter firmware.
     */
    Firmware(0x00),

    /**
     * Updating meter specific configuration.
     */
    Configuration(0x01);

    private static ByteEnumMap<UpdateTarget> lookup = new ByteEnumMap<UpdateTarget>(UpdateTarget.class);

    private final byte value;

    UpdateTarget(int value) {

        this.value = (byte) value;
    }

    @Override
    public byte convert() {
        return this.value;
    }

    @Override
    public UpdateTarget convert(byte value) {
        // There is no static fromValue here; decode a wire byte by calling this on any constant,
        // for example Firmware.convert(b).
        return lookup.get(value);
    }
}
