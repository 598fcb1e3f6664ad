/*
 * Hands out data as a series of DataFragments of at most maxFragmentSize bytes each (104 by
 * default), moving offset forward on each call to nextFragment. Each call takes the next number
 * from the shared SequenceCounter, even a call that only returns an empty fragment. Flag bit 1
 * marks the first fragment and bit 2 the last, so a fragment that is both has flags 3.
 */
package app.link.fragment;

import meter.base.ByteArrays;

import static java.lang.Math.ceil;
import static java.lang.Math.min;

public class FragmentSplitter
{
    private final byte[] data;
    private final int maxFragmentSize;
    private int offset;
    private SequenceCounter sequence;

    public boolean isComplete() { return offset == data.length; }

    public int fragmentCount()
    {
        // 250 bytes at 104 per fragment give ceil(2.40) = 3 fragments of 104, 104 and 42 bytes;
        // empty data gives 0.
        return (int)ceil(data.length / (double)maxFragmentSize);
    }

    public FragmentSplitter(byte[] data, SequenceCounter sequence)
    {
        this(data, 104, sequence);
    }

    public FragmentSplitter(byte[] data, int maxFragmentSize, SequenceCounter sequence)
    {
        if (maxFragmentSize <= 0) throw new IllegalArgumentException("maxFragmentSize must be larger than 0");

        this.data = data;
        this.maxFragmentSize = maxFragmentSize;
        this.sequence = sequence;
    }

    private DataFragment emptyFragment(boolean updateSequence)
    {
        return new DataFragment((byte) 0, (byte) 0, updateSequence ? sequence.next() : sequence.getValue(), new byte[0]);
    }

    public DataFragment nextFragment(boolean delayedChecksum)
    {
        return buildFragment(delayedChecksum, true);
    }

    private DataFragment buildFragment(boolean delayedChecksum, boolean updateSequence)
    {
        if(!isComplete() && !delayedChecksum)
        {
            int subLength = min(maxFragmentSize, data.length - offset);
            byte[] fragmentData = ByteArrays.copyRange(data, offset, subLength);

            byte flag = 0;

            // first fragment
            if(offset == 0)
            {
                flag |= 1;
            }

            // last fragment
            if(offset + subLength == data.length)
            {
                flag |= 2;
            }

            if(updateSequence)
                offset += subLength;

            return new DataFragment((byte) 0, flag, updateSequence ? sequence.next() : sequence.getValue(), fragmentData);
        }
        else
        {
            // After the last fragment, or when delayedChecksum is set, the fragment has flags 0
            // and no payload.
            return emptyFragment(updateSequence);
        }
    }

}
