/*
 * Encodes an installation id and optional text: opcode 0x03, then the low 16 bits of id with the
 * low byte first, then the text's bytes in reverse order.
 */
package app.link.command;

import meter.base.ByteArrays;
import meter.base.MeterCharsets;

public class InstallationCommand extends Command2
{
    private final int id;
    private final String text;

    public InstallationCommand(int id, String text)
    {
        this.id = id;
        this.text = text;
    }

    @Override
    protected byte[] buildPayload()
    {
        if(text!=null && text.length() > 63)
        {
            throw new IllegalArgumentException("Installation text must be at maximum 63 characters");
        }

        // Null or empty text adds no text bytes, so the payload is just the three header bytes;
        // for example, id 0x1234 gives 03 34 12.
        byte[] textBytes = new byte[0];

        if(text != null && text.length() > 0)
        {
            textBytes = text.getBytes(MeterCharsets.DEFAULT);
            ByteArrays.reverseInPlace(textBytes);
        }

        byte[] payload = new byte[3+textBytes.length];

        payload[0] = 0x03;
        payload[1] = (byte)(id & 0x00FF);
        payload[2] = (byte)((id >> 8) & 0x00FF);

        System.arraycopy(textBytes, 0, payload, 3, textBytes.length);

        return payload;
    }
}
