/*
 * Holds one data record: its raw bytes, layout fields, status, decoded value and description, plus
 * a data field code and difBytes/vifBytes arrays that the three-argument constructor stores by
 * reference.
 */
package meter.decode.values;

import app.telegram.decode.DataFieldType;

public class DataRecord
{
    public byte[] data;
    public int dataLength;
    public int offset;
    public int count;
    public byte status;
    public String description;
    public DataFieldType dataType;
    public DataValue value;
    public int dataFieldCode;
    public byte[] difBytes;
    public byte[] vifBytes;

    public DataRecord()
    {
    }

    public DataRecord(int dataFieldCode, byte[] difBytes, byte[] vifBytes)
    {
        this.dataFieldCode = dataFieldCode;
        this.difBytes = difBytes;
        this.vifBytes = vifBytes;
    }

}
