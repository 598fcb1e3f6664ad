package app.telegram.model;

import kmp.error.KmpException;

/**
 * A command of type <see cref="byte"/>.
 */
public abstract class CommandWithByteId implements KmpCommand
{
    /**
     * The command id for this command.
     *
     */
    private final byte commandId;

    /**
     * Initialize a new instance of the CommandWithByteId class.
     *
     * @param commandId Which command id this message should have
     */
    protected CommandWithByteId(byte commandId)
    {
        this.commandId = commandId;
    }

    protected CommandWithByteId(CommandId commandId)
    {
        this.commandId = commandId.convert();
    }

    public byte getCommandId()
    {
        return this.commandId;
    }

    /**
     * Write the command to the ByteStream object.
     *
     * @param data The data where the command should be written to.
     */
    @Override
    public void write(KmpBuffer data)
    {
        if (data == null) throw new IllegalArgumentException("data");

        // The id goes before the payload, matching the order read() expects.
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
        if (data == null) throw new IllegalArgumentException("data");
        byte readId = data.readByte();
        // %x prints the byte as unsigned and without padding, e.g. 0xB8 as "b8" and 0x03 as "3".
        if (readId != this.commandId) throw new KmpException(String.format("CommandId should have been %x, but was %x", this.commandId, readId));

        // The payload is read only after the id has matched.
        readPayload(data);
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
        return String.format("%s: Id = %X", this.getClass().getSimpleName(), this.getCommandId());
    }
}
