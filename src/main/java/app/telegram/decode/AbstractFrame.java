package app.telegram.decode;

import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import java.nio.ByteBuffer;
import meter.base.Crc16;

/// Abstract WM-Bus Frame implementation. Inherit to add support a specific Frame type.
public abstract class AbstractFrame implements WMBusFrame {

    /// The M-Bus draft CRC checksum
    protected static Crc16 draftChecksum = new Crc16(Crc16.CrcPreset.MBusDraft);

    /// The C-mode CRC checksum
    protected static Crc16 mbusChecksum = new Crc16(Crc16.CrcPreset.MBus);
    /// The raw byte array that was used to decode this frame.
    protected byte[] rawBytes;
    /**
     * Filled by parseFrame or, on first use, by getTelegram.
     */
    protected Telegram telegram;

    public static enum ExtensionType {
        Undefined,
        Ext1,
        Ext2,
        Ext3,
    }

    protected RadioMode radioMode = RadioMode.ModeC;

    /// Returns true if the frame is unencrypted.
    /// \return true for this base implementation
    @Override
    public boolean isUnencrypted() {
        return true;
    }

    /// Creates a new frame from the given frame format.
    /// \param frameFormat the transport frame format (Link Layer frame structure) expected to be received.
    /// \param radioMode the radio mode
    /// \param rawBytes  raw bytes according to the frameFormat Layer Structure.
    /// \return a new MBusTransport object instance
    public static WMBusFrame createFrame(FrameFormat frameFormat, RadioMode radioMode, byte[] rawBytes) throws DeviceException {
        // A null buffer is rejected before any format is tried.
        if (rawBytes == null) {
            throw new IllegalArgumentException("payload is null");
        } else {
            WMBusFrame result;

            switch (frameFormat) {
                // Type A has no fallback, so any decode failure propagates. radioMode is set only
                // after decode.
                case FrameFormatA: {
                    TypeATelegram telegram = new TypeATelegram();
                    telegram.rawBytes = rawBytes;
                    telegram.decode(rawBytes);
                    telegram.radioMode = radioMode;
                    result = telegram;
                    return result;
                }
                // Unknown formats fall through to type B. Only DeviceTimeoutException, which
                // DraftFrame.decode raises on a length CRC mismatch, leads to the draft attempt.
                // Other exceptions, and a failed draft, propagate.
                case FrameFormatB:
                case FrameUnknown:
                    // If we don't know the frame type try type B first
                    // If that doesn't work, try draft
                    TypeBTelegram frameB;
                    try {
                        frameB = new TypeBTelegram();
                        frameB.rawBytes = rawBytes;
                        frameB.decode(rawBytes);
                        frameB.radioMode = radioMode;
                        result = frameB;
                    } catch (DeviceTimeoutException ex) {
                        DraftFrame frameDraft = new DraftFrame();
                        frameDraft.rawBytes = rawBytes;
                        frameDraft.decode(rawBytes);
                        frameDraft.radioMode = radioMode;
                        result = frameDraft;
                    }
                    break;
                case FrameDraft:
                    DraftFrame frameDraft = new DraftFrame();
                    frameDraft.rawBytes = rawBytes;
                    frameDraft.decode(rawBytes);
                    frameDraft.radioMode = radioMode;
                    result = frameDraft;
                    break;
                default:
                    throw new DeviceException(String.format("MBusTransport mode is not supported, was: %s", frameFormat));
            }

            return result;
        }
    }

    @Override
    public Telegram getTelegram() throws DeviceException, DataException, IllegalAccessException, InstantiationException {
        // The first call parses with a null key and caches the result. parseFrame always reparses
        // and replaces the cache.
        if (telegram == null) {
            telegram = parseTelegram(null);
        }

        return telegram;
    }

    /// Gets the raw bytes that were decoded into this frame.
    ///
    /// \return The raw bytes.
    @Override
    public final byte[] getRawBytes() {
        // Returns the raw frame bytes as they stand.
        return rawBytes;
    }

    @Override
    public void parseFrame(byte[] linkKey) throws DeviceException, DataException, IllegalAccessException, InstantiationException {
        telegram = parseTelegram(linkKey);
    }

    /// Verifies the length.
    ///
    /// \param lField   length of the telegram
    /// \param reader frame reader instance for remaining Telegram data.
    /// \exception DeviceException if L-Field does not match MBusTransport payload length
    protected void checkLength(int lField, ByteBuffer reader)
            throws DeviceException {
        // lField must equal the bytes left after the L-field. For example, a 30-byte buffer has 29
        // left after the first read, so lField must be 29.
        if (lField != reader.remaining()) {
            throw new DeviceException(String.format("Message lField remaining does not match L-Field. Remaining bytes:%d, L-Field:%d", reader.remaining(), lField));
        }
    }

    /// Transform the control byte into a extension type value.
    /// \param ci The control information Code
    /// \return The extension type
    public static ExtensionType extensionFor(byte ci) {
        ExtensionType result = ExtensionType.Undefined;
        // Only 0x8C, 0x8D and 0x8E map to an extension; every other value is Undefined.
        switch (ci) {
            case (byte) 0x8c:
                result = ExtensionType.Ext1;
                break;
            case (byte) 0x8d:
                result = ExtensionType.Ext2;
                break;
            case (byte) 0x8e:
                result = ExtensionType.Ext3;
                break;
            default:
                result = ExtensionType.Undefined;
                break;
        }

        return result;
    }

    public static boolean verifyDraftCrc(byte[] data, int offset, int length) {
        // Callers pass data with its two trailing CRC bytes included. The check passes only when
        // the checksum over that whole range is zero.
        byte[] ch = draftChecksum.checksumRange(data, offset, length);

        return (int) ch[1] == 0 && (int) ch[0] == 0;
    }

    /// Parses the telegram.
    /// \param linkKey link key
    /// \return Telegram
    protected abstract Telegram parseTelegram(byte[] linkKey)
            throws DeviceException, DataException, IllegalAccessException, InstantiationException;

}
