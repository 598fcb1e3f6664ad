/*
 * Abstract base with no state, extended by KeyFrame and SimpleFrame.
 */
package app.link.command;

public abstract class Frame
{
    public Frame()
    {

    }
}
