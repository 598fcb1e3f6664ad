package standin.device;

import app.log.config.CompressedLogConfigurationResponse;
import app.log.config.LogConfigType;
import app.log.config.LogEntry;
import app.module.ModuleTypeResponse;
import app.serial2.SerialNumberResponse;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.RegisterScale;
import kmp.message.Unit;
import lib.app.meter.valve.ValveCommandCode;
import lib.app.meter.valve.ValveState;
import meter.base.ByteConverter;
import meter.base.CrcKmpBytes;
import meter.tamper.ClearTamperRequest;
import meter.tamper.ClearTamperResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.AddWMBusIdentityCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.AddWMBusIdentityResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.RemoveWMBusIdentityCommand;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.RemoveWMBusIdentityResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentitySettingsResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartSystemConnectResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartWMBusIdentitySearchResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.SystemConnectionStatusResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentitySetting;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.meterdriver.kmp.commands.mtucommand.CreateSyncIdResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ErrorCode;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ExecutionStatus;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ForceThreeWireReadingResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.GetThreeWireTimingParametersResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.MeterType;
import com.selvomex.meterdriver.kmp.commands.mtucommand.OperationMode;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetRegisterFormatCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetRegisterFormatResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetThreeWireTimingParametersCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetThreeWireTimingParametersResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SyncIdCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SyncIdOperation;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ThreeWireNumberOfTimeSets;
import com.selvomex.meterdriver.kmp.commands.mtucommand.VoltageLevel;
import com.selvomex.meterdriver.kmp.commands.mtucommand.VolumeUnit;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a meter's KMP side (the same behind the optical eye or a radio session): answers
 * GetType (01), GetSerialNo (02), register reads (10) and register writes (11; RFStatus only with the
 * serial's password, or on an xx3 meter, one with an OperationState register, only in its setup loop, 4)
 * and clear tamper info (43: InfoCode becomes 0, the answer reports it)
 * from the register table it is given; as an MTU (threeWire), the MTU commands (C7): the Volume1
 * register format and the three-wire timings are held and rewritten, a forced reading reports the
 * id and Volume1 of the meter on its three wires, and the SyncID register is reset or incremented; as a bridge (bridge), the
 * GCD commands (C5) on its wM-Bus identity list and server connection; the file session (47, see session) that
 * uploads a configuration or update file. Other commands go unanswered, as on a meter that does not
 * know them.
 */
public class StandInMeter {
    public static final byte[] ACK = {0x06};

    private final byte typeMajor, typeMinor;
    private final int serial;
    private final Map<RegisterId, KmpRegister> registers = new LinkedHashMap<>();
    /** Logger entries per logger type, oldest first: the entry at index i has log id i + 1. */
    private final Map<Byte, List<KmpRegister[]>> loggers = new HashMap<>();
    /** The id the meter on the MTU's three wires reports; null: no MTU. */
    private String threeWireId;
    /** As a bridge (bridge()), the wM-Bus identities it listens for; null: no bridge. */
    private List<WMBusExtendedIdentity> identities;
    /** The bridge's last server connection (seconds): started, established, succeeded. */
    private final long[] connection = new long[3];
    /** The file being uploaded in a file session, the block size announced with it and the bytes written so far. */
    private byte[] file;
    private int fileBlockSize;
    private BitSet fileWritten;
    private SetThreeWireTimingParametersCommand timings = new SetThreeWireTimingParametersCommand(
            VoltageLevel.LowVoltage, OperationMode.Automatic, ThreeWireNumberOfTimeSets.Ignore, 0, 0, 0, 0);

    public StandInMeter(int typeMajor, int typeMinor, int serial) {
        this.typeMajor = (byte) typeMajor;
        this.typeMinor = (byte) typeMinor;
        this.serial = serial;
    }

    public StandInMeter put(KmpRegister register) {
        registers.put(register.registerId, register);
        return this;
    }

    /** Appends one logger entry (the same registers, in the same order, for every entry of a type). */
    public StandInMeter log(LogConfigType type, KmpRegister... entry) {
        loggers.computeIfAbsent(type.convert(), t -> new ArrayList<>()).add(entry);
        return this;
    }

    /** Makes this an MTU with a meter of the given id on its three wires. */
    public StandInMeter threeWire(String meterId) {
        threeWireId = meterId;
        return this;
    }

    public synchronized KmpRegister get(RegisterId id) {
        return registers.get(id);
    }

    public int getSerial() {
        return serial;
    }

    /**
     * One KMP link frame (address, CID, data, CRC) in; the link frame of the reply, ACK, or null
     * (no reply) out.
     */
    public synchronized byte[] answer(byte[] linkFrame) {
        try {
            KmpLinkLayer request = new KmpLinkLayer();
            request.decode(linkFrame);
            byte[] data = request.Data.toByteArray();
            switch (data[0]) {
                case 0x01: {
                    ModuleTypeResponse type = new ModuleTypeResponse();
                    type.moduleTypeMajor = typeMajor;
                    type.moduleTypeMinor = typeMinor;
                    type.softwareRevision = 1;
                    return new KmpPacket(request.Payload, type).toLinkLayer().encode();
                }
                case 0x02: {
                    SerialNumberResponse serialNo = new SerialNumberResponse();
                    serialNo.serialNumber = serial;
                    return new KmpPacket(request.Payload, serialNo).toLinkLayer().encode();
                }
                case 0x10: {
                    RegisterListResponse list = new RegisterListResponse();
                    for (int i = 0; i < (data[1] & 0xff); i++) {
                        int id = ((data[2 + 2 * i] & 0xff) << 8) | (data[3 + 2 * i] & 0xff);
                        KmpRegister register = registers.get(RegisterId.fromCode(id));
                        if (register != null) list.registers.add(register);
                    }
                    return new KmpPacket(request.Payload, list).toLinkLayer().encode();
                }
                case 0x11: {
                    byte[] password = CrcKmpBytes.crcKmpSwapped(ByteConverter.intToBytesBe(serial));
                    NumericRegister register = new NumericRegister();
                    register.read(new KmpBuffer(Arrays.copyOfRange(data, 3, data.length)));
                    KmpRegister operation = registers.get(RegisterId.OperationState);
                    if (register.registerId == RegisterId.RFStatus && (operation != null ? operation.getValue() != 4
                            : !Arrays.equals(password, Arrays.copyOfRange(data, 1, 3)))) return null;
                    if (!registers.containsKey(register.registerId)) return null;
                    registers.put(register.registerId, register);
                    if (register.registerId == RegisterId.ValveMode) moveValve((byte) register.getValue());
                    return ACK;
                }
                case 0x43: {
                    new ClearTamperRequest().read(new KmpBuffer(data));
                    KmpRegister info = registers.get(RegisterId.InfoCode);
                    if (info == null) return null;
                    put(new NumericRegister(RegisterId.InfoCode, info.unit, info.length, 0, 0));
                    ClearTamperResponse cleared = new ClearTamperResponse();
                    cleared.info = (byte) registers.get(RegisterId.InfoCode).getValue();
                    return new KmpPacket(request.Payload, cleared).toLinkLayer().encode();
                }
                case (byte) 0xB8:
                    return logger(request, data);
                case 0x47: {
                    KmpLinkLayer reply = new KmpLinkLayer();
                    reply.Payload = request.Payload;
                    reply.Data = new KmpBuffer(session(data));
                    return reply.encode();
                }
                case (byte) 0xC7:
                    return threeWireId == null ? null : new KmpPacket(request.Payload, mtu(data)).toLinkLayer().encode();
                case (byte) 0xC5:
                    return identities == null ? null : new KmpPacket(request.Payload, gcd(data)).toLinkLayer().encode();
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 47 01 gives a nonce; 02 runs the message it carries and answers with its reply and a MAC of zeros (the MAC
     * it carries is not checked: this stand-in holds no key); 03 announces the file (its size), 04 writes a block
     * (block number times the block size announced), 10 checks that every byte was written, 11 programs the file.
     * This stand-in's choice of what a file holds: register records (as a register read answers them), and
     * programming writes each one its table holds. Info 1 answers a message out of turn.
     */
    private byte[] session(byte[] data) throws Exception {
        KmpBuffer in = new KmpBuffer(Arrays.copyOfRange(data, 2, data.length));
        KmpBuffer out = new KmpBuffer();
        out.writeBytes(Arrays.copyOf(data, 2));
        switch (data[1]) {
            case 0x01: {
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                out.writeByte(0);
                out.writeBytes(nonce);
                break;
            }
            case 0x02: {
                in.readByte();
                byte[] reply = session(in.readBytes(in.readByte() & 0xff));
                out.writeByte(0);
                out.writeByte(reply.length);
                out.writeBytes(reply);
                out.writeBytes(new byte[16]);
                break;
            }
            case 0x03: {
                in.readByte();
                in.readInt();
                in.readByte();
                file = new byte[in.readInt()];
                fileBlockSize = in.readShort();
                fileWritten = new BitSet();
                out.writeByte(0);
                break;
            }
            case 0x04: {
                in.readByte();
                int start = in.readUnsignedShort() * fileBlockSize;
                byte[] block = in.readBytes(in.remaining());
                boolean fits = file != null && start + block.length <= file.length;
                if (fits) {
                    System.arraycopy(block, 0, file, start, block.length);
                    fileWritten.set(start, start + block.length);
                }
                out.writeByte(fits ? 0 : 1);
                break;
            }
            case 0x10:
                out.writeByte(file != null && fileWritten.cardinality() == file.length ? 0 : 1);
                break;
            case 0x11: {
                if (file == null || fileWritten.cardinality() != file.length) {
                    out.writeByte(1);
                    break;
                }
                KmpBuffer records = new KmpBuffer(file);
                while (records.hasRemaining()) {
                    NumericRegister register = new NumericRegister();
                    register.read(records);
                    if (registers.containsKey(register.registerId)) registers.put(register.registerId, register);
                }
                file = null;
                out.writeByte(0);
                break;
            }
            default:
                out.writeByte(1);
                break;
        }
        return out.toByteArray();
    }

    /** A bridge listening for the given identities: it answers the GCD commands (C5, see gcd). */
    public StandInMeter bridge(WMBusExtendedIdentity... listed) {
        identities = new ArrayList<>(Arrays.asList(listed));
        return this;
    }

    public synchronized List<WMBusExtendedIdentity> identities() {
        return new ArrayList<>(identities);
    }

    /**
     * C5 01 adds an identity (Added, on the lowest free extension), 02 removes it (all FF: every one), 04 lists them,
     * 05 answers no settings; 11 starts a search that finds every listed meter (Tracking); 10 connects to the server
     * at once (started, established and succeeded one second apart), 12 reports that connection.
     */
    private KmpCommand gcd(byte[] data) throws Exception {
        KmpBuffer in = new KmpBuffer(data);
        switch (data[1]) {
            case 0x01: {
                AddWMBusIdentityCommand add = new AddWMBusIdentityCommand();
                add.read(in);
                WMBusExtendedIdentity added = new WMBusExtendedIdentity();
                added.manufacturerId = add.wmBusIdentity.manufacturerId;
                added.identityNumber = add.wmBusIdentity.identityNumber;
                added.version = add.wmBusIdentity.version;
                added.deviceType = add.wmBusIdentity.deviceType;
                added.identityType = add.wMBusIdentityType;
                added.status = WMBusIdentityState.Added;
                while (identities.stream().anyMatch(listed -> listed.extension == added.extension)) added.extension++;
                identities.add(added);
                return new AddWMBusIdentityResponse();
            }
            case 0x02: {
                RemoveWMBusIdentityCommand remove = new RemoveWMBusIdentityCommand();
                remove.read(in);
                WMBusIdentity all = new WMBusIdentity();
                identities.removeIf(listed -> remove.wmBusIdentity.equals(all) || new WMBusIdentity(listed).equals(remove.wmBusIdentity));
                return new RemoveWMBusIdentityResponse();
            }
            case 0x04: {
                GetWMBusIdentityListResponse list = new GetWMBusIdentityListResponse();
                list.meters.addAll(identities);
                return list;
            }
            case 0x05: {
                GetWMBusIdentitySettingsResponse settings = new GetWMBusIdentitySettingsResponse();
                settings.settings = new WMBusIdentitySetting[0];
                return settings;
            }
            case 0x10: {
                long now = System.currentTimeMillis() / 1000;
                connection[0] = now;
                connection[1] = now + 1;
                connection[2] = now + 2;
                return new StartSystemConnectResponse();
            }
            case 0x11: {
                for (WMBusExtendedIdentity listed : identities) listed.status = WMBusIdentityState.Tracking;
                return new StartWMBusIdentitySearchResponse();
            }
            case 0x12: {
                SystemConnectionStatusResponse status = new SystemConnectionStatusResponse();
                status.startedTimeStamp = connection[0];
                status.conEstablishedTimeStamp = connection[1];
                status.succeededTimeStamp = connection[2];
                return status;
            }
            default:
                return null;
        }
    }

    /** A written ValveMode moves the valve at once: ValveStatus becomes the state that command ends in. */
    private void moveValve(byte mode) {
        ValveState state = mode == ValveCommandCode.Open.code ? ValveState.Open : mode == ValveCommandCode.Close.code
                ? ValveState.Closed : mode == ValveCommandCode.Throttle.code ? ValveState.ThrottleOpen : ValveState.ClosedWaitingToOpen;
        put(new NumericRegister(RegisterId.ValveStatus, Unit.number, (byte) 1, 0, state.code));
    }

    private KmpCommand mtu(byte[] data) throws Exception {
        KmpBuffer in = new KmpBuffer(data);
        switch (data[1]) {
            case 0x01: {
                SetRegisterFormatCommand format = new SetRegisterFormatCommand();
                format.read(in);
                KmpRegister old = registers.get(format.registerId);
                RegisterScale scale = format.registerFormat.signExponent;
                put(new NumericRegister(format.registerId, format.registerFormat.unit, old.length,
                        scale.isNegativeExponent() ? -scale.getExponent() : scale.getExponent(), (int) old.getValue()));
                return new SetRegisterFormatResponse();
            }
            case 0x02:
                timings = new SetThreeWireTimingParametersCommand();
                timings.read(in);
                return new SetThreeWireTimingParametersResponse();
            case 0x03: {
                GetThreeWireTimingParametersResponse get = new GetThreeWireTimingParametersResponse();
                get.highVoltage = timings.highVoltage;
                get.mode = timings.mode;
                get.numberOfTimeSets = timings.numberOfTimeSets;
                get.tcl = timings.tcl;
                get.tch = timings.tch;
                get.tpup = timings.tpup;
                get.tpodr = timings.tpodr;
                return get;
            }
            case 0x04: {
                KmpRegister volume = registers.get(RegisterId.Volume1);
                ForceThreeWireReadingResponse reading = new ForceThreeWireReadingResponse();
                reading.status = ExecutionStatus.CommandExecuted;
                reading.type = MeterType.KFrame;
                reading.id = threeWireId;
                reading.unit = VolumeUnit.Undefined;
                for (VolumeUnit unit : VolumeUnit.values()) if (unit.name().equals(volume.unit.name())) reading.unit = unit;
                RegisterScale scale = volume.getScale();
                reading.exponent = (byte) (scale.isNegativeExponent() ? -scale.getExponent() : scale.getExponent());
                reading.volume = (int) volume.getValue();
                reading.alarms = new byte[8];
                reading.error = ErrorCode.DataReady;
                return reading;
            }
            case 0x05: {
                SyncIdCommand command = new SyncIdCommand();
                command.read(in);
                KmpRegister old = registers.get(RegisterId.SyncID);
                int value = command.syncIdOperation == SyncIdOperation.IncrementSyncId ? (int) old.getValue() + 1 : 0;
                put(new NumericRegister(RegisterId.SyncID, old.unit, old.length, 0, value));
                CreateSyncIdResponse created = new CreateSyncIdResponse();
                created.unit = old.unit;
                created.exponent = old.length;
                created.syncIdValue = value;
                return created;
            }
            default:
                return null;
        }
    }

    /**
     * B8 05 type: the logger's configuration (depth = entries held, the registers it logs). B8 06 type
     * logId(4) count(2) n id(2)...: up to count entries from logId down, the first as full register
     * records, the others as value bytes only; info 0x40 once the oldest entry is included, 0x01 if empty.
     */
    private byte[] logger(KmpLinkLayer request, byte[] data) throws Exception {
        List<KmpRegister[]> log = loggers.getOrDefault(data[2], new ArrayList<>());
        KmpBuffer out = new KmpBuffer();
        if (data[1] == 0x05) {
            CompressedLogConfigurationResponse config = new CompressedLogConfigurationResponse();
            config.loggerType = LogConfigType.ConfigLog.convert(data[2]);
            config.dueDate1 = config.dueDate2 = new byte[2];
            config.depth = log.size();
            config.registers = new ArrayList<>();
            for (KmpRegister register : log.isEmpty() ? new KmpRegister[0] : log.get(0)) config.registers.add(register.registerId);
            config.registerCount = config.registers.size();
            config.write(out);
        } else if (data[1] == 0x06) {
            KmpBuffer in = new KmpBuffer(Arrays.copyOfRange(data, 3, data.length));
            int first = (int) Math.min(in.readInt() & 0xFFFFFFFFL, log.size()), count = Math.min(in.readShort(), first);
            List<RegisterId> ids = new ArrayList<>();
            for (int i = in.readByte(); i > 0; i--) ids.add(RegisterId.fromCode(in.readUnsignedShort()));
            out.writeBytes(Arrays.copyOf(data, 3));
            out.writeShort(count);
            LogEntry[] entries = new LogEntry[count];
            for (int e = 0; e < count; e++) {
                entries[e] = new LogEntry(0);
                entries[e].registers = new ArrayList<>();
                for (KmpRegister register : log.get(first - 1 - e)) if (ids.contains(register.registerId)) entries[e].registers.add(register);
            }
            out.writeByte(count == 0 ? 0 : entries[0].registers.size());
            out.writeLong(first);
            out.writeLong(log.size());
            out.writeShort(log.isEmpty() ? 0x01 : first == count ? 0x40 : 0);
            if (count > 0) entries[0].write(out);
            for (int e = 1; e < count; e++) {
                for (KmpRegister register : entries[e].registers) {
                    KmpBuffer one = new KmpBuffer();
                    register.write(one);
                    out.writeBytes(Arrays.copyOfRange(one.toByteArray(), 5, one.toByteArray().length));
                }
            }
        } else {
            return null;
        }
        KmpLinkLayer reply = new KmpLinkLayer();
        reply.Payload = request.Payload;
        reply.Data = out;
        return reply.encode();
    }
}
