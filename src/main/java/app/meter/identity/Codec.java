package app.meter.identity;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.telegram.model.KmpPayload;
import app.telegram.model.KmpPhysicalLayer;
import kmp.message.KmpAddress;

/**
 * Encodes and decodes {@link KmpCommand}s to and from native KMP frames.
 */
public class Codec {
    /**
     * Encodes a command into a native KMP frame, using default KMP protocol header parameters.
     */
    public static byte[] encode(KmpCommand command) {
        // Same default header that RequestBuilder.withDefaultMode sets.
        return encode(new KmpAddress((byte) 0x3F), command);
    }

    /**
     * Encodes a command into a native KMP frame, using the provided KMP protocol header parameters.
     */
    public static byte[] encode(KmpPayload protocolPayload, KmpCommand command) {
        KmpBuffer dataBuffer = new KmpBuffer();
        command.write(dataBuffer);

        KmpLinkLayer linkLayer = new KmpLinkLayer();
        linkLayer.Payload = protocolPayload;
        linkLayer.Data = dataBuffer;

        KmpPhysicalLayer physicalLayer = new KmpPhysicalLayer();
        physicalLayer.setLinkLayer(linkLayer);
        return physicalLayer.encode();
    }

    /**
     * Decodes a native KMP frame to a {@link KmpPacket}.
     */
    public static KmpPacket decode(byte[] kmpBytes) throws Exception {
        KmpPhysicalLayer physicalLayer = new KmpPhysicalLayer();
        // Any decoding failure propagates as an exception; nothing is caught here.
        physicalLayer.decode(kmpBytes);

        KmpPacket packet = new KmpPacket();
        // The link layer is encoded again and then parsed, so the packet is built from the
        // link-layer encoding rather than from the raw frame bytes.
        packet.parse(physicalLayer.getLinkLayer().encode());
        return packet;
    }
}
