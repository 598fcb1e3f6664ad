package app.telegram.decode;

import app.errors.DeviceException;

/// The TelegramDecoder class.
/// Decodes Appliaction Layer of AbstractTelegram object.
/// \typeparam TMBusAppHeader an EncryptedFrame subtype.
public class TelegramDecoder<TMBusAppHeader extends EncryptedFrame> implements FrameDecoder {

    /// The base AbstractTelegram.
    private final AbstractTelegram header;

    /// This device header. Parsed type.
    private final TMBusAppHeader appHeader;

    /// Create new TelegramDecoder instance from the given arguments.
    /// \param header base AbstractTelegram
    public TelegramDecoder(AbstractTelegram header, TMBusAppHeader appHeader) {
        this.header = header;
        this.appHeader = appHeader;
    }

    /// Determine if header contains a key.
    /// \return true if header contains key
    @Override
    public boolean hasKey() throws DeviceException {
        // A fresh reader over header.payload is made on each call, so hasKey and decode never
        // share a read position.
        FrameReader reader = new FrameReader(header.payload);
        appHeader.configure(reader);
        boolean result = appHeader.hasKey();

        return result;
    }

    /// Decodes Application Layer with the given link key.
    /// \param linkKey link key
    @Override
    public Telegram decode(byte[] linkKey) throws DeviceException {
        FrameReader reader = new FrameReader(header.payload);
        appHeader.configure(reader);
        byte[] encryptedData;
        try {
            // Everything left after configure is handed to decrypt.
            encryptedData = reader.readBytes(reader.remaining());
        } catch (Exception e) {
            throw new DeviceException("could not get bytes", e);
        }

        byte[] applicationLayer = appHeader.decrypt(linkKey, header.getManufacturerId(), (long) header.serialNumber, header.version, header.deviceTypeByte, encryptedData);
        // App-header values win, and the link header is used only when they are null.
        Byte medium = appHeader.getMedium();
        if (medium == null) {
            medium = header.deviceTypeByte;
        }
        Short manufacturer = appHeader.getManufacturer();
        if (manufacturer == null) {
            manufacturer = header.getManufacturerId();
        }

        ParserContextBuilder builder = new ParserContextBuilder();
        // The medium byte becomes the device type code, and the Short manufacturer value
        // becomes the manufacturer id.
        builder.setDeviceType(DeviceType.fromCode((byte)(int)medium));
        builder.setManufacturerId(manufacturer);
        builder.setRadioMode(header.radioMode);
        // Passing the header also sets lenient when it is a DraftFrame.
        builder.setTransport(header);

        ParserContext context = builder.build();
        // Offset 0: records start at the first byte of the decrypted layer.
        Telegram result = new Telegram(applicationLayer, header.ciField, 0, context);

        return result;
    }
}
