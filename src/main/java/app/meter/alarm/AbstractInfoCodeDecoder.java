/*
 * Turns a numeric info-code value into an InfoCodeResult. decodeString parses the text and passes
 * the int to decode. decode creates a fresh result and lets the subclass's addCodes fill it.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public abstract class AbstractInfoCodeDecoder implements InfoCodeDecoder {
	
	protected abstract void addCodes(int value, InfoCodeResult result);

	protected AbstractInfoCodeDecoder(MeterModel meterModel, String typeCode) 
	{
	}
	
	@Override
	public final InfoCodeResult decodeString(String value) {
        // Null, empty or "0" input returns an empty result without parsing.
        if (value == null || value.equals("0") || value.length() == 0) {
            return new InfoCodeResult();
        }

        try {
        	// Parsing as a long and then casting keeps only the low 32 bits, so "4294967297"
        	// decodes as 1. Non-numeric text lands in the catch and gives an empty result.
        	return decode((int) Long.parseLong(value));
		} catch (NumberFormatException e) {
			return new InfoCodeResult();
		}
	}
	
	@Override
	public final InfoCodeResult decode(int value) {
		InfoCodeResult result = new InfoCodeResult();
		addCodes(value, result);
		return result;
	}

}
