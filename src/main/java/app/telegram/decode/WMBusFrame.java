/*
 * Contract for a wireless M-Bus frame: parse raw bytes, expose header fields such as manufacturer,
 * serial number, version and device type, decrypt with a key, and return either this package's
 * Telegram or a meter.decode.values.Telegram of records.
 */
package app.telegram.decode;

import app.devices.MeterModel;
import app.errors.DataException;
import app.errors.DeviceException;

public interface WMBusFrame
{
    Telegram getTelegram() throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    void parseFrame(byte[] data) throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    boolean hasKey() throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    meter.decode.values.Telegram getRecords() throws Exception;
    int getTimeMinutes();
    String getManufacturerCode();
    MeterModel getMeterModel();
    boolean isEncrypted();
    boolean isUnencrypted();
    byte[] getRawBytes();
    long getSerialNumber();
    byte getVersion();
    void decode(byte[] key) throws DeviceException;
    byte[] getManufacturerBytes();
    byte[] getCrc();
    DeviceType getDeviceType();
    boolean isSecured();
    byte getDeviceTypeByte();
}
