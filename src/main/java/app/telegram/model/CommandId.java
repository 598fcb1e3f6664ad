/*
 * Maps each KMP command to its one-byte id and back. convert() gives the byte, and fromCode or
 * convert(byte) looks a byte up in a shared ByteEnumMap created over the enum class.
 */
package app.telegram.model;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum CommandId implements ByteEnum<CommandId>
{
    GetType(0x01),
    GetSerialNo(0x02),
    WriteEeprom(0x03),
    Reset(0x07),
    GetRegister(0x10),
    PutRegister(0x11),
    ExtendedKmp(0x1E),
    MeterModule(0x46),
    FileDownload(0x47),
    Verification(0x43),
    Access(0x4A),
    GetHistMonth(0x65),
    GetHistDay(0x66),
    GetCompressedLog(0xB8),
    GCDCommand(0xC5),
    MTUCommand(0xC7);

    private final byte code;

    CommandId(int code)
    {
        // Ids above 0x7F, such as 0xB8, 0xC5 and 0xC7, become negative bytes after this cast but
        // keep their bit pattern.
        this.code = (byte) code;
    }

    @Override
    public byte convert()
    {
        return this.code;
    }

    @Override
    public CommandId convert(byte value)
    {
        return CommandId.fromCode(value);
    }

    private static ByteEnumMap<CommandId> lookup = new ByteEnumMap<>(CommandId.class);

    public static CommandId fromCode(byte code)
    {
        return lookup.get(code);
    }
}
