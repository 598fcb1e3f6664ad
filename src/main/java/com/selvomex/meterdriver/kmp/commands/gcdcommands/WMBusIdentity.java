/*
 * Holds the eight-byte identity used by the GCD commands: a two-byte manufacturer id, a four-byte
 * identity number, a version byte and a device-type byte, written and read in that order. New
 * instances start from defaultIdentity, while the copy constructor and fromRawIdentity build their
 * own arrays. equals and hashCode compare all four fields by content.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import java.io.Serializable;
import java.util.Arrays;
import app.telegram.decode.MeterUtils;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;
import meter.base.ByteStringDecoder;
import app.meter.reader.model.DeviceAddress;

public class WMBusIdentity implements KmpPayload, Serializable {

    /**
     * Bytes 0-1 seed manufacturerId, 2-5 identityNumber, 6 version and 7 deviceType, which matches
     * the wire order used by write.
     */
    private static final byte[] defaultIdentity = ByteStringDecoder.fromHex("FFFF FFFFFFFF FF FF");

    public byte[] identityNumber;
    public byte[] manufacturerId;
    public byte version;
    public byte deviceType;

    public WMBusIdentity()
    {
        identityNumber = new byte[4];
        manufacturerId = new byte[2];

        // By default all fields are filled with 0xFF bytes
        System.arraycopy(defaultIdentity, 0, manufacturerId, 0, 2);
        System.arraycopy(defaultIdentity, 2, identityNumber, 0, 4);
        version = defaultIdentity[6];
        deviceType = defaultIdentity[7];
    }

    @Override
    public void write(KmpBuffer Data) {
        Data.writeBytes(manufacturerId);
        Data.writeBytes(identityNumber);
        Data.writeByte(version);
        Data.writeByte(deviceType);
    }

    @Override
    public void read(KmpBuffer data) throws Exception {

        data.ensureAvailable(8, "Not enough bytes for decode WMBusIdentity");

        manufacturerId = data.readBytes(2);
        identityNumber = data.readBytes(4);
        version = data.readByte();
        deviceType = data.readByte();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requiring the exact class means a WMBusExtendedIdentity never equals a plain
        // WMBusIdentity with the same eight bytes. Because the subclass does not override equals,
        // two extended identities are compared only on these base fields.
        if (getClass() != obj.getClass())
            return false;

        WMBusIdentity other = (WMBusIdentity) obj;
        return Arrays.equals(manufacturerId, other.manufacturerId) && Arrays.equals(identityNumber, other.identityNumber) && version == other.version && deviceType == other.deviceType;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(manufacturerId);
        result = prime * result + Arrays.hashCode(identityNumber);

        // version and deviceType are signed bytes, so the default 0xFF adds -1 here, not 255.
        result = prime * result + version;
        result = prime * result + deviceType;

        return result;
    }

    @Override
    public String toString() {

        // The identity number is shown as decoded by MeterUtils.readBcdValue; only manufacturerId
        // is shown as raw hex.
        return getIdentityNumber() +
                " (" +
                ByteStringDecoder.toHex(manufacturerId) +
                "), " +
                version +
                ", " +
                deviceType;
    }

    /**
     * Copies the first 2 codeBytes and the first 4 serialBytes, and maps versionMajor to version
     * and versionMinor to deviceType. Shorter source arrays make System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public static WMBusIdentity fromRawIdentity(DeviceAddress identity){

        WMBusIdentity meterKmpIdentity = new WMBusIdentity();

        meterKmpIdentity.manufacturerId = new byte[2];
        System.arraycopy(identity.codeBytes, 0, meterKmpIdentity.manufacturerId, 0, 2);
        meterKmpIdentity.identityNumber = new byte[4];
        System.arraycopy(identity.serialBytes, 0, meterKmpIdentity.identityNumber, 0, 4);

        meterKmpIdentity.version = identity.versionMajor;
        meterKmpIdentity.deviceType = identity.versionMinor;


        return meterKmpIdentity;
    }

    public WMBusIdentity(WMBusIdentity other)
    {
        manufacturerId = new byte[2];
        System.arraycopy(other.manufacturerId, 0, manufacturerId, 0, 2);
        identityNumber = new byte[4];
        System.arraycopy(other.identityNumber, 0, identityNumber, 0, 4);
        version = other.version;
        deviceType = other.deviceType;
    }
    public String getIdentityNumber(){

        byte[] serialBytes = identityNumber;

        return String.valueOf(MeterUtils.readBcdValue(serialBytes, 0));
    }
}
