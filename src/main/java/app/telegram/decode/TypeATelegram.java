package app.telegram.decode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import meter.base.ByteFormat;
import meter.base.ByteReader;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;

/**
 * Format A: a 10-byte first block (L, C, 2 manufacturer bytes, 6 address bytes) with its own
 * 2-byte CRC. Then a second block starting with CI, then 16-byte blocks, each followed by a 2-byte
 * CRC.
 */
public class TypeATelegram extends AbstractTelegram {

    public TypeATelegram() {
    }

    /**
     * Turns the L field into the byte count including CRCs. Example: L=44 leaves 35 bytes, which
     * is 2 full blocks and 3 extra, giving 11 + 36 + 2 + 3 = 52. L=9 gives 11.
     */
    private int calculateWireLength(int iL) {

        int l = iL;

        // Bytes following the first block
        int wireLen = l - 9;

        int nrBlocks = wireLen / 16;
        int nrExtraBytes = wireLen % 16;
        int crcExtraPerIncompleteBlock = 0;
        if (nrExtraBytes > 0) {
            // The last incomplete block is followed by its own 2-byte crc.
            crcExtraPerIncompleteBlock = 2;
        } else {
            nrExtraBytes = 0;
        }

        // Each complete 16-byte block is followed by a 2-byte crc
        int nrOfBytesFrom16bytePayload = 18 * nrBlocks;

        // Add it all together and we have the actual bytes on the wire.
        wireLen = 11 + nrOfBytesFrom16bytePayload + crcExtraPerIncompleteBlock + nrExtraBytes;
        return wireLen;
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

        // The L field does not include itself or the crc bytes
        int wireLen = calculateWireLength(iL);

        // Checked right after reading L, before any other field is read.
        checkLength(wireLen, buffer);

        // C Field
        byte cField = buffer.get();

        // Need to keep track of these for checksum calculation later on
        byte[] manufacturerBytes = ByteReader.readBytes(buffer, 2);
        byte[] addressBytes = ByteReader.readBytes(buffer, 6);

        // get the checksum in the next two bytes
        byte[] crc0Bytes = ByteReader.readBytes(buffer, 2);

        verifyFirstBlock(
                (byte) iL,
                cField,
                manufacturerBytes,
                addressBytes,
                crc0Bytes);

        // Further blocks follow only if bytes remain
        if (buffer.remaining() > 0) {

            // CI Field
            ciField = buffer.get();

            int bucketSize;

            // The second block is CI plus up to 15 data bytes and a CRC. With fewer than 17 bytes
            // left it is the last block, and all but the trailing 2 CRC bytes are data; for
            // example, 10 remaining gives 8 data bytes.
            if (buffer.remaining() < 17) {
                bucketSize = buffer.remaining() - 2;
            } else {
                bucketSize = 15;
            }

            // Get the rest of the second block
            byte[] bucketBytes = ByteReader.readBytes(buffer, bucketSize);

            byte[] crc1Bytes = ByteReader.readBytes(buffer, 2);

            // CI is covered by this CRC but is not added to the collected data.
            verifyBlock(ciField, bucketBytes, crc1Bytes);

            List<Byte> allBytes = new ArrayList<>();
            allBytes.addAll(ByteFormat.intoBytesList(bucketBytes));

            readBlocks(buffer, allBytes);

            ByteBuffer encryptedBuffer = ByteBuffer.wrap(ByteFormat.toByteArray(allBytes));
            // The header is parsed from the reassembled data with CRCs removed, and payload is
            // whatever the header did not consume.
            extensionHeader = createExtensionHeader(ciField, encryptedBuffer);

            this.payload = ByteReader.readBytes(encryptedBuffer, encryptedBuffer.remaining());
        }

        // These fields are set only after every CRC passed. ciField, extensionHeader and payload
        // may already have been set above.
        this.controlField = ControlField.parse(cField);

        this.manufacturerBytes = manufacturerBytes;
        this.serialNumber = MeterUtils.readBcdValue(addressBytes, 0);
        this.version = addressBytes[4];
        this.deviceTypeByte = addressBytes[5];

        this.manufacturerCode = ManufacturerCode.decodeManufacturer(manufacturerBytes);
        this.deviceType = DeviceType.fromCode(this.deviceTypeByte);
        this.meterType = DeviceTypes.lookupDeviceType(this.manufacturerCode, this.version, this.deviceTypeByte);
    }

    public boolean isAccNoReply() {
        // Needs decode() first; controlField is null before that and this throws
        // NullPointerException.
        return controlField.directionBit == MessageDirection.MSG_FROM_PRIMARY_STATION.getCode() && controlField.lowBits == NoReplyKind.ACC_NR.getCode();
    }

    public boolean isSndNoReply() {
        return controlField.directionBit == MessageDirection.MSG_FROM_PRIMARY_STATION.getCode()  && controlField.lowBits == NoReplyKind.SND_NR.getCode();
    }

    public boolean isNoReplyFrame() {
        return isAccNoReply() || isSndNoReply();
    }

    public boolean isDecryptable() {
        // Format A telegrams always report as not decryptable.
        return false;
    }

    private void verifyFirstBlock(byte length,
                                  byte cField,
                                  byte[] manufacturerBytes,
                                  byte[] addressBytes,
                                  byte[] crc0Bytes) throws DeviceTimeoutException {
        // Need to include the L field in CRC calculations
        ByteBuffer crcBuffer = ByteBuffer.allocate(1 + 1 + manufacturerBytes.length + addressBytes.length);
        crcBuffer.put(length);
        crcBuffer.put(cField);
        crcBuffer.put(manufacturerBytes);
        crcBuffer.put(addressBytes);

        // Compute the CRC
        verifyCrc(crcBuffer.array(), crc0Bytes);
    }

    private void verifyBlock(byte ciField, byte[] bucketBytes, byte[] crc1Bytes) throws DeviceTimeoutException {
        ByteBuffer crcBuffer = ByteBuffer.allocate(1 + bucketBytes.length);
        crcBuffer.put(ciField);
        crcBuffer.put(bucketBytes);
        verifyCrc(crcBuffer.array(), crc1Bytes);
    }

    private void readBlocks(ByteBuffer buffer, List<Byte> allBytes) throws DeviceTimeoutException {
        while (buffer.remaining() > 0) {

            // With 18 or more bytes left, a full 16-byte block plus CRC is taken. Otherwise the
            // rest is the last block, with its final 2 bytes as CRC.
            int bucketSize = 16;
            if (buffer.remaining() < 18) {
                bucketSize = buffer.remaining() - 2;
            }

            // Get the next bucket of bytes
            byte[] bucketBytes = ByteReader.readBytes(buffer, bucketSize);

            // Get the checksum in the last 2 bytes
            byte[] crcNBytes = ByteReader.readBytes(buffer, 2);

            // Just calculate and check the checksum for the bucket...
            verifyCrc(bucketBytes, crcNBytes);

            allBytes.addAll(ByteFormat.intoBytesList(bucketBytes));
        }
    }

}
