package standin.device;

import app.telegram.model.KmpPhysicalLayer;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Stand-in for the Bluetooth optical eye with a meter on its port: KMP request frames
 * (0x80 ... 0x0D) go to the meter, its replies come back as response frames (0x40 ... 0x0D) or a
 * lone ACK (0x06). The eye's own setup frame and any other bytes outside a frame are dropped.
 */
public class OpticalEyeStandIn extends DeviceLink {
    private final StandInMeter meter;
    private ByteArrayOutputStream frame;

    public OpticalEyeStandIn(StandInMeter meter) {
        this.meter = meter;
    }

    public StandInMeter getMeter() {
        return meter;
    }

    @Override
    protected void received(byte[] chunk) {
        for (byte b : chunk) {
            if (b == (byte) 0x80) {
                frame = new ByteArrayOutputStream();
            } else if (frame != null && b == 0x0D) {
                byte[] reply = meter.answer(KmpPhysicalLayer.unescape(frame.toByteArray()));
                frame = null;
                if (reply != null) send(reply == StandInMeter.ACK ? reply : physical(reply));
            } else if (frame != null) {
                frame.write(b);
            }
        }
    }

    private static byte[] physical(byte[] link) {
        List<Byte> escaped = KmpPhysicalLayer.escape(link);
        byte[] bytes = new byte[escaped.size() + 2];
        bytes[0] = 0x40;
        for (int i = 0; i < escaped.size(); i++) bytes[i + 1] = escaped.get(i);
        bytes[bytes.length - 1] = 0x0D;
        return bytes;
    }
}
