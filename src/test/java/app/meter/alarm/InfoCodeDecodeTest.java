package app.meter.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class InfoCodeDecodeTest {

    private static List<InfoCode> codes(InfoCodeResult result) {
        List<InfoCode> codes = new ArrayList<>();
        for (InfoCodeEntry entry : result.getSingleEntries()) {
            codes.add(entry.infoCode);
        }
        return codes;
    }

    @Test
    public void valveInfoCodeBit2IsValveError() {
        // the valve command stops polling once this code shows up
        InfoCodeDecoder decoder = InfoCodeDecoderFactory.create(MeterModel.SelvomexValve, null);
        assertEquals(Arrays.asList(InfoCode.ValveError), codes(decoder.decodeString("4")));
        assertEquals(Arrays.asList(InfoCode.MeterHasBeenTamperedWith, InfoCode.BatteryLow), codes(decoder.decodeString("17")));
        assertTrue(codes(decoder.decodeString("0")).isEmpty());
    }

    @Test
    public void mtuInfoCodeRegisterIsDecodedAsMtu() {
        String mtuCode = ObisCodes.InfoCodesMTU.extract(DeviceType.WaterMeter);
        assertTrue(InfoCodeDecoderFactory.create(MeterModel.Multical21, mtuCode) instanceof MtuDecoder);
    }
}
