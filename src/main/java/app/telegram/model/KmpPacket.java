package app.telegram.model;

import meter.base.StringUtil;
import kmp.message.ApplicationLayerAckAddress;
import kmp.message.Version3ExtendedAddress;

/**
 * A complete KMP packet. Contains an address payload, and a KMP payload.
 */
public class KmpPacket
{
    /**
     * Gets the address payload of this packet.
     */
    public KmpPayload payload;

    /**
     * Gets the KMP payload of this packet.
     */
    public KmpCommand command;

    public KmpPacket(KmpPayload payload, KmpCommand command)
    {
        this.payload = payload;
        this.command = command;
    }

    /**
     * Returns a value indicating whether the payload reply is an acknowledge reply.
     *
     * @returns True if it acknowledges, otherwise false.
     */
    public boolean isAck()
    {
        // Only extended addresses carry an ack flag. A plain address always counts as
        // acknowledged.
        if (this.payload instanceof Version3ExtendedAddress)
        {
            return ((Version3ExtendedAddress)this.payload).isAck();
        }
        else if (this.payload instanceof ApplicationLayerAckAddress)
        {
            return ((ApplicationLayerAckAddress)this.payload).isAck();
        }
        else
        {
            return true;
        }
    }

    public void parse(byte[] data) throws Exception
    {
        KmpBuffer buffer = parseLinkLayer(data);
        // With no data after the address, command keeps its previous value, which is null on a new
        // packet.
        if (buffer.hasRemaining())
        {
            LenientKmpDispatcher commandDispatcher = new LenientKmpDispatcher();
            commandDispatcher.read(buffer);
            command = commandDispatcher.handler;
        }
        // bytes left over after the command are not parsed
        buffer.remaining();
    }

    /**
     * Sets payload as a side effect and returns the data after the address, with the CRC removed.
     */
    private KmpBuffer parseLinkLayer(byte[] data) throws Exception
    {
        KmpLinkLayer parser = new KmpLinkLayer();
        parser.decode(data);
        payload = parser.Payload;

        return parser.Data;
    }

    /**
     * Gets the serialized payload data of this packet.
     * @returns The serialized data.
     */
    public KmpLinkLayer toLinkLayer()
    {
        KmpBuffer buffer = new KmpBuffer();
        // With no command, the data is empty and the link layer carries only the address and CRC.
        if (command != null)
        {
            LenientKmpDispatcher commandDispatcher = new LenientKmpDispatcher();
            commandDispatcher.handler = command;
            commandDispatcher.write(buffer);
        }

        KmpLinkLayer linkLayer = new KmpLinkLayer();
        linkLayer.Payload = payload;
        linkLayer.Data = buffer;
        return linkLayer;
    }

    /**
     * Returns the string representation of this packet.
     *
     * @returns The string representation.
     */
    @Override
    public String toString()
    {
        return String.format("%s%s%s", payload, StringUtil.SEPARATOR, command != null ? command.toString() : "Empty KMP command");
    }

    public KmpPacket()
    {
    }
}
