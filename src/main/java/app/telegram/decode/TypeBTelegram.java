package app.telegram.decode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import meter.base.ByteFormat;
import meter.base.ByteReader;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;

/**
 * Format B: the first CRC covers L through the end of the second block, CI included. Later blocks
 * carry their own CRC.
 */
public class TypeBTelegram extends AbstractTelegram {

    public TypeBTelegram() {
    }

    @Override
    public void decode(byte[] payload) throws DeviceException {

        if (payload == null) {
            throw new IllegalArgumentException("payload");
        }

        int iL;
        ByteBuffer buffer = ByteBuffer.wrap(payload);

        // L Field
        iL = buffer.get();
        iL &= 0xFF;
        // Unlike format A, L is passed to checkLength unchanged.
        checkLength(iL, buffer);

        // C Field
        byte cField = buffer.get();

        // Need to keep track of these for checksum calculation later on
        byte[] manufacturerBytes = ByteReader.readBytes(buffer, 2);
        byte[] addressBytes = ByteReader.readBytes(buffer, 6);

        // CI Field
        ciField = buffer.get();

        // The second block holds at most 115 bytes
        int bucketSize = Math.min(115, iL - 12);

        // Get the data bytes of the second block
        byte[] bucketBytes = ByteReader.readBytes(buffer, bucketSize);

        byte[] crc1Bytes = ByteReader.readBytes(buffer, 2);

        // Calculate and check the checksum for the first two blocks
        verifyFrameCrc(
                (byte)iL,
                cField,
                manufacturerBytes,
                addressBytes,
                ciField,
                bucketBytes,
                crc1Bytes);

        // Take the bytes from the buffer and
        // store them as an initial list for the
        // next blocks to join in...
        List<Byte> allBytes = new ArrayList<>();
        // CI is not part of the collected data.
        allBytes.addAll(ByteFormat.intoBytesList(bucketBytes));

        // Extract the extra blocks if present
        readExtraBlocks(iL, buffer, allBytes);

        // Re-align for further reading
        ByteBuffer encryptedBuffer = ByteBuffer.wrap(ByteFormat.toByteArray(allBytes));

        this.controlField = ControlField.parse(cField);

        this.manufacturerBytes = manufacturerBytes;
        this.serialNumber = MeterUtils.readBcdValue(addressBytes, 0);
        this.version = addressBytes[4];
        this.deviceTypeByte = addressBytes[5];

        // Parsed from data with CRCs removed; payload is whatever the header left.
        extensionHeader = createExtensionHeader(ciField, encryptedBuffer);

        this.payload = ByteReader.readBytes(encryptedBuffer, encryptedBuffer.remaining());

        this.manufacturerCode = ManufacturerCode.decodeManufacturer(manufacturerBytes);
        this.deviceType = DeviceType.fromCode(this.deviceTypeByte);
        this.meterType = DeviceTypes.lookupDeviceType(this.manufacturerCode, this.version, this.deviceTypeByte);
    }

    /**
     * In type B, the CI code is included in the CRC calculation.
     * All other blocks do NOT include the CI byte.
     */
    private void verifyFrameCrc(
            byte length,
            byte cField,
            byte[] manufacturerBytes,
            byte[] addressBytes,
            byte ciField,
            byte[] bucketBytes,
            byte[] crcBytes) throws DeviceTimeoutException {

        // Need to include the L field in CRC calculations
        ByteBuffer crcBuffer = ByteBuffer.allocate(
                1
                + 1
                + manufacturerBytes.length
                + addressBytes.length
                + 1
                + bucketBytes.length);

        // The put order must match the order the bytes appear on the wire, or the CRC will not
        // match.
        crcBuffer.put(length);
        crcBuffer.put(cField);
        crcBuffer.put(manufacturerBytes);
        crcBuffer.put(addressBytes);
        crcBuffer.put(ciField);
        crcBuffer.put(bucketBytes);

        // Just calculate and check the checksum for the bucket...
        verifyCrc(crcBuffer.array(), crcBytes);
    }

    /**
     * At most one extra block is read, with L - 129 data bytes: 127 bytes counted by L precede it,
     * plus its own 2-byte CRC. Example: L=150 gives 21 data bytes.
     */
    private void readExtraBlocks(int dataFieldLength, ByteBuffer buffer, List<Byte> allBytes) throws DeviceTimeoutException {

        // The bucket holds a maximum 115-bytes so if the data length is longer, then we will have a more blocks...
        if (dataFieldLength >= 128) {

            int lastBucketDataFieldLength = dataFieldLength - 129;
            byte[] bucketBytes = ByteReader.readBytes(buffer, lastBucketDataFieldLength);

            // Get the checksum in the last 2 bytes
            byte[] crcNBytes = ByteReader.readBytes(buffer, 2);

            // Just calculate and check the checksum for the bucket...
            verifyCrc(bucketBytes, crcNBytes);

            // Append to list...
            allBytes.addAll(ByteFormat.intoBytesList(bucketBytes));
        }
    }

}
