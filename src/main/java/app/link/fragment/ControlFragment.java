/*
 * Fragment2 subtype with no added state; only its class tells it apart.
 */
package app.link.fragment;

public class ControlFragment extends Fragment2
{
    public ControlFragment(byte type, byte flags, byte sequence, byte[] fragment)
    {
        super(type, flags, sequence, fragment);
    }
}
