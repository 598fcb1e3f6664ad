/*
 * Returns one of three shared decoder instances based on the context's radio mode: ModeT, ModeC,
 * or the default. The instances are built once, when the class loads, so their tables are filled
 * only once.
 */
package app.energy.units;

import app.telegram.decode.ParserContext;
import app.telegram.decode.RadioMode;

public class DecoderSelector {

	private static final DataDecoder modeCDecoder = new EnergyUnitParser();
	private static final DataDecoder modeTDecoder = new HeatMeterObisMap();
	private static final DataDecoder defaultDecoder = new DefaultDecoder();

	public static DataDecoder getModeCDecoder() {
		return modeCDecoder;
	}

	public static DataDecoder selectDecoder(ParserContext context) {
		RadioMode radioMode = context.radioMode;
		if (radioMode == RadioMode.ModeT) {
			return modeTDecoder;
		}
		if (radioMode == RadioMode.ModeC) {
			return modeCDecoder;
		}
		return defaultDecoder;
	}
}
