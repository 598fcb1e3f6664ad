package standin.device;

import app.module.ModuleTypeResponse;
import app.serial2.SerialNumberResponse;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import meter.base.ByteConverter;
import meter.base.CrcKmpBytes;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a meter's KMP side (the same behind the optical eye or a radio session): answers
 * GetType (01), GetSerialNo (02), register reads (10) and password-guarded register writes (11)
 * from the register table it is given. Other commands go unanswered, as on a meter that does not
 * know them.
 */
public class StandInMeter {
    public static final byte[] ACK = {0x06};

    private final byte typeMajor, typeMinor;
    private final int serial;
    private final Map<RegisterId, KmpRegister> registers = new LinkedHashMap<>();

    public StandInMeter(int typeMajor, int typeMinor, int serial) {
        this.typeMajor = (byte) typeMajor;
        this.typeMinor = (byte) typeMinor;
        this.serial = serial;
    }

    public StandInMeter put(KmpRegister register) {
        registers.put(register.registerId, register);
        return this;
    }

    public KmpRegister get(RegisterId id) {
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
                    if (!Arrays.equals(password, Arrays.copyOfRange(data, 1, 3))) return null;
                    NumericRegister register = new NumericRegister();
                    register.read(new KmpBuffer(Arrays.copyOfRange(data, 3, data.length)));
                    if (!registers.containsKey(register.registerId)) return null;
                    registers.put(register.registerId, register);
                    return ACK;
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
