/*
 * Gives each command type a one-byte code, which Command2 writes as the second header byte;
 * convert() returns that code and convert(byte) maps a code back through a shared ByteEnumMap.
 */
package app.link.command;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum CommandType implements ByteEnum<CommandType>
{
    DIRECT_SESSION_WMBUS(0x01),
    IDLE_FRAME(0x11),
    SECURITY_HANDSHAKE(0x20);

    private final byte code;

    CommandType(int code)
    {
        this.code = (byte)code;
    }

    @Override
    public byte convert()
    {
        return code;
    }

    private static ByteEnumMap<CommandType> converter = new ByteEnumMap<CommandType>(CommandType.class);

    @Override
    public CommandType convert(byte value)
    {
        return converter.get(value);
    }
}
