/*
 * Holds an ordered list of KmpFrames and converts it to and from bytes. toBytes joins each frame's
 * serialized form in list order, and fromBytes reads frames from a little-endian buffer until no
 * bytes remain. Parsed frames go through validate, which the subclasses override with their rules,
 * and they replace the current list only if validate returns normally.
 */
package app.link.fragment;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import meter.base.ByteArrays;
import org.apache.commons.collections4.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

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

        // Ids are compared as multisets with order ignored, so [0, 1, 1] matches [1, 0, 1] but not
        // [0, 1].
        return CollectionUtils.isEqualCollection(Lists.transform(frames, idExtractor), Lists.transform(collection.frames, idExtractor));
    }

    protected Function<KmpFrame, Short> idExtractor = new Function<KmpFrame, Short>() {
        @Override
        public Short apply(KmpFrame f) {
            return f.getFrameId();
        }
    };

    private List<KmpFrame> frames;

    FrameCollection()
    {

    }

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
        while(buffer.remaining() > 0)
        {
            KmpFrame frame = new KmpFrame();
            frame.readFrom(buffer);
            kmpFrames.add(frame);
        }

        validate(kmpFrames);

        // Assigned last, so a rejected buffer leaves the previous frames in place.
        frames = kmpFrames;
    }

    protected void validate(List<KmpFrame> kmpFrames)
    {
        throw null;
    }
}
