/*
 * KmpPacket variant that always reports an acknowledgement; toString shows the address payload and
 * that flag.
 */
package app.telegram.model;

import meter.base.StringUtil;

public class AckPacket extends KmpPacket
{
    @Override
    public boolean isAck() {return true;}

    @Override
    public String toString()
    {
        return String.format("%s%s%s", this.payload, StringUtil.SEPARATOR, "IsAck: " + this.isAck());
    }
}
