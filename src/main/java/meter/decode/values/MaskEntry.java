package meter.decode.values;

/**
 * Example: "1X0" needs bit 0 clear and bit 2 set, and ignores bit 1.
 */
public class MaskEntry
{
    private String mask;

    /**
     * Gets the bit mask. ('1'=bit set, '0'=bit not set, 'X'=don't care.)
     */
    public String getMask()
    {
        return mask;
    }
}
