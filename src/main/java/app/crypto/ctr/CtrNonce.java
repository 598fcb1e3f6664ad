/*
 * Builds the 16-byte counter block that CtrEncryptor passes to the cipher, in either a device or a
 * slave layout. The block lives in one array that setCounter changes in place and returns.
 * ofDevice fills bytes 0–14 from device fields, while ofSlave fills in a serial, the fixed value
 * 0x2C2D and an access count. The flags set at creation decide which byte takes the counter.
 */
package app.crypto.ctr;

import meter.base.ByteConverter;

public class CtrNonce
{
    private final byte[] block;
    private final boolean slave;
    private final boolean secondSlot;

    private CtrNonce(boolean slave, boolean secondSlot, byte[] block)
    {
        this.slave = slave;
        this.secondSlot = secondSlot;
        this.block = block;
    }

    public static CtrNonce ofDevice(int manufacturer, int serial, byte verSubMbus, byte type, byte encryptionMode, int incVal, long accessCount)
    {
        byte[] block = new byte[16];
        System.arraycopy(ByteConverter.intToBytesLe(manufacturer), 0, block, 0, 2);
        System.arraycopy(ByteConverter.intToBytesLe(ByteConverter.bcdToInt(serial)), 0, block, 2, 4);
        block[6] = verSubMbus;
        block[7] = type;
        // 0xED clears bits 0x10 and 0x02 and keeps the rest, so a mode of 0x15 is stored as 0x05.
        block[8] = (byte)(encryptionMode & 0xFF & 0xED);
        System.arraycopy(ByteConverter.longToBytesLe(accessCount), 0, block, 9, 4);
        System.arraycopy(ByteConverter.intToBytesLe(incVal), 0, block, 13, 2);
        // Byte 15 stays free for the counter; the second-to-last byte is used instead only for
        // manufacturer 0x2C2D with a listed type and version pair.
        return new CtrNonce(false, manufacturer == 0x2C2D ? isSpecialCode(verSubMbus, type) : false, block);
    }

    public static CtrNonce ofSlave(long serial, byte verSubMbus, long accessCount)
    {
        byte[] block = new byte[16];
        System.arraycopy(ByteConverter.longToBytesLe(serial), 0, block, 0, 4);
        System.arraycopy(ByteConverter.intToBytesLe(0x2C2D), 0, block, 5, 2);
        block[7] = verSubMbus;
        // The access count goes through intToBytesBe here, unlike the Le converters used in
        // ofDevice.
        System.arraycopy(ByteConverter.intToBytesBe((int)accessCount), 0, block, 8, 4);
        return new CtrNonce(true, false, block);
    }

    // writes the block counter into the last or second to last byte of the nonce
    public byte[] setCounter(byte counter)
    {
        if(slave || secondSlot)
        {
            block[block.length - 2] = counter;
        }
        else
        {
            block[block.length - 1] = counter;
        }

        return block;
    }

    private static boolean isSpecialCode(byte verSubMbus, byte type)
    {
        if(type == 0x04 || type == 0x0A
                || type == 0x0B || type == 0x0C || type == 0x0D)
        {
            return verSubMbus == 0x0D || verSubMbus == 0x0E;

        }
        else if((type == 0x06) || (type == 0x16))
        {
            return verSubMbus == 0x0D || verSubMbus == 0x0E || verSubMbus == 0x17;
        }

        return false;
    }
}
