package app.telegram.decode;

import app.devices.MeterModel;
import app.errors.DataException;
import app.errors.DeviceException;

public interface WMBusFrame
{
    Telegram getTelegram() throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    void parseFrame(byte[] data) throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    boolean isValid() throws DeviceException, DataException, IllegalAccessException, InstantiationException;
    meter.decode.values.Telegram getRecords() throws Exception;
    int getLength();
    String getIdentifier();
    MeterModel getDeviceType();
    boolean isEncrypted();
    boolean isUnencrypted();
    byte[] getLinkKey();
    long getSerialNumber();
    byte getVersion();
    void decode(byte[] key) throws DeviceException;
    byte[] getPayload();
    byte[] getHeader();
    DeviceType getFrameFormat();
    boolean isSecured();
    byte getCiCode();
}
