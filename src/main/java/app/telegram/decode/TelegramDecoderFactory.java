package app.telegram.decode;

import app.errors.DataException;

/// The TelegramDecoderFactory class. Builds an apropriate  Telegram Decoder for the received Telegram Header.
public class TelegramDecoderFactory {
    /// The class indexce by control-information byte.
    private static final java.util.Hashtable<Byte, Class> decoderClassByCi = new java.util.Hashtable<Byte, Class>();

    static {
        // 0x78 and 0x79 share one decoder class. The values match Telegram's decimal CI lists.
        decoderClassByCi.put((Byte) (byte) 0x7A, PlainAppLayer.class);
		decoderClassByCi.put((Byte) (byte) 0x78, NoHeaderAppLayer.class);
		decoderClassByCi.put((Byte) (byte) 0x79, NoHeaderAppLayer.class);
        decoderClassByCi.put((Byte) (byte) 0x72, FixedDataBlock.class);
    }

    /// Create a Telegram Decoder. The decoder type depends on the control-information byte.
    /// \param header Telegram Header
    /// \return Apropriate Decoder builder instance
    public FrameDecoder createDecoder(AbstractTelegram header) throws DataException, IllegalAccessException, InstantiationException {
		// An extension header takes precedence over the CI lookup.
		if (header.extensionHeader != null) {
			return new DllFrameDecoder(header);
		}
		Class dtype = decoderClassByCi.get((Byte) header.ciField);
		if (dtype == null) {
			// Any CI not listed above ends in DataException.
			throw new DataException(String.format("CI field %1s is not supported.", header.ciField));
		}

		// Each call makes a new instance through the no-argument constructor.
		return new TelegramDecoder(header, (EncryptedFrame) dtype.newInstance());
    }
}
