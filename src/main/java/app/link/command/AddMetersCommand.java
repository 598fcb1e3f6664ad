package app.link.command;

import app.meter.reader.model.MeterReading;

import java.util.List;

public class AddMetersCommand extends Command2
{
    private final List<MeterReading> meters;

    public AddMetersCommand(List<MeterReading> meters)
    {
        this.meters = meters;
    }

    @Override
    protected byte[] buildPayload()
    {
        if(meters == null || meters.size() == 0 || meters.size() > 5) throw new IllegalArgumentException("Number of meters to be added must be between 1 and 5");

        // Opcode 0x01, then for each meter 8 bytes of meter.packCodeFirst() and a trailing 8; two meters
        // give 19 bytes.
        byte[] payload = new byte[1 + meters.size() * 9];
        payload[0] = 0x01;
        int currentIndex = 1;
        for(MeterReading meter:meters)
        {
            // packCodeFirst yields the 8 address bytes.
            System.arraycopy(meter.packCodeFirst(), 0, payload, currentIndex, 8);
            currentIndex += 8;
            payload[currentIndex] = 8;
            currentIndex++;
        }

        return payload;
    }
}
