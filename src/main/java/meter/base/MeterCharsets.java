package meter.base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set of text sent to meters.
 */
public final class MeterCharsets {
    public static final Charset DEFAULT = StandardCharsets.US_ASCII;

    private MeterCharsets() {
    }
}
