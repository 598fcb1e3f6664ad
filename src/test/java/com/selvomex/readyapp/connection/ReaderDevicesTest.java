/*
 * Drives the app's reader connection stack end to end against device objects registered on a
 * DeviceBench. Each test builds its own bench and connects one named Bluetooth device backed by a
 * converter, optical eye or radio meter. It waits through bench.await until the ReaderManager
 * reports the reader usable, then talks to it through KmpConnection or listens for frames. Split
 * telegrams go through PacketAssembler.parsePacket, which keeps its progress in the LinkedList
 * passed on every call, so one list must be reused for all parts of a sequence.
 */
package com.selvomex.readyapp.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.meter.identity.RequestBuilder;
import app.module.ModuleTypeResponse;
import app.telegram.decode.RadioMode;
import app.telegram.decode.Telegram;
import app.telegram.decode.WMBusFrame;
import app.telegram.model.KmpPacket;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import mbus.usb.PacketAssembler;
import meter.base.ByteStringDecoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import reader.protocol.command.FrameInfoResponse;
import standin.device.OpticalEyeStandIn;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;
import telegram.Address;
import telegram.ApplicationLayer;
import telegram.ControlByte;
import telegram.Frame;
import telegram.LinkHeader;
import telegram.OptionalByte;
import telegram.TelegramSnapshot;

/**
 * The readers through the app's own chain (device list connect -> ReaderManager -> ReaderService ->
 * DefaultTransport over Robolectric Bluetooth) against the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderDevicesTest {

    /**
     * Hex key shared by both ends: the radio meters are built with it, and frame.parseFrame and
     * KmpCommunicationDevice.create are given the same value to read them.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /** CI 0x78: volume 427 (10 l), storage-1 volume 319, error flags 0. */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    /**
     * Passes once hasSupportedBcu turns true; the first entry of getBcuDevices is then the
     * converter, its unit type 0x860B shown as the upper-case hex text "860B".
     */
    @Test
    public void converterConnectsAfterWhoIsWithExpectedFirmware() throws Exception {
        DeviceBench bench = new DeviceBench();
        bench.connect("selvomex 860B", "00:11:22:33:44:55", new RadioConverterStandIn(0x860B, 11, 80));

        bench.await(() -> bench.readerManager.hasSupportedBcu());
        ReaderDevice device = bench.readerManager.getBcuDevices().get(0);
        assertEquals("860B", device.bcuUnitType);
        assertTrue(device.isConnected());
    }

    /**
     * Same setup as the test above except the converter's second constructor argument, 12 rather
     * than 11. The converter is still identified, yet hasSupportedBcu stays false.
     */
    @Test
    public void converterWithNewerFirmwareIsNotReady() throws Exception {
        DeviceBench bench = new DeviceBench();
        bench.connect("selvomex 860B", "00:11:22:33:44:55", new RadioConverterStandIn(0x860B, 12, 80));

        // Waits for the unit type rather than for hasSupportedBcu, which never turns true here, so
        // identification is known to have run before the negative check.
        bench.await(() -> !bench.readerManager.getBcuDevices().isEmpty()
                && "860B".equals(bench.readerManager.getBcuDevices().get(0).bcuUnitType));
        // The pause gives any later readiness change time to happen, so the false result below is
        // not just a check still in progress.
        bench.call(() -> { Thread.sleep(200); return null; });
        assertFalse(bench.readerManager.hasSupportedBcu());
    }

    @Test
    public void registersAreReadOverTheOpticalEye() throws Exception {
        DeviceBench bench = new DeviceBench();
        // Volume1 holds raw 12345 with exponent -2, so the scaled value read back is 12345 × 10^-2
        // = 123.45.
        StandInMeter meter = new StandInMeter(0x12, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.Volume1, Unit.m3, (byte) 4, -2, 12345));
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(meter));
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));
        KmpConnection connection = bench.kmpConnection();

        // Opens the link before the register request; its reply carries the meter's module type,
        // whose major part equals the 0x12 given to StandInMeter.
        ModuleTypeResponse type = bench.call(() -> connection.openRequest(10));
        assertEquals(0x12, type.moduleTypeMajor);
        KmpPacket reply = bench.call(() -> connection.sendCommand(10, new RequestBuilder(
                new RegisterIdsRequest(Collections.singletonList(RegisterId.Volume1))).withDefaultMode().build()));

        // One requested id gives one register, at index 0 of the reply's register list.
        KmpRegister volume = ((RegisterListResponse) reply.command).registers.get(0);
        assertEquals(RegisterId.Volume1, volume.registerId);
        assertEquals(123.45, volume.getScale().scaleValue(volume.getValue()), 1e-9);
    }

    /**
     * The telegram is queued on the converter with hear and the data stream is started with
     * startMbusData; the app hands each received packet to connection listeners through
     * onFrameSent.
     */
    @Test
    public void pushedTelegramReachesTheReaderAndDecodes() throws Exception {
        DeviceBench bench = new DeviceBench();
        RadioMeterStandIn meter = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678),
                ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        AtomicReference<WMBusFrame> heard = new AtomicReference<>();
        // Outlives each callback so parsePacket can collect the parts of a telegram split over
        // several packets.
        LinkedList<FrameInfoResponse> parts = new LinkedList<>();
        bench.readerManager.addConnectionListener(new ReaderDeviceCallbackAdapter() {
            @Override
            public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot snapshot) {
                // A packet that cannot be parsed is swallowed so the listener keeps receiving;
                // heard is set only when parsePacket returns a complete frame.
                try {
                    WMBusFrame frame = PacketAssembler.parsePacket(snapshot, parts);
                    if (frame != null) heard.set(frame);
                } catch (Exception ignored) {
                }
            }
        });

        converter.hear(meter.telegram(READING));
        bench.readerManager.startMbusData();
        bench.await(() -> heard.get() != null);

        WMBusFrame frame = heard.get();
        // The serial number is read before parseFrame, which needs the key to decode the
        // telegram's contents.
        assertEquals(12345678L, frame.getSerialNumber());
        frame.parseFrame(ByteStringDecoder.hexToBytes(KEY));
        Telegram telegram = frame.getTelegram();
        // After decoding with the same key, the telegram's bytes equal READING exactly, and the
        // first record's data is the four bytes READING carries for it.
        assertArrayEquals(READING, telegram.rawBytes);
        assertArrayEquals(new byte[]{0x27, 0x04, 0, 0}, telegram.records.get(0).data);
    }

    /** A PUSH_DATA part as the converter sends it: packet header, format A in mode C, then wM-Bus bytes. */
    private static FrameInfoResponse part(int header, byte... wmbus) throws Exception {
        // Eight header bytes precede the wM-Bus bytes; bytes 5 to 7 stay zero.
        byte[] app = new byte[8 + wmbus.length];
        app[0] = (byte) 0x80;
        app[1] = 0x21;
        app[2] = 0x51;
        // In the calls below the header runs 0x00, 0x01, 0x02, 0x83 for a four-part telegram and
        // 0x00, 0x81 for a two-part one, so the part index sits in the low bits and 0x80 marks the
        // last part.
        app[3] = (byte) header;
        app[4] = (byte) (RadioMode.ModeC.convert() << 4 | 0x01);
        System.arraycopy(wmbus, 0, app, 8, wmbus.length);
        return new FrameInfoResponse(new Frame(new LinkHeader(new Address(), new Address((byte) 0, 0),
                new ControlByte((byte) 0x11)), new OptionalByte(true), new ApplicationLayer(app)));
    }

    /**
     * Runs without a bench: parts go straight into parsePacket with one shared list, so this
     * checks that a broken earlier sequence leaves nothing behind that spoils the next telegram.
     */
    @Test
    public void splitTelegramAfterOneWithABadMiddlePartIsAssembled() throws Exception {
        byte[] telegram = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678),
                ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07).telegram(READING);
        LinkedList<FrameInfoResponse> parts = new LinkedList<>();
        // four parts, the first middle one longer than the length field allows
        assertNull(PacketAssembler.parsePacket(part(0x00, (byte) 5), parts));
        assertNull(PacketAssembler.parsePacket(part(0x01, new byte[20]), parts));
        assertNull(PacketAssembler.parsePacket(part(0x02, (byte) 0), parts));
        assertNull(PacketAssembler.parsePacket(part(0x83, (byte) 0), parts));

        // Were the telegram 41 bytes, half would be 20: the first part carries bytes 0 to 19 and
        // the closing 0x81 part carries bytes 20 to 40.
        int half = telegram.length / 2;
        assertNull(PacketAssembler.parsePacket(part(0x00, Arrays.copyOfRange(telegram, 0, half)), parts));
        // The last part returns the assembled frame; its serial shows the new sequence was joined
        // despite the leftovers of the broken one.
        WMBusFrame frame = PacketAssembler.parsePacket(part(0x81, Arrays.copyOfRange(telegram, half, telegram.length)), parts);
        assertEquals(12345678L, frame.getSerialNumber());
    }

    /**
     * The converter is given the radio meter through addMeter and hears one telegram from it
     * before the session opens, so requests sent through the converter reach that meter.
     */
    @Test
    public void twoWaySessionThroughTheConverterSwitchesTheMeterRadioOff() throws Exception {
        DeviceBench bench = new DeviceBench();
        // RFStatus starts at 0; the command run below must leave it at 1.
        StandInMeter kmp = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 0));
        RadioMeterStandIn meter = new RadioMeterStandIn(kmp, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(meter);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        converter.hear(meter.telegram(READING));
        KmpConnection connection = bench.kmpConnection();
        // Names the target meter by serial and key; openSessionFor uses it to address the meter
        // behind the converter.
        KmpCommunicationDevice device = KmpCommunicationDevice.create("12345678", KEY);

        ModuleTypeResponse type = bench.call(() -> connection.openSessionFor(30, device));
        // Major 0x26 equals the first StandInMeter argument, not the converter's 0x8607, showing
        // the session reached the meter.
        assertEquals(0x26, type.moduleTypeMajor);

        OrderCommand command = new OrderCommand();
        // CommandRunnerFactory picks the runner from the device, the module type and this command.
        command.type = "AppInternal_SetRFStatusOff";
        // Every callback is a no-op; only the returned job state and the meter's register are
        // checked.
        ProgressTracker progress = new ProgressTracker(new com.selvomex.readyapp.c2.CommandListener() {
            @Override public void onOperationCanceled(String serialNumber) { }
            @Override public void onCommandFinished(String serialNumber, OrderCommand command, com.selvomex.readyapp.order.status.StatusHolder item) { }
            @Override public void onProgress(boolean indeterminate, int cur, int to, int titleResId, int msgResId) { }
            @Override public void onOperationFailed(String serialNumber) { }
            @Override public void onOperationStarted(String serialNumber) { }
            @Override public void onOperationFinished(String serialNumber) { }
        });
        // The runner is built and executed inside bench.call, and only the state of its result
        // leaves the call.
        JobState state = bench.call(() -> new CommandRunnerFactory(bench.app)
                .createRunner(device, type, command, progress).execute().state);

        assertEquals(JobState.DONE, state);
        // The command moves the register from 0 to 1; InstallationModeTest reads the opposite
        // change, 1 to 0, as the radio being switched on.
        assertEquals(1, kmp.get(RegisterId.RFStatus).getValue());
    }
}
