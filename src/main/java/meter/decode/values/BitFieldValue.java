/*
 * Decodes the raw bytes as an unsigned number and keeps only the definition's bit-mask entries
 * that agree with every checked bit of it, leaving them in entries.
 */
package meter.decode.values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitFieldValue extends DataValue
{
    public List<MaskEntry> entries;

    public BitFieldValue(byte[] rawBytes, DataDefinition definition) throws Exception
    {
        super(definition.unit, definition.name);

        // The masks are copied into a new list, so removing entries below leaves definition.masks
        // unchanged.
        entries = new ArrayList<MaskEntry>(definition.masks);
        long value = NumberValue.decodeUnsigned(rawBytes);
        for (int bit = 0; bit < 8 * rawBytes.length; bit++)
        {
            Iterator<MaskEntry> i = entries.iterator();
            while (i.hasNext())
            {
                MaskEntry maskEntry = i.next();
                if (matchesBit(maskEntry, bit, value))
                    i.remove();
            }
        }
    }

    /**
     * Returns true when the mask contradicts the bit, so the caller drops the entry. Mask
     * characters are read right to left, so the last one is bit 0. For mask "1X0" and value 4, bit
     * 0 is clear and bit 2 is set, so the entry stays.
     */
    private boolean matchesBit(MaskEntry maskEntry, int bit, long value) throws Exception
    {
        if (maskEntry.getMask().length() <= bit)
            return false;

        int maskIndex = maskEntry.getMask().length() - 1 - bit;
        if (maskEntry.getMask().charAt(maskIndex) == 'X')
            return false;
        else if (maskEntry.getMask().charAt(maskIndex) == '1')
            return 0 == (value & (1L << bit));
        else if (maskEntry.getMask().charAt(maskIndex) == '0')
            return 0 < (value & (1L << bit));
        else
            throw new Exception("BitMask may only contain '0', '1' and 'X'");
    }
}
