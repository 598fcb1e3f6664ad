/*
 * Frame subtype that adds no fields, parsing or behavior to Frame.
 */
package app.link.command;

public class SimpleFrame extends Frame
{
}
