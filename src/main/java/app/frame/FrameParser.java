package app.frame;

import telegram.CommandCode;
import telegram.DebugCommandCode;
import telegram.ExtendedCommandCode;
import telegram.Frame;
import telegram.TelegramSnapshot;
import reader.protocol.command.ByteResponse;
import reader.protocol.command.ConfigResponse;
import reader.protocol.command.ErrorResponse;
import reader.protocol.command.FrameInfoResponse;
import reader.protocol.command.HeaderResponse;
import reader.protocol.command.IntResponse;
import reader.protocol.command.NakResponse;
import reader.protocol.command.PlaceholderResponse;
import reader.protocol.command.ProbeResponse;
import reader.protocol.command.ShortResponse;
import reader.protocol.command.StateResponse;
import reader.protocol.command.StringResponse;
import reader.protocol.command.VersionResponse;
import meter.base.ByteArrays;
import meter.base.Crc16;
import app.errors.FrameException;
import reader.protocol.command.AckResponse;
import reader.protocol.command.CancelResponse;
import reader.protocol.command.TimeoutResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits raw bytes into CRC-checked KMP frames and maps each one to a typed response snapshot.
 */
public class FrameParser {
    private static Crc16 cipher = new Crc16(Crc16.CrcPreset.KmRf);

    /**
     * Returns the CRC of the range with its bytes reversed, so checkFrame can compare them in the
     * order they appear at the end of a frame.
     */
    public static byte[] transform(byte[] frame, int start, int len) {
        byte[] result = cipher.checksumRange(frame, start, len);
        ByteArrays.reverseInPlace(result);
        return result;
    }

    /**
     * Detects and splits native KMP frames from a byte array, validating them by checking the frame CRC.
     * @param data Byte data to parse from
     * @return Detected frames.
     */
    public static List<Frame> splitFrames(byte[] data) throws FrameException {
        List<Frame> frames = new ArrayList<>();
        // At least a start byte and a length byte are needed.
        if (data.length < 2)
            return frames;

        int i = 0;
        while (true) {
            byte b = data[i];
            // Frame start byte, followed by the frame length
            if (b == 75) {
                // The length byte is signed, so values above 127 read as negative and end the
                // scan. The length counts from the start byte and includes the two CRC bytes. For
                // example, length 10 at offset 3 spans bytes 3 to 12, with the CRC in bytes 11 and
                // 12.
                int frameLen = data[i + 1];
                // A bad length, a truncated frame or a CRC mismatch ends the scan. Frames found so
                // far are returned, and later bytes are not searched.
                if (frameLen < 2)
                    return frames;

                int newFrameStart = i + frameLen;

                if (newFrameStart > data.length)
                    return frames;

                if (!checkFrame(data, i, frameLen))
                    return frames;

                byte[] frame = Arrays.copyOfRange(data, i, newFrameStart);
                frames.add(new Frame(frame));

                // Scanning resumes right after the accepted frame.
                i = newFrameStart;
            } else {
                i++;
            }

            // Stops once fewer than two bytes remain, which keeps data[i + 1] in bounds.
            if (i + 1 >= data.length)
                break;
        }

        return frames;
    }

    /**
     * Detects and parses telegrams from raw native KMP frames.
     * @param data Raw KMP frame data
     * @return Parsed meter telegrams
     */
    public static List<TelegramSnapshot> parseFrames(byte[] data) {
        List<TelegramSnapshot> items = new ArrayList<>();
        try {
            List<Frame> frames = splitFrames(data);
            for (Frame frame : frames) {
                // Frames with unsupported command codes give null and are skipped.
                TelegramSnapshot result = parseFrame(frame);
                if (result != null) {
                    items.add(result);
                }
            }
        } catch (Exception e) {
            // On failure the telegrams parsed so far are returned.
        }

        return items;
    }

    /**
     * Parses a KMP {@link Frame} to a {@link TelegramSnapshot} if its supported.
     * @param frame KMP frame to parse
     * @return Resulting telegram, if any.
     */
    public static TelegramSnapshot parseFrame(Frame frame) {
        // An invalid frame can't be parsed.
        if (frame == null || frame.applicationLayer == null) {
            return null;
        }

        // Check which command code is in the KMP application layer
        CommandCode code = CommandCode.fromCode(frame.applicationLayer.command);
        // Unknown command codes yield null.
        if (code == null) {
            return null;
        }

        // Parse the frame into an appropriate type, depending on the command code.
        switch (code) {
            case WHO_IS:
                return new VersionResponse(frame);

            case WRITE_TO_EEPROM:
                return new CancelResponse(frame);

            case WRITE_TO_EEPROM_EXTENDED_ADDRESS:
                return new TimeoutResponse(frame);

            case BOOTLOAD:
                return new ProbeResponse(frame);
            case BOOTLOAD_V2:
                return new ProbeResponse(frame);

            case READY_CONVERTER_CMD:
                // Read the status next, as it determines what the response type is.
                ExtendedCommandCode subcode = ExtendedCommandCode.fromCode(frame.applicationLayer.status);
                // An unknown status code falls through to the final null.
                if (subcode == null) {
                    break;
                }

                switch (subcode) {
                    case GET_STATUS_FRAME:
                        return new ConfigResponse(frame);

                    case SET_SNOOS_MODE:
                        return new AckResponse(frame);

                    case PUSH_DATA:
                        return new FrameInfoResponse(frame);

                    case TRANSPARENT:
                        return new ErrorResponse(frame);

                    case TRANSPARENT_NOW:
                        return new NakResponse(frame);

                    case SECURITY_SESSION_CONTROL:
                        return new StateResponse(frame);

                    case KMP_TUNNEL:
                        return new HeaderResponse(frame);

                    case BLUETOOTH_HARDWARE_RESET:
                        return new PlaceholderResponse(frame);

                    case BLUETOOTH_SET_DEVICE_NAME:
                        return new ByteResponse(frame);
                }

                // Known subcodes not listed above also yield null.
                break;

            // Debug responses
            case DEBUG_CMD:
                DebugCommandCode debugSubcode = DebugCommandCode.fromCode(frame.applicationLayer.status);
                if (debugSubcode == null) {
                    break;
                }

                switch (debugSubcode) {
                    case GET_VERSION:
                        return new StringResponse(frame);
                    case SET_DEBUG_MASK:
                        return new ShortResponse(frame);
                    case SET_TEST_MASK:
                        return new IntResponse(frame);
                }

                break;
        }

        return null;
    }

    /**
     * The last two bytes of the frame must equal the CRC of the len - 2 bytes before them.
     * Requires len >= 2 and start + len within arr.
     */
    public static boolean checkFrame(byte[] arr, int start, int len) {
        byte[] expected = transform(arr, start, len - 2);
        return expected[0] == arr[start + len - 2] && expected[1] == arr[start + len - 1];
    }
}
