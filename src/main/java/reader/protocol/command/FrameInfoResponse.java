package reader.protocol.command;

import app.telegram.decode.FrameFormat;
import app.telegram.decode.RadioMode;
import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * PUSH_DATA: (part of) a radio telegram the converter heard. Data:
 * packet header (b0-5 part count, b6 last part, b7 sync) | mode info (b0-3 frame format, b4-7
 * radio mode) | frame control type | keyB | rssi (checksum) | wM-Bus bytes from offset length.
 */
public class FrameInfoResponse extends TelegramSnapshot {
    private static final int HEADER_LENGTH = 5;

    public final PacketHeader header;
    public final ModeInfo modeInfo;
    public final FrameControl frameControl;
    public final byte keyB;
    public final byte checksum;
    public final int length;

    public FrameInfoResponse(Frame frame) {
        super(frame);
        header = new PacketHeader(byteAt(0));
        modeInfo = new ModeInfo(byteAt(1));
        frameControl = new FrameControl(byteAt(2));
        keyB = byteAt(3);
        checksum = byteAt(4);
        length = HEADER_LENGTH;
    }

    private byte byteAt(int index) {
        return data.length > index ? data[index] : 0;
    }

    public static class PacketHeader {
        public final int count;
        public final boolean lastPart;
        public final boolean syncFlag;

        PacketHeader(byte b) {
            count = b & 0x3f;
            lastPart = (b & 0x40) != 0;
            syncFlag = (b & 0x80) != 0;
        }
    }

    public static class ModeInfo {
        public final FrameFormat frameType;
        public final RadioMode modeType;

        ModeInfo(byte b) {
            frameType = FrameFormat.fromCode((byte) (b & 0x0f));
            modeType = RadioMode.fromCode((byte) ((b >> 4) & 0x0f));
        }
    }

    public static class FrameControl {
        public final byte type;

        FrameControl(byte b) {
            type = b;
        }
    }
}
