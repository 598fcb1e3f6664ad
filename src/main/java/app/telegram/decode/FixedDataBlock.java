/*
 * Decodes an application layer that carries its own address ahead of the header. configure reads
 * an eight-digit BCD identification number, then manufacturer, version and medium, and finally the
 * access number and config word through decodeHeader. The address getters feed MBusAppLayer when
 * it builds a decryption IV, so the link-layer address is not needed. Before configure runs, the
 * identification is 0 and the other fields are zero.
 */
package app.telegram.decode;

import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceStateException;

public class FixedDataBlock extends MBusAppLayer {

    private BcdValue identifiationNumberDecoder;

    public short manufacturer;

    public byte version;

    public byte medium;

    public FixedDataBlock() throws DeviceException, DataException {
        super((byte)0, (byte)0, (short)0);
        initIdentifiationNumberDecoder(0);
    }

    /**
     * Rejects a nibble above 9 (a null value) and a 0xF sign nibble (a negative value).
     */
    private void decodeIdentificationNumber(FrameReader stream) throws Exception {
        identifiationNumberDecoder.configure(stream);

        Long identifiationNumber = identifiationNumberDecoder.getValue();
        if (identifiationNumber == null)
            throw stream.newError("Identification number must be valid", identifiationNumberDecoder);

        if (identifiationNumber < 0)
            throw stream.newError(String.format("Invalid identification number. Identificationn number was: %1s ", identifiationNumber), identifiationNumberDecoder);
    }

    @Override
    public void configure(FrameReader data) throws DeviceStateException {
        if (data == null)
            throw new IllegalArgumentException("data");

        try {
            // Reads follow the byte layout in order, and any failure becomes DeviceStateException.
            // A later failure can leave earlier fields already updated.
            decodeIdentificationNumber(data);
            manufacturer = data.readShort();
            version = data.readByte();
            medium = data.readByte();
            decodeHeader(data);
        }
        catch (Exception ex) {
            throw new DeviceStateException("decode failed", ex);
        }
    }

    @Override
    public Short getManufacturer() {
        return manufacturer;
    }

    @Override
    public Long getIdNumber() {
        return getIdNumberValue();
    }

    @Override
    public Byte getVersion() {
        return version;
    }

    public long getIdNumberValue() {
        return identifiationNumberDecoder.getValue();
    }

    @Override
    public Byte getMedium() {
        return medium;
    }

    private void initIdentifiationNumberDecoder(long initailValue) throws DeviceException, DataException {
        identifiationNumberDecoder = new EightDigitBcdValue(initailValue);
    }
}
