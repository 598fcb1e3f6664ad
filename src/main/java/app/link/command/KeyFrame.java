/*
 * Takes the nonce from bytes 1–14 and the key from bytes 15–30 of a received buffer of at least 31
 * bytes.
 */
package app.link.command;

public class KeyFrame extends Frame
{
    public final byte[] nonce;
    public final byte[] key;

    public KeyFrame(byte[] data){
        nonce = new byte[14];
        key = new byte[16];

        byte command = data[0];
        System.arraycopy(data, 1, nonce, 0, 14);
        System.arraycopy(data, 15, key, 0, 16);
    }
}
