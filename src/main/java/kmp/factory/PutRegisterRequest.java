/*
 * Models a PutRegister command whose payload is a 16-bit value followed by a register's own
 * encoding. readPayload and writePayload keep that same order, and toString hands off to the
 * register.
 */
package kmp.factory;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.message.KmpRegister;

public class PutRegisterRequest extends CommandWithEnumId
{
    /**
     * Only the register-taking constructors set this, so it must be set before readPayload,
     * writePayload or toString run, since each of them calls into it.
     */
    private KmpRegister register;
    private short registerValue;

    public PutRegisterRequest()
    {
        super(CommandId.PutRegister);
    }

    @Override
    protected void readPayload(KmpBuffer data) throws Exception
    {
        if(data != null)
        {
            // The value is read as unsigned and narrowed to short, so a wire value of 65535 is
            // stored as -1 and goes back out as the same two bytes through putShort.
            registerValue = (short) (data.readUnsignedShort());

            register.read(data);
        }
        else
        {
            throw new IllegalArgumentException("data");
        }
    }

    @Override
    protected void writePayload(KmpBuffer data)
    {
        if(data != null)
        {
            data.putShort(registerValue);

            register.write(data);
        }
        else
        {
            throw new IllegalArgumentException("data");
        }
    }

    @Override
    public String toString()
    {
        return register.toString();
    }

    public PutRegisterRequest(KmpRegister register)
    {
        this();

        this.registerValue = 0;
        this.register = register;
    }

    public PutRegisterRequest(KmpRegister register, short registerValue)
    {
        this();

        this.registerValue = registerValue;
        this.register = register;
    }
}
