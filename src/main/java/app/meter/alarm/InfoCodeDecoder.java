/*
 * Decoding contract that accepts either a numeric string or an int.
 */
package app.meter.alarm;

public interface InfoCodeDecoder {
    InfoCodeResult decodeString(String value);
	InfoCodeResult decode(int decode);
}
