/*
 * Holds one log record as a list of registers, read either in full or as bare values laid over the
 * register headers of an earlier record. In readDelta, each register rebuilds a small buffer from
 * the previous record's header bytes followed by the new value bytes, so the ordinary register
 * parser can decode it. readDelta therefore needs last to hold at least registerCount registers
 * already read.
 */
package app.log.config;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;
import kmp.factory.RegisterFactory;
import kmp.message.KmpRegister;

import java.util.ArrayList;
import java.util.List;

public class LogEntry implements KmpPayload {

    public long logId;

    private final int registerCount;

    public List<KmpRegister> registers;

    public LogEntry(int registerCount) {
        this.registerCount = registerCount;
    }

    // Reads register values only; each register header is taken from the previous entry.
    public void readDelta(KmpBuffer buffer, LogEntry last) throws Exception {
        registers = new ArrayList<>();
        for (int i = 0; i < registerCount; i++) {
            KmpRegister rGoal = last.registers.get(i);
            buffer.requireAvailable(rGoal.length);
            byte[] bb = buffer.readBytes(rGoal.length);

            //Make byte-buffer for parsing
            KmpBuffer sbuffer = new KmpBuffer();
            rGoal.write(sbuffer);
            // The value size comes from the previous record's register, so the new value must be
            // the same size.
            byte[] sdata = new byte[rGoal.length + 5];

            // The first five bytes written by the previous register serve as the header; the new
            // value bytes follow from index 5.
            sdata[0] = sbuffer.getBytes().get(0);
            sdata[1] = sbuffer.getBytes().get(1);
            sdata[2] = sbuffer.getBytes().get(2);
            sdata[3] = sbuffer.getBytes().get(3);
            sdata[4] = sbuffer.getBytes().get(4);

            System.arraycopy(bb, 0, sdata, 5, rGoal.length);

            KmpBuffer newB = new KmpBuffer(sdata);
            KmpRegister reg = RegisterFactory.parseRegister(newB);

            reg.read(newB);
            registers.add(reg);
        }
    }

    @Override
    public void read(KmpBuffer data) throws Exception {
        registers = new ArrayList<>();
        for (int i = 0; i < registerCount; i++) {
            KmpRegister reg = RegisterFactory.parseRegister(data);
            reg.read(data);
            registers.add(reg);
        }
    }

    @Override
    public void write(KmpBuffer data) {
        for (KmpRegister reg : registers) {
            reg.write(data);
        }
    }
}
