package app.telegram.decode;

/// Enum of data field types in the dataFields field of the variable structure field of the data records.
public enum DataFieldType {
    /// No data field.
    NoData(0b0000),

    /// 8 Bit Integer.
    Integer8Bit(0b0001),

    /// 16 Bit Integer.
    Integer16Bit(0b0010),

    /// 24 Bit Integer.
    Integer24Bit(0b0011),

    /// 32 Bit Integer.
    Integer32Bit(0b0100),

    /// 32 bit Real.
    Real32Bit(0b0101),

    /// 48 bit Integer.
    Integer48Bit(0b0110),

    /// 64 bit Integer.
    Integer64Bit(0b0111),

    /// Only selection for readout.
    SelectionForReadout(0b1000),

    /// 2 digit BCD.
    Digit2Bcd(0b1001),

    /// 4 digit BCD.
    Digit4Bcd(0b1010),

    /// 6 digit BCD.
    Digit6Bcd(0b1011),

    /// 8 digit BCD.
    Digit8Bcd(0b1100),

    /// Variable length.
    VariableLength(0b1101),

    /// 12 digit BCD.
    Digit12Bcd(0b1110),

    /// Special Functions.
    SpecialFunctions(0b1111);

    /**
     * Holds the 4-bit data field code, 0..15.
     */
    private final byte code;

    DataFieldType(int code) {
        this.code = (byte) code;
    }
	
	/**
	 * The code must match exactly, because upper bits are not masked. Any unmatched value throws
	 * IllegalArgumentException.
	 */
	public static DataFieldType fromCode(byte code)
	{
		DataFieldType[] values = DataFieldType.values();

		for (DataFieldType e : values)
		{
			if (e.code == code) {
				return e;
			}
		}
		
		throw new IllegalArgumentException();
	}
}
