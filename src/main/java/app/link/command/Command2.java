/*
 * Base for link commands: toBytes puts 0xA0 and the type's code in front of the subclass payload,
 * and the type is DIRECT_SESSION_WMBUS unless a subclass constructor sets another.
 */
package app.link.command;

public abstract class Command2
{
    protected CommandType type;

    public Command2()
    {
        type = CommandType.DIRECT_SESSION_WMBUS;
    }

    public byte[] toBytes()
    {
        byte[] payload = buildPayload();
        byte[] bytes = new byte[2 + payload.length];

        bytes[0] = (byte)0xA0;
        bytes[1] = type.convert();

        System.arraycopy(payload, 0, bytes, 2, payload.length);

        return bytes;
    }

    protected abstract byte[] buildPayload();
}
