/*
 * Sends opcode 4 alone; with the header the command is A0 01 04.
 */
package app.link.command;

public class ResetCommand extends Command2
{
    public ResetCommand()     {
    }

    @Override
    protected byte[] buildPayload()     {

        return new byte[] { 4 } ;
    }

}
