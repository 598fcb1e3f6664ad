/*
 * Frame collection for responses, whose type has bit 0 set. Both constructors validate before
 * storing, so a list with an even type or a repeated id is rejected with IllegalArgumentException.
 * The list itself is stored as given, not copied.
 */
package app.link.fragment;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResponseCollection extends FrameCollection
{
    public ResponseCollection(){
        // Starts from an empty list, which validate accepts.
        this(new ArrayList<>());
    }

    public ResponseCollection(List<KmpFrame> collectionEntries)
    {
        if(collectionEntries == null) throw new IllegalArgumentException("collectionEntries");

        validate(collectionEntries);

        setFrames(collectionEntries);
    }

    @Override
    protected void validate(List<KmpFrame> Originalframes)
    {
        for (KmpFrame frame : Originalframes) {
            if ((frame.getType() & 0x01) == 0)
                throw new IllegalArgumentException(
                        "Cannot contain requests in the response collection");
        }

        List<Short> ids = Lists.transform(Originalframes, idExtractor);

        Set<Short> set = new HashSet<>(ids);
        if (Originalframes.size() != set.size())
            throw new IllegalArgumentException("IDs must be unique");
    }
}
