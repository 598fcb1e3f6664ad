package standin.device;

import app.frame.FrameParser;
import app.link.fragment.KmpFrame;
import app.link.fragment.ResponseCollection;
import app.telegram.decode.RadioMode;
import telegram.Address;
import telegram.ApplicationLayer;
import telegram.ControlByte;
import telegram.Frame;
import telegram.LinkHeader;
import telegram.OptionalByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

/**
 * Stand-in for the Bluetooth radio converter (KmRf K-frames). It answers WhoIs with its unit type and
 * firmware, GetStatus with its battery level, SetSnoosMode; while listening (mode not 0) it pushes
 * the radio telegrams it is given and those its meters send (PUSH_DATA). It queues a transparent
 * telegram (the handshake) for the addressed meter, opens a security session with the key the app
 * sends when that meter agrees, and carries KMP tunnel fragments to and from the meter. Units
 * 860B/860C also take TRANSPARENT_NOW: a telegram for a meter it has heard, sent right after that
 * meter's own (at once while the receive window the app gives is still open after it, else after
 * its next telegram); a meter it has not heard is refused (NAK). It keeps the firmware blocks the app
 * writes (WRITE_TO_EEPROM_EXTENDED_ADDRESS, answered with its boot seed); a bootload command that carries
 * that seed and names only written sections restarts it on the new firmware: it drops its Bluetooth link
 * (attach it again to let the app reconnect) and its WhoIs then reports the code section's first byte,
 * this stand-in's choice of where an image holds its version.
 */
public class RadioConverterStandIn extends DeviceLink {
    private static final int FRAGMENT = 104;

    private final byte[] unitType;
    private int firmware;
    private final int battery;
    private boolean externalPower = true;
    private final List<RadioMeterStandIn> meters = new ArrayList<>();
    private final Queue<byte[]> heard = new LinkedList<>();
    private final Queue<RadioMode> heardModes = new LinkedList<>();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int mode;
    private RadioMeterStandIn session;
    private ByteArrayOutputStream tunnelRequest = new ByteArrayOutputStream();
    private final Queue<byte[]> tunnelReply = new LinkedList<>();
    private boolean firstReply;
    private final Map<RadioMeterStandIn, Long> lastHeard = new HashMap<>();
    private final Map<RadioMeterStandIn, byte[]> queuedNow = new HashMap<>();
    private final Map<Integer, Byte> eeprom = new HashMap<>();
    private final byte[] seed = new byte[4];
    private OutputStream toApp;
    private Thread restartedThread;

    /** unitType e.g. 0x860B, firmware as WhoIs reports it, battery in percent. */
    public RadioConverterStandIn(int unitType, int firmware, int battery) {
        this.unitType = new byte[]{(byte) (unitType >> 8), (byte) unitType};
        this.firmware = firmware;
        this.battery = battery;
        new Random().nextBytes(seed);
    }

    @Override
    public synchronized void attach(InputStream fromApp, OutputStream toApp) {
        try {
            if (restartedThread != null) restartedThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.toApp = toApp;
        super.attach(fromApp, toApp);
    }

    /** Runs on its battery alone: GetStatus reports no external power. */
    public synchronized RadioConverterStandIn unplugged() {
        externalPower = false;
        return this;
    }

    public synchronized RadioConverterStandIn addMeter(RadioMeterStandIn meter) {
        meters.add(meter);
        return this;
    }

    /** A wM-Bus telegram heard over the air; pushed now if listening, else once listening starts. */
    public synchronized void hear(byte[] wmbusTelegram) {
        hear(wmbusTelegram, RadioMode.ModeC);
    }

    /** A telegram sent in the given radio mode (a T1 meter is heard while listening for C1, too); the push reports it. */
    public synchronized void hear(byte[] wmbusTelegram, RadioMode radioMode) {
        heard.add(wmbusTelegram);
        heardModes.add(radioMode);
        flush();
    }

    public synchronized int getMode() {
        return mode;
    }

    @Override
    protected synchronized void received(byte[] chunk) {
        input.write(chunk, 0, chunk.length);
        byte[] bytes = input.toByteArray();
        int start = 0;
        while (bytes.length - start >= 2 && bytes[start] == 0x4B && bytes.length - start >= (bytes[start + 1] & 0xff)) {
            int length = bytes[start + 1] & 0xff;
            handle(Arrays.copyOfRange(bytes, start, start + length));
            start += length;
        }
        while (start < bytes.length && bytes[start] != 0x4B) start++;
        input.reset();
        input.write(bytes, start, bytes.length - start);
    }

    private void handle(byte[] bytes) {
        List<Frame> frames;
        try {
            frames = FrameParser.splitFrames(bytes);
        } catch (Exception e) {
            return;
        }
        for (Frame frame : frames) {
            ApplicationLayer app = frame.applicationLayer;
            byte[] data = app.data;
            if (app.command == 0x08) {
                reply(0x08, -1, true, unitType[0], unitType[1], (byte) firmware);
                continue;
            }
            if (app.command == 0x69) {
                int address = ByteBuffer.wrap(data).getInt();
                for (int i = 0; i < (data[4] & 0xff); i++) eeprom.put(address + i, data[5 + i]);
                reply(0x69, -1, true, seed);
                continue;
            }
            if (app.command == (byte) 0xF1 || app.command == (byte) 0xF2) {
                if (!bootload(data, app.command == (byte) 0xF1 ? 4 : 2)) reply(app.command, -1, false);
                continue;
            }
            if (app.command != 0x21) continue;
            switch (app.status) {
                case 0x17:
                    reply(0x21, 0x17, true, (byte) battery, (byte) (externalPower ? 1 : 0));
                    break;
                case 0x50:
                    mode = data[0];
                    reply(0x21, 0x50, true);
                    flush();
                    break;
                case 0x52: {
                    reply(0x21, 0x52, true);
                    RadioMeterStandIn meter = meter(Arrays.copyOfRange(data, 0, 8));
                    if (meter != null) transmit(meter, Arrays.copyOfRange(data, 9, data.length));
                    flush();
                    break;
                }
                case 0x57: {
                    if (!isInstantConnect()) break;
                    RadioMeterStandIn meter = meter(Arrays.copyOfRange(data, 0, 8));
                    Long heardAt = meter == null ? null : lastHeard.get(meter);
                    reply(0x21, 0x57, heardAt != null);
                    if (heardAt == null) break;
                    int window = ByteBuffer.wrap(data, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    byte[] request = Arrays.copyOfRange(data, 15, data.length);
                    if (System.currentTimeMillis() - heardAt <= window) transmit(meter, request);
                    else queuedNow.put(meter, request);
                    flush();
                    break;
                }
                case 0x70: {
                    RadioMeterStandIn meter = meter(Arrays.copyOfRange(data, 1, 9));
                    if (data[0] == 1) {
                        boolean open = meter != null && data.length >= 27 && meter.openSession(Arrays.copyOfRange(data, 11, 27));
                        session = open ? meter : null;
                        reply(0x21, 0x70, open, (byte) (open ? 1 : 2));
                    } else {
                        if (session != null) session.closeSession();
                        session = null;
                        reply(0x21, 0x70, true, data[0]);
                    }
                    break;
                }
                case 0x71:
                    tunnel(data[2], data[3], Arrays.copyOfRange(data, 4, data.length));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * BOOTLOAD (boot loader, info, code, interrupt) or BOOTLOAD_V2 (boot loader, code): per section
     * address(4, BE), length(4, BE), CRC, then the seed. Restarts on the new code when every section is written.
     */
    private boolean bootload(byte[] data, int sections) {
        int crcLength = (data.length - seed.length) / sections - 8;
        if (crcLength < 0 || !Arrays.equals(seed, Arrays.copyOfRange(data, data.length - seed.length, data.length))) return false;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int code = 0;
        for (int s = 0; s < sections; s++) {
            int address = buffer.getInt();
            int length = buffer.getInt();
            buffer.position(buffer.position() + crcLength);
            for (int i = 0; i < length; i++) {
                if (!eeprom.containsKey(address + i)) return false;
            }
            if (s == sections / 2) code = address; // the code section: third of four, second of two
        }
        firmware = eeprom.get(code) & 0xff;
        mode = 0;
        session = null;
        new Random().nextBytes(seed);
        // the restart drops the link: this thread ends and the app reads the end of its stream
        restartedThread = Thread.currentThread();
        detach();
        try {
            toApp.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private boolean isInstantConnect() {
        return unitType[0] == (byte) 0x86 && (unitType[1] == 0x0B || unitType[1] == 0x0C);
    }

    /** A telegram to the meter; its answer (if any) is heard next. */
    private void transmit(RadioMeterStandIn meter, byte[] telegram) {
        byte[] answer = meter.answerHandshake(telegram);
        if (answer != null) {
            heard.add(answer);
            heardModes.add(RadioMode.ModeC);
        }
    }

    private RadioMeterStandIn meter(byte[] address8) {
        for (RadioMeterStandIn meter : meters) {
            if (meter.isAddressedBy(address8)) return meter;
        }
        return null;
    }

    /** One request fragment in (flags b0 first, b1 last); one reply fragment out, echoing seq. */
    private void tunnel(byte flags, byte sequence, byte[] payload) {
        if (session == null) {
            reply(0x21, 0x71, true, (byte) 0x80, (byte) 0x80, sequence);
            return;
        }
        if ((flags & 1) != 0) {
            tunnelRequest = new ByteArrayOutputStream();
            tunnelReply.clear();
        }
        tunnelRequest.write(payload, 0, payload.length);
        if ((flags & 2) != 0) {
            byte[] response = answer(tunnelRequest.toByteArray());
            for (int i = 0; i < response.length; i += FRAGMENT) {
                tunnelReply.add(Arrays.copyOfRange(response, i, Math.min(response.length, i + FRAGMENT)));
            }
            firstReply = true;
        }
        if (tunnelReply.isEmpty()) {
            reply(0x21, 0x71, true, (byte) 0, (byte) 0, sequence);
            return;
        }
        byte[] part = tunnelReply.poll();
        int replyFlags = (firstReply ? 1 : 0) | (tunnelReply.isEmpty() ? 2 : 4);
        firstReply = false;
        byte[] data = new byte[3 + part.length];
        data[1] = (byte) replyFlags;
        data[2] = sequence;
        System.arraycopy(part, 0, data, 3, part.length);
        reply(0x21, 0x71, true, data);
    }

    /** The request collection's KMP frames go to the meter; its answers come back under the same ids. */
    private byte[] answer(byte[] requestCollection) {
        ByteBuffer buffer = ByteBuffer.wrap(requestCollection).order(ByteOrder.LITTLE_ENDIAN);
        List<KmpFrame> answers = new ArrayList<>();
        while (buffer.hasRemaining()) {
            KmpFrame request = new KmpFrame();
            request.readFrom(buffer);
            byte[] reply = session.getKmp().answer(request.getData());
            if (reply != null) answers.add(new KmpFrame((byte) (request.getType() | 1), request.getFrameId(), reply));
        }
        return new ResponseCollection(answers).toBytes();
    }

    private void flush() {
        while (mode != 0 && !heard.isEmpty()) {
            byte[] telegram = heard.poll();
            byte[] data = new byte[5 + telegram.length];
            data[0] = (byte) 0x80;     // sync, single part
            data[1] = (byte) (heardModes.poll().convert() << 4 | 0x01); // format A, the mode it was heard in
            data[2] = 0x00;            // frame control type
            data[3] = 0x00;            // keyB
            data[4] = (byte) 0xC4;     // rssi
            System.arraycopy(telegram, 0, data, 5, telegram.length);
            reply(0x21, 0x51, true, data);
            RadioMeterStandIn sender = telegram.length > 10 ? meter(Arrays.copyOfRange(telegram, 2, 10)) : null;
            if (sender == null) continue;
            lastHeard.put(sender, System.currentTimeMillis());
            byte[] queued = queuedNow.remove(sender);
            if (queued != null) transmit(sender, queued);
        }
    }

    /** A converter frame: flags (b7 "more" = success), command, sub command (if any), data. */
    private void reply(int command, int sub, boolean success, byte... data) {
        int head = sub < 0 ? 2 : 3;
        byte[] app = new byte[head + data.length];
        app[0] = (byte) (success ? 0x80 : 0);
        app[1] = (byte) command;
        if (sub >= 0) app[2] = (byte) sub;
        System.arraycopy(data, 0, app, head, data.length);
        try {
            send(new Frame(new LinkHeader(new Address(), new Address((byte) 0, 0), new ControlByte((byte) 0x11)),
                    new OptionalByte(true), new ApplicationLayer(app)).toBytesWithCrc());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
