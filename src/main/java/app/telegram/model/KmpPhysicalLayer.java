package app.telegram.model;

import java.util.ArrayList;
import java.util.List;
import meter.base.ByteFormat;
import meter.base.StringUtil;
import kmp.error.KmpException;

public class KmpPhysicalLayer
{

    public static List<Byte> escape(byte[] data)
    {
        final List<Byte> destination = new ArrayList<>();
        for (byte b : data) {
            // bytes with a framing meaning are sent as 0x1B followed by their complement
            if (b == (byte) 0x80
                    || b == 0x06
                    || b == 0x0D
                    || b == 0x1B
                    || b == 0x40)
            {
                // Example: 0x06 is sent as 1B F9, 0x0D as 1B F2, and 0x1B itself as 1B E4.
                destination.add((byte) 0x1B);
                destination.add((byte)~b);
            } else {
                destination.add(b);
            }
        }
        return destination;
    }

    public static byte[] unescape(byte[] data)
    {
        List<Byte> destination = new ArrayList<>();
        boolean escapeNext = false;
        for (byte b : data) {
            // escape never emits 1B right after 1B, so every 0x1B here starts an escape. A 0x1B
            // that is the last byte is dropped.
            if (b == 0x1B) {
                escapeNext = true;
                continue;
            }
            if (escapeNext) {
                destination.add((byte)~b);
                escapeNext = false;
            } else {
                destination.add(b);
            }
        }
        return ByteFormat.toByteArray(destination);
    }



    /**
     * The logical link layer containing the data of this physical layer.
     */
    private KmpLinkLayer linkLayer;

    /**
     * Gets a value indicating whether this payload is a response.
     */
    public boolean isResponse;

    /**
     * The logical link layer containing the data of this physical layer.
     */
    public void setLinkLayer(KmpLinkLayer value)
    {
        if (value == null) throw new IllegalArgumentException("value");
        this.linkLayer = value;
    }
    public KmpLinkLayer getLinkLayer()
    {
        return this.linkLayer;
    }

    /**
     * Returns the string representation of this physical layer.
     *
     * @returns The string representation.
     */
    @Override
    public String toString()
    {
        try
        {
            return String.format("KmpDataPhysicalLayer: %s%s%sIsResponse: %s",
                StringUtil.SEPARATOR, ByteFormat.toHex(getLinkLayer().encode()), StringUtil.SEPARATOR, isResponse);
        }
        catch (Exception ex)
        {
            return String.format("KmpDataPhysicalLayer: %s%s%sIsResponse: %s",
                StringUtil.SEPARATOR, "[Invalid LinkLayer]", StringUtil.SEPARATOR, isResponse);
        }
    }

    /**
     * Reads a frame, including its SOF and its last (EOF) byte, into this instance.
     */
    public void decode(byte[] data) throws Exception
    {
        if (data == null) throw new IllegalArgumentException("data");
        KmpBuffer buffer = new KmpBuffer(data);
        buffer.requireAvailable(1);
        byte sof = (byte)buffer.getBytes().get(0);
        // 0x40 starts a response, 0x80 a command
        if (!(sof == 0x40 || sof == (byte) 0x80))
        {
            throw new KmpException("Invalid SOF in frame: " + sof);
        }
        this.isResponse = sof == 0x40;
        // The SOF is removed so the link layer sees only its own bytes.
        buffer.removeBytes(0, 1);
        buffer.requireAvailable(1);

        this.linkLayer = new KmpLinkLayer();
        // The last byte is taken as EOF and left out, and its value is not checked. Only the bytes
        // between SOF and EOF are unescaped.
        byte[] linkLayerData = buffer.readBytes(buffer.remaining() - 1);
        this.linkLayer.decode(unescape(linkLayerData));
    }

    /**
     * Encodes this physical layer into a frame.
     */
    public byte[] encode()
    {
        KmpBuffer buffer = new KmpBuffer();
        // Only the link layer is escaped, so SOF and the 0x0D EOF stay unique within the frame.
        buffer.writeByte(this.isResponse ? (byte) 0x40 : (byte) 0x80);
        buffer.writeList(escape(this.linkLayer.encode()));
        buffer.writeByte((byte) 0x0D);
        return buffer.toByteArray();
    }

}
