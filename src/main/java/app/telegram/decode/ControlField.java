/*
 * Splits a control byte into bit 6 as directionBit (0 or 1) and the low four bits as lowBits; for
 * example parse(0x53) gives directionBit 1 and lowBits 3.
 */
package app.telegram.decode;

public class ControlField {
    public final int directionBit;
    public final byte lowBits;

    public ControlField(int directionBit, boolean primaryStationBit, boolean fcb, byte lowBits) {
        this.directionBit = directionBit;
        this.lowBits = lowBits;
    }

    public static ControlField parse(byte controlField) {
        return new ControlField(
                (controlField & 0x40) >> 6,
                ((controlField & 0x20) >> 5) > 0,
                ((controlField & 0x10) >> 4) > 0,
                (byte)(controlField & 0x0F));
    }
}
