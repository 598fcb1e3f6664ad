package app.telegram.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityType;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kmp.error.KmpException;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpAddress;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteArrays;
import meter.base.Crc16;
import meter.base.CrcKmpBytes;
import org.junit.Test;

public class KmpFramingTest {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void kmpCrcIsCcittHighByteFirst() {
        assertArrayEquals(new byte[]{0x31, (byte) 0xC3}, CrcKmpBytes.crcKmpSwapped(CHECK));
    }

    @Test
    public void mbusCrcHasFinalXorAndComesLowByteFirst() {
        assertArrayEquals(new byte[]{(byte) 0xB7, (byte) 0xC2}, new Crc16(Crc16.CrcPreset.MBus).compute(CHECK));
    }

    @Test
    public void requestFrameIsEscapedAndCarriesItsCrc() throws Exception {
        KmpPacket packet = new KmpPacket(new KmpAddress((byte) 0x3F),
                new RegisterIdsRequest(Collections.singletonList(RegisterId.Volume1)));
        KmpPhysicalLayer physical = new KmpPhysicalLayer();
        physical.setLinkLayer(packet.toLinkLayer());
        byte[] frame = physical.encode();

        assertEquals((byte) 0x80, frame[0]);
        assertEquals((byte) 0x0D, frame[frame.length - 1]);
        byte[] body = ByteArrays.copyRange(frame, 1, frame.length - 2);
        for (byte b : body) {
            assertFalse(b == 0x0D || b == 0x06 || b == 0x40 || b == (byte) 0x80);
        }
        // the link layer with its CRC appended sums to zero
        byte[] link = KmpPhysicalLayer.unescape(body);
        assertArrayEquals(new byte[]{0, 0}, CrcKmpBytes.crcKmpSwapped(link));
    }

    @Test
    public void escapingSendsComplementAfterEscapeByte() {
        assertEquals(java.util.Arrays.asList((byte) 0x1B, (byte) 0xF9, (byte) 0x1B, (byte) 0xF2, (byte) 0x41),
                KmpPhysicalLayer.escape(new byte[]{0x06, 0x0D, 0x41}));
        assertArrayEquals(new byte[]{0x06, 0x0D, 0x41},
                KmpPhysicalLayer.unescape(new byte[]{0x1B, (byte) 0xF9, 0x1B, (byte) 0xF2, 0x41}));
    }

    @Test
    public void registerResponseRoundTripsWithUnitAndScale() throws Exception {
        RegisterListResponse response = new RegisterListResponse();
        response.registers.add(new NumericRegister(RegisterId.Volume1, Unit.m3, (byte) 4, -2, 12345));
        KmpPhysicalLayer physical = new KmpPhysicalLayer();
        physical.isResponse = true;
        physical.setLinkLayer(new KmpPacket(new KmpAddress((byte) 0x3F), response).toLinkLayer());
        byte[] frame = physical.encode();

        KmpPhysicalLayer parsed = new KmpPhysicalLayer();
        parsed.decode(frame);
        assertTrue(parsed.isResponse);
        KmpPacket packet = new KmpPacket();
        packet.parse(parsed.getLinkLayer().encode());

        KmpRegister register = ((RegisterListResponse) packet.command).registers.get(0);
        assertEquals(RegisterId.Volume1, register.registerId);
        assertEquals(Unit.m3, register.unit);
        assertEquals(12345, register.getValue());
        assertEquals(123.45, register.getScale().scaleValue(register.getValue()), 1e-9);
    }

    @Test
    public void corruptedCrcIsRefused() throws Exception {
        KmpPacket packet = new KmpPacket(new KmpAddress((byte) 0x3F),
                new RegisterIdsRequest(Collections.singletonList(RegisterId.Volume1)));
        byte[] link = packet.toLinkLayer().encode();
        link[link.length - 1] ^= 0x01;
        try {
            new KmpLinkLayer().decode(link);
            fail("CRC error not detected");
        } catch (KmpException expected) {
        }
    }

    @Test
    public void identityListOfMoreThan127MetersRoundTrips() throws Exception {
        GetWMBusIdentityListResponse response = new GetWMBusIdentityListResponse();
        for (int i = 0; i < 130; i++) {
            WMBusExtendedIdentity id = new WMBusExtendedIdentity();
            id.identityType = WMBusIdentityType.ModeC_FrameFormatA;
            id.status = WMBusIdentityState.Tracking;
            id.version = (byte) i;
            response.meters.add(id);
        }
        KmpBuffer buffer = new KmpBuffer();
        response.write(buffer);

        GetWMBusIdentityListResponse parsed = new GetWMBusIdentityListResponse();
        parsed.read(new KmpBuffer(buffer.toByteArray()));
        assertEquals(130, parsed.meters.size());
        assertEquals((byte) 129, parsed.meters.get(129).version);
    }
}
