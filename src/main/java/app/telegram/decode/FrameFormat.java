/*
 * Byte-coded frame formats; the constructor narrows each int, so 254 and 255 are stored as -2 and
 * -1, and fromCode must be given those byte values to find them.
 */
package app.telegram.decode;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum FrameFormat implements ByteEnum<FrameFormat> {
    FrameFormatB(0),
    FrameFormatA(1),
    FrameDraft(254),
    FrameUnknown(255);

    private final byte code;
    private static ByteEnumMap<FrameFormat> lookup = new ByteEnumMap<>(FrameFormat.class);

    private FrameFormat(int code) {
        this.code = (byte) code;
    }

    public static FrameFormat fromCode(byte b)
    {
        return lookup.get(b);
    }

    @Override
    public byte convert() {
        return code;
    }

    @Override
    public FrameFormat convert(byte b) {
        return lookup.get(b);
    }
}
