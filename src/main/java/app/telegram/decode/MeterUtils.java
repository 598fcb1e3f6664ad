/*
 * Static helpers for raw meter bytes: one reads a four-byte packed decimal value, the other turns
 * a medium code byte into readable text. Both depend only on their arguments and keep no state.
 */
package app.telegram.decode;

public final class MeterUtils
{    
    /**
     * Reads value encoded as BCD
     */
    public static int readBcdValue(byte[] data, int index)
    {
        // Stays 0 when fewer than four bytes are available from index, so a short array cannot be
        // told apart from a stored zero.
        int value = 0;
        // Needs index through index + 3 in range; for an 8-byte array the largest accepted index
        // is 4.
        if (data.length > index + 3) {
            // Bytes are taken in reverse, the byte at index + 3 becoming the leading digits, so
            // the least significant pair comes first in the array.
            byte b0 = data[index + 3];
            byte b1 = data[index + 2];
            byte b2 = data[index + 1];
            byte b3 = data[index];
            // Each byte prints as two hex digits, negative bytes included, which for valid BCD
            // nibbles are the decimal digits themselves: bytes 78 56 34 12 from index give
            // "12345678".
            String decimalString = String.format("%02X%02X%02X%02X", b0, b1, b2, b3);
            try {
                // Eight decimal digits top out at 99999999, well under the int maximum, so this
                // parse fails only when some nibble is A to F.
                value = Integer.parseInt(decimalString);
            } catch (NumberFormatException e) {
                // Fallback reads the same text as hex and truncates to int: "1234567A" gives
                // 305419898, and anything from 80000000 upward wraps negative, e.g. "FFFFFFFF"
                // gives -1.
                value = (int) Long.parseLong(decimalString, 16);
            }
        }
        return value;
    }

    /**
     * Named codes run from 0x00 to 0x3F; codes in a shared group return the group label with the
     * code in hex, as 0x1E gives "Sensor (0x1E)".
     */
    public static String mediumName(byte code)
    {
        String name;
        switch (code)
        {
            case (byte) 0x00:
                name = "Other";
                break;
            case (byte) 0x01:
                name = "Oil";
                break;
            case (byte) 0x02:
                name = "Electricity";
                break;
            case (byte) 0x03:
                name = "Gas";
                break;
            case (byte) 0x04:
                name = "Heat";
                break;
            case (byte) 0x05:
                name = "Steam";
                break;
            case (byte) 0x06:
                name = "Warm water(30\u00c2\u00b0C to 90\u00c2\u00b0C)";
                break;
            case (byte) 0x07:
                name = "Water";
                break;
            case (byte) 0x08:
                name = "Heat cost allocator";
                break;
            case (byte) 0x09:
                name = "Compressed air";
                break;
            case (byte) 0x0A:
                name = "Cooling load meter (outlet)";
                break;
            case (byte) 0x0B:
                name = "Cooling load meter (inlet)";
                break;
            case (byte) 0x0C:
                name = "Heat (inlet)";
                break;
            case (byte) 0x0D:
                name = "Heat / Cooling load meter";
                break;
            case (byte) 0x0E:
                name = "Bus / System component";
                break;
            case (byte) 0x0F:
                name = "Unknown medium";
                break;
            case (byte) 0x10:
            case (byte) 0x11:
            case (byte) 0x12:
            case (byte) 0x13:
                name = "Consumption meter" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x14:
                name = "Calorific value";
                break;
            case (byte) 0x15:
                name = "Hot water (\u00e2\u2030\u00a5 90\u00c2\u00b0C)";
                break;
            case (byte) 0x16:
                name = "Cold water";
                break;
            case (byte) 0x17:
                name = "Dual register (hot/cold) water meter";
                break;
            case (byte) 0x18:
                name = "Pressure";
                break;
            case (byte) 0x19:
                name = "A/D Converter";
                break;
            case (byte) 0x1A:
                name = "Smoke detector";
                break;
            case (byte) 0x1B:
                name = "Room sensor (e.g. temperature or humidity)";
                break;
            case (byte) 0x1C:
                name = "Gas detector";
                break;
            case (byte) 0x1D:
            case (byte) 0x1E:
            case (byte) 0x1F:
                name = "Sensor" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x20:
                name = "Breaker (electricity)";
                break;
            case (byte) 0x21:
                name = "Valve (gas or water)";
                break;
            case (byte) 0x22:
            case (byte) 0x23:
            case (byte) 0x24:
                name = "Switching device" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x25:
                name = "Customer unit (display device)";
                break;
            case (byte) 0x26:
            case (byte) 0x27:
                name = "Customer unit" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x28:
                name = "Waste water";
                break;
            case (byte) 0x29:
                name = "Garbage";
                break;
            case (byte) 0x2A:
                name = "Carbon dioxide";
                break;
            case (byte) 0x2B:
            case (byte) 0x2C:
            case (byte) 0x2D:
            case (byte) 0x2E:
            case (byte) 0x2F:
                name = "Environmental meter" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x30:
                // 0x30 shares the generic system device label with 0x34, 0x35 and 0x38 to 0x3F,
                // while 0x31 to 0x33, 0x36 and 0x37 have names of their own.
                name = "System device" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x31:
                name = "communication controller";
                break;
            case (byte) 0x32:
                name = "Unidirectional repeater";
                break;
            case (byte) 0x33:
                name = "Bidirectional repeater";
                break;
            case (byte) 0x34:
            case (byte) 0x35:
                name = "System device" + " (0x" + String.format("%02X", code) + ")";
                break;
            case (byte) 0x36:
                name = "Radio converter (system side)";
                break;
            case (byte) 0x37:
                name = "Radio converter (meter side)";
                break;
            case (byte) 0x38:
            case (byte) 0x39:
            case (byte) 0x3A:
            case (byte) 0x3B:
            case (byte) 0x3C:
            case (byte) 0x3D:
            case (byte) 0x3E:
            case (byte) 0x3F:
                name = "System device" + " (0x" + String.format("%02X", code) + ")";
                break;
            default:
                // Any byte outside 0x00 to 0x3F, negative ones included, lands here; %02X prints a
                // negative byte unsigned, so (byte) 0x80 gives "Reserved (0x80)".
                name = "Reserved (0x" + String.format("%02X", code) + ")";
                break;
        }
        return name;
    }
}
