/*
 * Consumes ten header bytes in all, two in the base class and eight more here, without storing the
 * extra eight.
 */
package app.telegram.decode;

import java.nio.ByteBuffer;
import meter.base.ByteReader;

public class ShortExtensionHeader extends ExtensionHeader
{
    public ShortExtensionHeader(ByteBuffer data) {
        super(data);

        ByteReader.readBytes(data, 2);
        ByteReader.readBytes(data, 6);

        isEncrypted = false;
    }
}
