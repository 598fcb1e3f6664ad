/*
 * Frame collection for requests, whose type has bit 0 clear. The list constructor numbers the
 * payloads 0, 1, 2 and so on in order, all with the given type, and each payload passes KmpFrame's
 * null and length checks. validate runs only on frames parsed by fromBytes.
 */
package app.link.fragment;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestCollection extends FrameCollection
{
    public RequestCollection(List<byte[]> payloads, byte type)
    {
        if(payloads == null) throw new IllegalArgumentException("kmpFrames");

        short id = 0;

        List<KmpFrame> frames = new ArrayList<>();
        for(byte[] payload: payloads)
        {
            KmpFrame frame = new KmpFrame(type, id, payload);
            frames.add(frame);
            id++;
        }

        setFrames(frames);
    }

    @Override
    protected void validate(List<KmpFrame> OriginalkmpFrames)
    {
        for (KmpFrame frame : OriginalkmpFrames) {
            if ((frame.getType() & 0x01) > 0)
                throw new IllegalArgumentException(
                        "Cannot contain responses in the request collection");
        }

        List<Short> ids = Lists.transform(OriginalkmpFrames, idExtractor);

        // A duplicate id shrinks the set: ids [0, 1, 1] give a set of size 2 against 3 frames.
        Set<Short> set = new HashSet<>(ids);
        if (OriginalkmpFrames.size() != set.size())
            throw new IllegalArgumentException("IDs must be unique");
    }
}
