package app.link.fragment;

import meter.base.ByteArrays;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of KmpFrames serialized back to back; subclasses decide in validate which frames
 * are accepted.
 */
public class FrameCollection
{
    public void setFrames(List<KmpFrame> frames)
    {
        this.frames = frames;
    }

    public List<KmpFrame> getFrames()
    {
        return frames;
    }

    // compares the frame ids of both collections
    public boolean hasSameIds(FrameCollection collection)
    {
        if(collection == null) throw new IllegalArgumentException("other");

        return m.a.a.a.a.a(f.a.b.b.i_2.a(frames, idExtractor), f.a.b.b.i_2.a(collection.frames, idExtractor));
    }

    protected f.a.b.a.b<KmpFrame, Short> idExtractor = new f.a.b.a.b<KmpFrame, Short>() {
        @Override
        public Short a(KmpFrame f) {
            return f.getFrameId();
        }
    };

    private List<KmpFrame> frames;

    FrameCollection()
    {

    }

    /**
     * Output is each frame's encoding concatenated in list order, with no count or separator.
     */
    public byte[] toBytes()
    {
        List<Byte> list = new ArrayList<>();
        for (KmpFrame kmpFrame : frames)
        {
            list.addAll(kmpFrame.toBytes());
        }
        return ByteArrays.toArray(list);
    }

    public void fromBytes(byte[] data)
    {
        if(data == null) throw new IllegalArgumentException("bytes");

        List<KmpFrame> kmpFrames = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Frames are read until the buffer is empty; the little-endian order set above matches
        // KmpFrame.toBytes.
        while(buffer.remaining() > 0)
        {
            KmpFrame frame = new KmpFrame();
            frame.readFrom(buffer);
            kmpFrames.add(frame);
        }

        // Validation runs before assignment, so rejected data leaves the current frames unchanged.
        validate(kmpFrames);

        frames = kmpFrames;
    }

    protected void validate(List<KmpFrame> kmpFrames)
    {
        throw null;
    }
}
