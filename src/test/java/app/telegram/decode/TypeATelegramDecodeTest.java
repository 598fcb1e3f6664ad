package app.telegram.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.errors.DeviceTimeoutException;
import java.io.ByteArrayOutputStream;
import meter.base.Crc16;
import meter.decode.values.AddressValue;
import meter.decode.values.DataDefinition;
import org.junit.Test;

public class TypeATelegramDecodeTest {

    /** Appends the block and its EN 13757-4 CRC, high byte first as sent on air. */
    private static void block(ByteArrayOutputStream out, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        int crc = new Crc16(Crc16.CrcPreset.MBus).value(bytes, 0, bytes.length);
        out.write(bytes, 0, bytes.length);
        out.write(crc >> 8);
        out.write(crc);
    }

    private static byte[] frame() {
        return frame(0x78, 0x56, 0x34, 0x12);
    }

    private static byte[] frame(int... address) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // L=16, C=SND_NR, manufacturer KAM, serial (BCD, low byte first), version, type
        block(out, 16, 0x44, 0x2D, 0x2C, address[0], address[1], address[2], address[3], 0x1B, 0x07);
        // CI without extension header, then one volume record
        block(out, 0x78, 0x0C, 0x13, 0x27, 0x04, 0x00, 0x00);
        return out.toByteArray();
    }

    @Test
    public void formatAHeaderIsDecoded() throws Exception {
        WMBusFrame frame = AbstractFrame.createFrame(FrameFormat.FrameFormatA, RadioMode.ModeC, frame());
        assertEquals(12345678L, frame.getSerialNumber());
        assertEquals("KAM", frame.getManufacturerCode());
    }

    @Test
    public void nonBcdSerialFallsBackToHex() throws Exception {
        WMBusFrame frame = AbstractFrame.createFrame(FrameFormat.FrameFormatA, RadioMode.ModeC, frame(0x12, 0x34, 0x56, 0x9A));
        assertEquals(0x9A563412, (int) frame.getSerialNumber());
        assertEquals("KAM", frame.getManufacturerCode());
    }

    @Test
    public void addressRecordKeepsItsDecodedFields() throws Exception {
        // the header's address: KAM, 12345678, version 0x1B, water
        AddressValue address = new AddressValue(new byte[]{0x2D, 0x2C, 0x78, 0x56, 0x34, 0x12, 0x1B, 0x07}, new DataDefinition());
        assertEquals("KAM", address.manufacturer);
        assertEquals(12345678L, address.serialNumber);
        assertEquals("12345678", address.text);
        assertEquals(12345678L, address.value.longValue());
    }

    @Test
    public void corruptedBlockIsRejected() throws Exception {
        byte[] bytes = frame();
        bytes[14] ^= 0x01;
        try {
            AbstractFrame.createFrame(FrameFormat.FrameFormatA, RadioMode.ModeC, bytes);
            fail("CRC error not detected");
        } catch (DeviceTimeoutException expected) {
        }
    }
}
