/*
 * Header-only application layer: configure reads the access number and config word through
 * decodeHeader and wraps failures in DeviceException. It has no address of its own, so Mode5
 * decryption takes the IV address from the link-layer arguments.
 */
package app.telegram.decode;

import app.errors.DeviceException;

public class PlainAppLayer extends MBusAppLayer {

    public PlainAppLayer() throws DeviceException {
        super((byte)0, (byte)0, (short)0);
    }

    @Override
    public void configure(FrameReader data) throws DeviceException {
        if (data == null)
            throw new IllegalArgumentException("data");

        try {
            decodeHeader(data);
        }
        catch (Exception ex) {
            throw new DeviceException("Decode failed", ex);
        }
    }

    @Override
    public Short getManufacturer() {
        return null;
    }

    @Override
    public Byte getMedium() {
        return null;
    }

    @Override
    public Long getIdNumber() {
        return null;
    }

    @Override
    public Byte getVersion() {
        return null;
    }
}
