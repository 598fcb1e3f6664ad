/*
 * Builds a telegram of data records either from raw bytes and a record list or from a decoded
 * app.telegram.decode.Telegram. For non-fixed formats, parseRecords copies each source record's
 * field code and difBytes/vifBytes into a new DataRecord and gathers those bytes. rawData is then
 * the supplied raw telegram, or, when none is given, the result of the shared M-Bus CRC helper's
 * checksumList over the gathered bytes.
 */
package meter.decode.values;

import meter.base.ByteArrays;
import meter.base.Crc16;

import java.util.ArrayList;
import java.util.List;

public class Telegram
{
    // -------------------------------------------------
    // Static fields
    // -------------------------------------------------
    private static Crc16 crc = new Crc16(Crc16.CrcPreset.MBus);

    private Telegram()
    {
    }

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    public Telegram(byte[] rawData, List<DataRecord> records)
    {
        this.rawData = rawData;
        this.records = records;
    }

    // --------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------

    public byte[] rawData;

    public List<DataRecord> records;

    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------
    private void parseRecords(app.telegram.decode.Telegram telegram, byte[] rawTelegram) throws Exception
    {
        // Fixed-format telegrams add no records and leave rawData null.
        if (!telegram.fixedFormat)
        {
            if (telegram.records == null)
                throw new Exception("No DataRecords");

            List<Byte> rawTelegramBytes = new ArrayList<Byte>();
            for (DataRecord dataRecord : telegram.records)
            {

                rawTelegramBytes.addAll(ByteArrays.toList(dataRecord.difBytes));
                rawTelegramBytes.addAll(ByteArrays.toList(dataRecord.vifBytes));
                // The new record shares the source's byte arrays and keeps only the field code,
                // not its value or data.
                DataRecord newDataRecord = new DataRecord(dataRecord.dataFieldCode, dataRecord.difBytes, dataRecord.vifBytes);
                records.add(newDataRecord);
            }

            rawData = rawTelegram == null ? crc.checksumList(rawTelegramBytes) : rawTelegram;
        }

    }

    public Telegram(app.telegram.decode.Telegram telegram) throws Exception
    {
        // records must exist before parseRecords runs, because it appends to this list.
        records = new ArrayList<DataRecord>();
        parseRecords(telegram, null);
    }

    public Telegram(app.telegram.decode.Telegram telegram, byte[] rawTelegram) throws Exception
    {
        records = new ArrayList<DataRecord>();
        parseRecords(telegram, rawTelegram);
    }
}
