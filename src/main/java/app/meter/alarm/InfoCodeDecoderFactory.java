/*
 * Picks the decoder for a reading. A non-null typeCode is tested against the ObisCodes patterns in
 * a fixed order, and the first match wins. Otherwise the meter model chooses the decoder.
 */
package app.meter.alarm;

import app.devices.MeterModel;
import f.b.b.match.ObisCodes;

public class InfoCodeDecoderFactory {

	public static InfoCodeDecoder create(MeterModel meterModel, String typeCode) {
		
		// Type-code matches take precedence over the meter model, so the order of these checks
		// decides the decoder when more than one pattern could match.
		if(typeCode != null) {
			if(ObisCodes.Temperature2MaxDateLogged.matches(typeCode)) {
				return new Multical403Decoder(meterModel, typeCode);
			}
			if(ObisCodes.Temperature2MinDateLogged.matches(typeCode)) {
				return new Multical603MDecoder(meterModel, typeCode);
			}
			if (ObisCodes.Temperature3MaxDateLogged.matches(typeCode)) {
				return new Multical803MDecoder(meterModel, typeCode);
			}
			if(ObisCodes.Temperature1MaxDateLogged.matches(typeCode)) {
				return new Multical803Decoder(meterModel, typeCode);
			}
			if (ObisCodes.Temperature1MinDateLogged.matches(typeCode)) {
				return new Multical603Decoder(meterModel, typeCode);
			}
			if (ObisCodes.MtuDateLogged.matches(typeCode)) {
				return new MtuDecoder(meterModel, typeCode);
			}
		}
		
		// Reached when typeCode is null or matches none of the patterns. All five Multical models
		// share Multical803Decoder here. meterModel must not be null at this point, or the switch
		// throws NullPointerException.
		switch (meterModel) {
			case Multical403:
				return new Multical803Decoder(meterModel, typeCode);
			case Multical603:
				return new Multical803Decoder(meterModel, typeCode);
			case Multical603M:
				return new Multical803Decoder(meterModel, typeCode);
			case Multical803:
				return new Multical803Decoder(meterModel, typeCode);
			case Multical803M:
				return new Multical803Decoder(meterModel, typeCode);
            case SelvomexValve:
                return new SelvomexValveDecoder(meterModel, typeCode);
			case MTU:
				return new MtuDecoder(meterModel, typeCode);
			default:
				// Any other model gets MeterAlarmReader.
				return new MeterAlarmReader(meterModel, typeCode);
		}
	}
	
}
