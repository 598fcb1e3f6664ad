/*
 * Removes one to five meters: opcode 0x02, then each meter's 8 bytes from packCodeFirst in list
 * order, with no separator, so three meters give 25 bytes. Any other count, or a null list, throws
 * IllegalArgumentException.
 */
package app.link.command;

import app.meter.reader.model.MeterReading;

import java.util.List;

public class RemoveMetersCommand extends Command2
{
    private final List<MeterReading> meters;

    public RemoveMetersCommand(List<MeterReading> meters)
    {
        this.meters = meters;
    }

    @Override
    protected byte[] buildPayload()
    {
        if(meters == null || meters.size() == 0 || meters.size() > 5) throw new IllegalArgumentException("Number of meters to be removed must be between 1 and 5");

        byte[] payload = new byte[1 + meters.size() * 8];
        payload[0] = 0x02;
        int currentIndex = 1;
        for(MeterReading meter:meters)
        {
            System.arraycopy(meter.packCodeFirst(), 0, payload, currentIndex, 8);
            currentIndex += 8;
        }

        return payload;
    }
}
