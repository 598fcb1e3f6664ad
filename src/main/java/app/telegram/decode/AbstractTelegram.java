package app.telegram.decode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import meter.base.ByteStringDecoder;
import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import app.devices.MeterModel;

/**
 * Header fields and accessors shared by the frame formats. Subclasses fill the fields in decode(),
 * and until then the accessors return nulls or defaults.
 */
public abstract class AbstractTelegram extends AbstractFrame {

    protected int serialNumber;
    protected DeviceType deviceType;
    protected byte[] payload;
    protected byte version;
    protected byte[] manufacturerBytes;
    protected ControlField controlField;
    protected ExtensionHeader extensionHeader;
    protected String manufacturerCode;
    protected MeterModel meterType;
    protected byte deviceTypeByte;
    protected byte ciField;

    public AbstractTelegram() {
    }

    @Override
    protected Telegram parseTelegram(byte[] payload) throws DeviceException,
            DataException, IllegalAccessException, InstantiationException {

        // A new decoder is created on every call, so each call decodes the payload again.
        return new TelegramDecoderFactory()
                .createDecoder(this)
                .decode(payload);
    }

    @Override
    public meter.decode.values.Telegram getRecords() throws Exception {
        return new meter.decode.values.Telegram(telegram);
    }

    /**
     * @return the time in minutes from the extension header, or -1
     */
    @Override
    public int getTimeMinutes() {

        // Unknown manufacturer codes return -1
        if (!ManufacturerCheck.isKnownCode(getManufacturerId())) {
            return -1;
        }

        // Room sensors are excluded
        if (meterType == MeterModel.RoomSensor) {
            return -1;
        }

        // Only SecuredExtensionHeader sets timeMinutes; plain and short headers keep the default
        // -1.
        if (extensionHeader != null) {
            return extensionHeader.timeMinutes;
        } else {
            return -1;
        }
    }

    /**
     * Get the manufacturer code
     * @return String
     */
    @Override
    public String getManufacturerCode() {
        return this.manufacturerCode;
    }

    /**
     * Indicate whether the telegram is encrypted
     * @return true if encrypted, false otherwise
     */
    @Override
    public boolean isEncrypted() {
        // hasSessionFlag is taken from the header's flags byte by ExtensionHeader.
        return extensionHeader != null
                && extensionHeader.hasSessionFlag;
    }

    /**
     *
     * @return the serial number
     */
    @Override
    public long getSerialNumber() {
        return this.serialNumber;
    }

    /**
     *
     * @return the version
     */
    @Override
    public byte getVersion() {
        return version;
    }

    /**
     *
     * @return true if telegram is secured, false otherwise
     */
    @Override
    public boolean isSecured() {
        return telegram != null && telegram.encrypted;
    }

    /**
     * Picks the header class from the CI field, or returns null when the CI field has no extension
     * header. Each constructor consumes its bytes from mBusFrame, so what remains afterwards is
     * the payload.
     */
    protected ExtensionHeader createExtensionHeader(byte ciField, ByteBuffer mBusFrame) {

        ExtensionHeader header;

        switch (AbstractFrame.extensionFor(ciField)) {
            case Ext1:
                header = new ExtensionHeader(mBusFrame);
                break;

            case Ext2:
                header = new SecuredExtensionHeader(mBusFrame);
                break;

            case Ext3:
                header = new ShortExtensionHeader(mBusFrame);
                break;

            default:
                header = null;
        }

        return header;
    }

    /**
     * @return the manufacturer bytes
     */
    @Override
    public byte[] getManufacturerBytes() {
        // Returns the manufacturer bytes, not the payload field; getManufacturerId and
        // DeviceResponseDecoder rely on this.
        return manufacturerBytes;
    }

    /**
     * Get the two bytes at the telegram's offset.
     * @return byte[]
     */
    @Override
    public byte[] getCrc() {

        byte[] headers = new byte[2];
        // Needs a parsed telegram with two bytes at offset; a null telegram throws
        // NullPointerException.
        headers[0] = telegram.rawBytes[telegram.offset];
        headers[1] = telegram.rawBytes[telegram.offset + 1];

        return headers;
    }

    /**
     * Device type is defined/deduced during decoding
     * @return the deviceType
     */
    @Override
    public DeviceType getDeviceType() {
        return deviceType != null ? deviceType : DeviceType.UnknownDeviceType;
    }


    /**
     * Get the device type, preferring the one from the decoded telegram
     * @return MeterModel
     */
    @Override
    public MeterModel getMeterModel() {

        MeterModel type = MeterModel.Unknown;

        // A decoded model other than Unknown wins. Otherwise meterType from the header is
        // returned, which is null before decode().
        if (telegram != null) {
            type = telegram.meterModel;
            if (type != MeterModel.Unknown) {
                return type;
            }
        }

        return meterType;
    }

    /**
     * @return the device type byte
     */
    @Override
    public byte getDeviceTypeByte() {
        return deviceTypeByte;
    }

    /**
     * @return the manufacturer bytes as a little-endian short
     */
    public short getManufacturerId() {
        // Needs at least two manufacturer bytes. Little-endian, so {0x34, 0x12} gives 0x1234.
        return ByteBuffer.wrap(getManufacturerBytes()).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Whether the frame is encrypted and needs a key
     * @return true if the application layer is encrypted, otherwise false
     * @throws DeviceException
     */
    @Override
    public boolean hasKey() throws DeviceException, DataException,
            IllegalAccessException, InstantiationException {

        return new TelegramDecoderFactory()
                .createDecoder(this)
                .hasKey();
    }

    protected void verifyCrc(byte[] bytes, byte[] expectedCrc) throws DeviceTimeoutException {

        byte[] calculatedCrc = AbstractFrame.mbusChecksum.compute(bytes);

        // Compares crosswise: expected[1] against calculated[0], and expected[0] against
        // calculated[1]. The received CRC is thus in the opposite byte order to compute()'s
        // output. Any mismatch throws DeviceTimeoutException.
        int hi1 = expectedCrc[1];
        int hi2 = calculatedCrc[0];
        int lo1 = expectedCrc[0];
        int lo2 = calculatedCrc[1];
        if (hi1 != hi2 || lo1 != lo2) {
            throw new DeviceTimeoutException(String.format("CRC check failed. Expected:%s, but was:%s", ByteStringDecoder.toHex(calculatedCrc), ByteStringDecoder.toHex(expectedCrc)));
        }
    }

}
