/*
 * Synchronized counter from 0 to 0xFF that starts at 0xFF, so the first next() returns 0 and 0xFF
 * wraps to 0.
 */
package app.link.fragment;

public class SequenceCounter
{
    protected Integer value;

    public SequenceCounter()
    {
        value = 0xFF;
    }

    public synchronized byte getValue()
    {
        return value.byteValue();
    }

    public synchronized byte next()
    {
        value++;

        if (value > 0x00FF) value = 0;

        return value.byteValue();
    }

    public synchronized void reset()
    {
        value = 0xFF;
    }
}
