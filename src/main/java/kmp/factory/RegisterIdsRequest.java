/*
 * Models a GetRegister request that carries a list of register ids: a one-byte count followed by
 * each id written as an int enum. readPayload fills the list from a buffer and refuses to run when
 * the list already has entries. writePayload emits the same layout, and toString prints each id
 * with its numeric code.
 */
package kmp.factory;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;
import kmp.message.RegisterId;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterIdsRequest extends CommandWithEnumId
{
    /**
     * This field is public and mutable. The list constructor stores the caller's list object
     * itself, so changes the caller makes afterwards show up in this request.
     */
    public List<RegisterId> registerIds;

    public RegisterIdsRequest()
    {
        super(CommandId.GetRegister);

        registerIds = new ArrayList<RegisterId>();
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception
    {
        // Checking for an empty list stops a second read from appending to ids already present; a
        // non-empty list raises KmpException instead.
        if(registerIds.size() == 0)
        {
            if(data != null)
            {
                // Masking treats the count byte as unsigned, so a byte of 0xC8 gives 200
                // iterations rather than a negative count and no iterations.
                int registerCount = data.readByte() & 0xFF;

                for(int i = 0; i < registerCount; i++)
                {
                    registerIds.add(data.readIntEnum(RegisterId.Volume1));
                }
            }
            else
            {
                throw new IllegalArgumentException("data");
            }
        }
        else
        {
            throw new KmpException("registerIds is not empty");
        }
    }

    @Override
    protected void writePayload(KmpBuffer data)
    {
        // The count goes out as one byte ahead of the ids, mirroring the layout readPayload
        // expects.
        data.writeByteChecked(registerIds.size());

        for(RegisterId register : registerIds)
        {
            data.writeIntEnum(register);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format(Locale.getDefault(), "%s, RegisterCount = %d%s", super.toString(), registerIds.size(), StringUtil.NEW_LINE));

        sb.append(String.format("RegisterIds: %s", StringUtil.NEW_LINE));

        for(RegisterId reg : registerIds)
        {
            sb.append(String.format(Locale.getDefault(), "  %s (%d)%s", reg.toString(), reg.convert(), StringUtil.NEW_LINE));
        }

        return sb.toString();
    }

    public RegisterIdsRequest(List<RegisterId> registerIds)
    {
        this();

        this.registerIds = registerIds;
    }
}
