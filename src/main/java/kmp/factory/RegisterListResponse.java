/*
 * Models a GetRegister response made of register records packed back to back, with no count.
 * readPayload loops while at least five bytes remain. For each record, RegisterFactory chooses a
 * register class and that register then reads itself from the same buffer. writePayload writes the
 * registers back in list order.
 */
package kmp.factory;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.message.KmpRegister;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterListResponse extends CommandWithByteId
{
    public List<KmpRegister> registers;

    public RegisterListResponse()
    {
        super(CommandId.GetRegister);

        registers = new ArrayList<KmpRegister>();
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception
    {
        // Reading into a list that already has entries is rejected with IllegalArgumentException
        // rather than appending to it.
        if(registers.size() != 0)
        {
            throw new IllegalArgumentException("KmpRegisters is not empty");
        }
        else
        {
            // The loop stops when fewer than five bytes remain, so a trailing run of one to four
            // bytes is left unread.
            while(data.hasAtLeast(5))
            {
                KmpRegister kmpRegister = RegisterFactory.parseRegister(data);
                kmpRegister.read(data);
                registers.add(kmpRegister);
            }
        }
    }

    @Override
    protected void writePayload(KmpBuffer data)
    {
        for(KmpRegister reg : registers)
        {
            reg.write(data);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "%s, RegisterCount = %d%s", super.toString(), registers.size(), StringUtil.NEW_LINE));

        sb.append(String.format("Registers: %s", StringUtil.NEW_LINE));

        for(KmpRegister eachReg : registers)
        {
            sb.append(String.format("%s%s", eachReg.toString(), StringUtil.NEW_LINE));
        }

        return sb.toString();
    }
}
