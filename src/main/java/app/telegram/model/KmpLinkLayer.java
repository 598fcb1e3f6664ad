package app.telegram.model;

import meter.base.ByteStream;
import meter.base.CrcKmpBytes;
import meter.base.ByteFormat;
import meter.base.StringUtil;
import kmp.error.KmpException;
import kmp.message.ApplicationLayerAckAddress;
import kmp.message.KmpAddress;
import kmp.message.KmpVersion;
import kmp.message.Version3ExtendedAddress;

/**
 * The logical link layer of the KMP; including the address encoding data and the internal data.
 */
public class KmpLinkLayer
{

    /// <summary>
    /// Gets or sets the address payload of this KmpDataLinkLayer.
    /// </summary>
    public KmpPayload Payload;

    /// <summary>
    /// Gets or sets the data for this KmpDataLinkLayer.
    /// </summary>
    public KmpBuffer Data;

    /**
     * Frame body is the address payload, the data, then two CRC bytes computed over everything
     * before them.
     */
    public byte[] encode()
    {
        KmpBuffer buffer = new KmpBuffer();
        this.Payload.write(buffer);
        // put in the remaining data
        buffer.writeList(Data.getBytes());
        // insert CRC
        buffer.writeBytes(CrcKmpBytes.crcKmpSwapped(ByteFormat.toByteArray(buffer.getBytes())));
        // The 200-byte limit includes the CRC but is checked before escaping, so the sent frame
        // can be longer.
        if (buffer.getBytes().size() > 200)
        {
            throw new IllegalArgumentException("KMP max frame length of 200 exceeded");
        }
        return buffer.toByteArray();
    }

    @Override
    public String toString()
    {
        return String.format("KmpDataLinkLayer: %s%s%s%s",
                StringUtil.SEPARATOR, Payload, StringUtil.SEPARATOR, Data);
    }

    /// <summary>
    /// Reads data into this instance. The data must contain an address payload and a KMP payload.
    /// </summary>
    public void decode(byte[] data) throws Exception
    {
        if (data == null) throw new IllegalArgumentException("data");

        KmpBuffer buffer = new KmpBuffer(data);
        buffer.requireAvailable(1);

        // The CRC is checked before any field is parsed, using the last two bytes.
        checkCrc(buffer);

        // a first byte of 0xFE selects a versioned address; the version is in the second byte
        if (buffer.getBytes().get(0) != (byte) 0xFE) {
            // Any first byte other than 0xFE means a plain address.
            this.Payload = new KmpAddress();
        } else {
            buffer.requireAvailable(2);
            // The version byte is peeked by absolute position. The address payload's read() still
            // starts from the first byte.
            byte versionValue = buffer.getBytes().get(1);
            KmpVersion version = KmpVersion.Version1.convert(versionValue);
            switch (version) {
                case Version1:
                    this.Payload = new ApplicationLayerAckAddress();
                    break;
                case Version3:
                    this.Payload = new Version3ExtendedAddress();
                    break;
                default:
                    throw new KmpException(String.format("KMP extended address version unknown: %x", versionValue));
            }
        }
        // reads the address payload; a KMP address, or an Ack address
        Payload.read(buffer);
        // read rest of data, leaving out the two CRC bytes
        this.Data = new KmpBuffer(buffer.readBytes(buffer.remaining() - 2));
    }

    /**
     * Compares the last two bytes with the CRC of all bytes before them. It does not move the read
     * position.
     */
    public static void checkCrc(ByteStream buffer) throws Exception
    {
        buffer.requireAvailable(2);
        byte[] actualCrc = ByteFormat.toByteArray(buffer.getBytes().subList(buffer.getBytes().size() - 2, buffer.getBytes().size()));
        byte[] expectedCrc = CrcKmpBytes.crcKmpSwapped(ByteFormat.toByteArray(buffer.getBytes().subList(0, buffer.getBytes().size() - 2)));
        if (expectedCrc[0] != actualCrc[0] || expectedCrc[1] != actualCrc[1])
        {
            throw new KmpException("Input data does not have a valid CRC");
        }
    }

}
