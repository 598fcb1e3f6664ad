/*
 * Checks the converter frame layer in both directions: command objects become Frame instances
 * serialized with a CRC, and FrameParser validates, splits and decodes byte streams back into
 * frames or typed TelegramSnapshot replies chosen by command and sub command. The reply helper
 * builds converter answers with the same Frame classes a command uses, so the parse tests need no
 * captured bytes. The last two tests cover FragmentSplitter, which cuts a tunnel request into
 * sequence-numbered fragments small enough for one frame.
 */
package reader.protocol.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.frame.FrameParser;
import app.link.fragment.DataFragment;
import app.link.fragment.FragmentSplitter;
import app.link.fragment.SequenceCounter;
import java.util.List;
import org.junit.Test;
import telegram.Address;
import telegram.ApplicationLayer;
import telegram.ControlByte;
import telegram.Frame;
import telegram.LinkHeader;
import telegram.MbusMode;
import telegram.OptionalByte;
import telegram.TelegramSnapshot;

public class ConverterFrameTest {

    /** A converter reply: flags with "more" set, then command, sub command and data. */
    private static byte[] reply(int cmd, int sub, byte... data) throws Exception {
        // Three header bytes, then the data, so reply(0x21, 0x17, (byte) 55, (byte) 1) gives the
        // application bytes 80 21 17 37 01.
        byte[] app = new byte[3 + data.length];
        app[0] = (byte) 0x80;
        app[1] = (byte) cmd;
        app[2] = (byte) sub;
        System.arraycopy(data, 0, app, 3, data.length);
        // toBytesWithCrc appends the checksum, so these replies pass the same CRC check that
        // command frames do.
        return new Frame(new LinkHeader(new Address(), new Address((byte) 0, 0), new ControlByte((byte) 0x11)),
                new OptionalByte(true), new ApplicationLayer(app)).toBytesWithCrc();
    }

    @Test
    public void commandFrameCarriesCommandSubAndDataUnderValidCrc() throws Exception {
        byte[] bytes = new SetSnoosModeCommand(MbusMode.MBUS_MODE_MTO_MODE_C).toFrame().toBytesWithCrc();

        assertEquals(0x4B, bytes[0]);
        // bytes[1] is sign-extended to int before the compare, so this holds only for frames of at
        // most 127 bytes; the length byte counts the whole frame.
        assertEquals(bytes.length, bytes[1]);
        assertTrue(FrameParser.checkFrame(bytes, 0, bytes.length));
        Frame frame = FrameParser.splitFrames(bytes).get(0);
        // The command lands in command, the sub command in status, and the mode becomes the single
        // data byte 5.
        assertEquals(0x21, frame.applicationLayer.command);
        assertEquals(0x50, frame.applicationLayer.status);
        assertArrayEquals(new byte[]{5}, frame.applicationLayer.data);
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        byte[] bytes = new WhoIsCommand().toFrame().toBytesWithCrc();
        // Flipping the low bit of the final byte breaks the checksum; splitFrames then returns an
        // empty list instead of throwing.
        bytes[bytes.length - 1] ^= 1;

        assertTrue(FrameParser.splitFrames(bytes).isEmpty());
    }

    @Test
    public void repliesAreDispatchedByCommandAndSubCommand() throws Exception {
        // The expected text "860B" is the sub command 0x86 followed by the first data byte 0x0B in
        // hex, and the code is the second data byte, 11.
        byte[] version = reply(0x08, 0x86, (byte) 0x0B, (byte) 11);
        // WHO_IS carries no sub command byte, so the unit type starts right after the command.
        byte[] stream = concat(reply(0x21, 0x70, (byte) 1), reply(0x21, 0x17, (byte) 55, (byte) 1));

        // Two frames back to back in one buffer come out as two snapshots in stream order.
        List<TelegramSnapshot> snapshots = FrameParser.parseFrames(stream);

        assertEquals(2, snapshots.size());
        // Sub command 0x70 with data byte 1 decodes to a StateResponse whose state is OPEN.
        assertEquals(telegram.ConnectionCommand.OPEN, ((StateResponse) snapshots.get(0)).state);
        ConfigResponse config = (ConfigResponse) snapshots.get(1);
        // The revision is the first data byte, 55; powerEnabled follows from the second byte, 1,
        // and more from the 0x80 flags byte the helper always sets.
        assertEquals(55, config.revision);
        assertTrue(config.powerEnabled && config.more);

        VersionResponse who = (VersionResponse) FrameParser.parseFrames(version).get(0);
        assertEquals("860B", who.text);
        assertEquals(11, who.code);
    }

    @Test
    public void fullTunnelFragmentFitsOneFrameAndEchoesBack() throws Exception {
        byte[] request = new byte[250];
        FragmentSplitter splitter = new FragmentSplitter(request, new SequenceCounter());
        DataFragment first = splitter.nextFragment(false);
        // A 250-byte request gives a first fragment of 104 bytes, flagged 1 as the first.
        assertEquals(104, first.getPayload().length);
        assertEquals(1, first.getFlags());

        byte[] bytes = new KmpTunnelCommand((byte) 0, (byte) 3, first.getFlags(), first.getSequence(), first.getPayload())
                .toFrame().toBytesWithCrc();
        // 104 payload bytes plus 23 bytes of frame and tunnel overhead make 127, so a full
        // fragment still fits in one frame.
        assertEquals(127, bytes.length);
        assertEquals(1, FrameParser.splitFrames(bytes).size());

        // Sub command 0x71 decodes to a HeaderResponse: the third data byte, here the fragment's
        // sequence, becomes status, the second byte 2 becomes subtype, and the remaining byte 6
        // becomes data2.
        HeaderResponse header = (HeaderResponse) FrameParser.parseFrames(
                reply(0x21, 0x71, (byte) 0x01, (byte) 0x02, first.getSequence(), (byte) 0x06)).get(0);
        assertEquals(first.getSequence(), header.status);
        assertEquals(2, header.subtype);
        assertArrayEquals(new byte[]{6}, header.data2);
    }

    @Test
    public void tunnelFragmentsMarkFirstAndLastAndPollEmptyAfterwards() {
        FragmentSplitter splitter = new FragmentSplitter(new byte[250], new SequenceCounter());
        // 250 = 104 + 104 + 42; flags are 1 for the first fragment, 0 for the middle one and 2 for
        // the last, and sequences count 0, 1, 2.
        int[] sizes = {104, 104, 42};
        int[] flags = {1, 0, 2};
        for (int i = 0; i < 3; i++) {
            DataFragment fragment = splitter.nextFragment(false);
            assertEquals(sizes[i], fragment.getPayload().length);
            assertEquals(flags[i], fragment.getFlags());
            assertEquals(i, fragment.getSequence());
        }
        assertTrue(splitter.isComplete());

        // Once the request is complete, nextFragment still returns an empty fragment with flags 0,
        // and its sequence goes on at 3.
        DataFragment poll = splitter.nextFragment(false);
        assertEquals(0, poll.getPayload().length);
        assertEquals(0, poll.getFlags());
        assertEquals(3, poll.getSequence());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
