package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Bluetooth serial port of a reader device: the device's end of an RFCOMM link.
 * One thread reads what the app wrote and writes what the device sends, so the stream ends always
 * see the same living peer thread.
 */
public abstract class DeviceLink {
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private volatile boolean running;
    private Thread thread;

    /** fromApp: what the app writes to the socket; toApp: what the app reads from it. */
    public synchronized void attach(final InputStream fromApp, final OutputStream toApp) {
        running = true;
        thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (running) {
                try {
                    byte[] out;
                    while ((out = outgoing.poll()) != null) {
                        toApp.write(out);
                        toApp.flush();
                    }
                    if (fromApp.available() > 0) {
                        int count = fromApp.read(buffer);
                        if (count > 0) {
                            received(Arrays.copyOf(buffer, count));
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void detach() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    /** Queues bytes for the app; they go out on the device thread. */
    protected void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    /** One chunk as the app wrote it; frames may be split or joined. */
    protected abstract void received(byte[] chunk);
}
