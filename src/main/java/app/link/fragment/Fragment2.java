/*
 * Holds one fragment's type, flags, sequence number and payload, set once by subclass constructors
 * and read through getters. A null payload is rejected, and the array is stored and returned
 * without copying.
 */
package app.link.fragment;

public class Fragment2
{
    public byte getType()
    {
        return type;
    }

    public byte getSequence()
    {
        return sequence;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public byte getFlags() { return flags; }

    private byte flags;
    private byte type;
    private byte sequence;
    private byte[] payload;

    protected Fragment2(byte type, byte flags, byte sequence, byte[] fragment)
    {
        if(fragment == null) throw new IllegalArgumentException("fragment");

        this.type = type;
        this.flags = flags;
        this.sequence = sequence;
        this.payload = fragment;
    }
}
