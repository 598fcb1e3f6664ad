/*
 * One framed record: a 5-byte header of type, frame id and payload length, followed by the
 * payload. toBytes writes it little-endian, and readFrom reads the same layout in whatever byte
 * order the caller's buffer uses.
 */
package app.link.fragment;

import meter.base.ByteArrays;
import meter.base.ByteReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class KmpFrame
{
    private byte[] data;
    private byte type;
    private short frameId;

    public KmpFrame()
    {
        data = new byte[0];
    }

    public List<Byte> toBytes()
    {
        ByteBuffer buffer = ByteBuffer.allocate(5 + data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Type 0x02, id 1 and payload AA BB serialize to 02 01 00 02 00 AA BB.
        buffer.put(type);
        buffer.putShort(frameId);
        buffer.putShort((short)data.length);
        buffer.put(data);

        return ByteArrays.toList(buffer.array());
    }

    public byte getType()
    {
        return type;
    }

    public short getFrameId()
    {
        return frameId;
    }

    public byte[] getData()
    {
        return data;
    }

    public KmpFrame(byte type, short id, byte[] data)
    {
        if(data == null) throw new IllegalArgumentException("kmpFrame");
        if(data.length > MAX_PAYLOAD_SIZE) throw new IllegalArgumentException("kmpFrame - Maximum length exceeded");

        this.type = type;
        this.frameId = id;
        this.data = data;
    }

    /**
     * Caps the payload so its length fits the signed short written into the header.
     */
    private static final int MAX_PAYLOAD_SIZE = Short.MAX_VALUE; // 0x7FFF

    public void readFrom(ByteBuffer buffer)
    {
        if (buffer == null) throw new IllegalArgumentException("data");

        type = buffer.get();
        frameId = buffer.getShort();
        data = ByteReader.readBytes(buffer, buffer.getShort());
    }
}
