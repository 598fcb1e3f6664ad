/*
 * Fragment2 subtype that FragmentSplitter produces; adds nothing to the base fields.
 */
package app.link.fragment;

public class DataFragment extends Fragment2
{
    public DataFragment(byte type, byte flags, byte sequence, byte[] fragment)
    {
        super(type, flags, sequence, fragment);
    }
}
