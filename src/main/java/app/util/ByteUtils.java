/*
 * Converts between Java integers and byte arrays with java.nio.ByteBuffer. The conversion methods
 * take a byte-order flag, while the read methods always use big-endian order.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteUtils {

    public static byte[] intToBytes( final int value, boolean lsbFirst ){

        ByteBuffer bb = ByteBuffer.allocate( 4 );

        // Example: intToBytes(0x01020304, true) gives {04,03,02,01}, and false gives
        // {01,02,03,04}.
        if ( lsbFirst )
            bb.order( ByteOrder.LITTLE_ENDIAN );
        else
            bb.order( ByteOrder.BIG_ENDIAN );

        bb.putInt( value );

        return bb.array();
    }

    public static short bytesToShort(final byte[] bytes, boolean lsbFirst ){

        // Reads only the first two bytes; a shorter array throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap( bytes );

        if ( lsbFirst )
            bb.order( ByteOrder.LITTLE_ENDIAN );
        else
            bb.order( ByteOrder.BIG_ENDIAN );

        return bb.getShort();
    }

    public static byte[] shortToBytes( final short value, boolean lsbFirst ){

        ByteBuffer bb = ByteBuffer.allocate( 2 );

        if ( lsbFirst )
            bb.order( ByteOrder.LITTLE_ENDIAN );
        else
            bb.order( ByteOrder.BIG_ENDIAN );

        bb.putShort( value );

        return bb.array();
    }

    public static int bytesToInt(final byte[] bytes, boolean lsbFirst){

        // Reads the first four bytes and ignores any bytes beyond them.
        ByteBuffer bb = ByteBuffer.wrap( bytes );

        if ( lsbFirst )
            bb.order( ByteOrder.LITTLE_ENDIAN );
        else
            bb.order( ByteOrder.BIG_ENDIAN );

        return bb.getInt();
    }

    public static short readShort(final byte[] bytes, int offset){
        // Wrapping with an offset starts reading at that offset in big-endian order; an offset
        // plus length past the array end throws IndexOutOfBoundsException.
        return ByteBuffer.wrap( bytes, offset, 2 ).getShort();
    }

    public static int readInt(final byte[] bytes, int offset){
        return ByteBuffer.wrap( bytes, offset, 4 ).getInt();
    }

    public static long readLong(final byte[] bytes, int offset){
        return ByteBuffer.wrap( bytes, offset, 8 ).getLong();
    }
}
