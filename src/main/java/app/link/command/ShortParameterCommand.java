/*
 * Sends opcode 0x10, then the 16-bit value low byte first; for example, 0x0102 gives the payload
 * 10 02 01.
 */
package app.link.command;

public class ShortParameterCommand extends Command2
{
    private final short value;

    public ShortParameterCommand(short value)
    {
        this.value = value;
    }

    @Override
    protected byte[] buildPayload()
    {
        byte[] payload = new byte[3];
        payload[0] = 0x10;
        payload[1] = (byte)(value & 0x00FF);
        payload[2] = (byte)((value >> 8) & 0x00FF);

        return payload;
    }
}
