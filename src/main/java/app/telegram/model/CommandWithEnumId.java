package app.telegram.model;

import kmp.error.KmpException;

/**
 * A kmpcommand of type <see cref="CommandId"/>.
 */
public abstract class CommandWithEnumId implements KmpCommand
{
    /**
     * The command id for this kmpcommand.
     *
     */
    public byte commandId;

    public byte getCommandId()
    {
        return this.commandId;
    }

    /**
     * Write the command to the ByteStream object.
     *
     * @param data The data where the kmpcommand should be written to.
     */
    @Override
    public void write(KmpBuffer data)
    {
        if (data == null) throw new IllegalArgumentException("data");

        // The id goes before the payload. read() expects the same order and checks the id first.
        data.writeByte(this.commandId);
        this.writePayload(data);
    }

    /**
     * Read data from a ByteStream object and put it through the payload processor.
     *
     * @param data The data
     */
    @Override
    public void read(KmpBuffer data) throws Exception
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        byte readId = data.readByte();
        // A different id means the buffer holds another command. The check fails before
        // readPayload, so no payload field is changed.
        if (readId != this.commandId)
        {
            // %02X prints a negative byte as unsigned, e.g. 0xB8 as "B8" and 0x03 as "03".
            throw new KmpException(String.format("CommandId should have been %02X, but was %02X",
                    this.commandId, readId));
        }
        readPayload(data);
    }

    protected CommandWithEnumId(CommandId commandId)
    {
        // The id is fixed here from the enum's byte code.
        this.commandId = commandId.convert();
    }

    /**
     * Process the content between SOF/EOF and CRC.
     *
     * @param data The data that should be read
     */
    protected abstract void readPayload(KmpBuffer data) throws Exception;

    /**
     * Write the command-specific content to the ByteStream.
     *
     * @param data The data to write to.
     */
    protected abstract void writePayload(KmpBuffer data);

    @Override
    public String toString()
    {
        return String.format("{%s: Id = %s", this.getClass().getSimpleName(), this.getCommandId());
    }
}
