/*
 * Round-trips a Command through MessageHandler.encode and decode with a 16-byte key and two
 * different 16-byte addresses, and checks the frame's leading bytes. It also confirms that the
 * gzip helper returns mixed CR/LF text unchanged, and that flipping one bit inside an encoded
 * frame makes decode throw ProtocolException.
 */
package com.selvomex.readyapp.sync.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selvomex.readyapp.error.ProtocolException;
import com.selvomex.readyapp.sync.router.command.Command;

import app.util.GzipUtil;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The router frame: AES/CBC over gzip(JSON) with an HMAC-SHA1 over the whole frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageHandlerTest {

    /**
     * The key is 16 ASCII bytes Base64-encoded, so decode and encode both receive a 128-bit key.
     */
    private static final String KEY = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
    /**
     * The source is all zero bytes and the target counts 1 to 16, so the two addresses in the
     * frame can never be confused.
     */
    private static final String SOURCE = Base64.getEncoder().encodeToString(new byte[16]);
    private static final String TARGET = Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

    @Test
    public void encodedFrameDecodesToTheSameCommand() throws Exception {
        Command command = Command.CreateCommand("GetApiVersion", null, null);
        byte[] frame = MessageHandler.encode(KEY, SOURCE, TARGET, command);

        assertEquals(1, frame[0]);
        assertEquals(0, frame[1]);
        Command decoded = MessageHandler.decode(KEY, frame);
        assertEquals("GetApiVersion", decoded.commandName);
        // A matching commandId shows that decode restores the id carried in the frame rather than
        // just a command of the same name.
        assertEquals(command.commandId, decoded.commandId);
    }

    @Test
    public void gzipRoundTripKeepsLineBreaks() throws Exception {
        // The text mixes "\n" and "\r\n", so any line-ending normalisation in compress or
        // decompress would break the equality.
        String text = "{\n  \"a\": 1\r\n}\n";
        assertEquals(text, GzipUtil.decompress(GzipUtil.compress(text.getBytes("UTF-8"))));
    }

    @Test
    public void frameWithAlteredByteIsRefusedByItsMac() throws Exception {
        byte[] frame = MessageHandler.encode(KEY, SOURCE, TARGET, Command.CreateCommand("GetFeatures", null, null));
        // One bit of byte 60 is flipped, so the frame must be longer than 60 bytes. Under a MAC
        // over the whole frame, that single change must be refused.
        frame[60] ^= 0x01;
        try {
            MessageHandler.decode(KEY, frame);
            fail("altered frame accepted");
        } catch (ProtocolException expected) {
            // the HMAC no longer matches
        }
    }
}
