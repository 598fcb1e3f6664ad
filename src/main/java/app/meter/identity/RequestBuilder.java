/*
 * Builds a KMP link layer. Its payload is the protocol header set by the most recent with... call,
 * and its data comes from either a command or bytes decoded from a key string. Each with... method
 * returns the same builder, so calls chain before build(). If none was called, the payload field
 * stays null.
 */
package app.meter.identity;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPayload;
import kmp.message.ApplicationLayerAckAddress;
import kmp.message.KmpAddress;
import kmp.message.Version3ExtendedAddress;
import meter.base.ByteStringDecoder;

public class RequestBuilder {
    private KmpPayload protocol;
    private KmpCommand dataSource;
    private byte[] keyBytes;

    public RequestBuilder(String key) {
        keyBytes = ByteStringDecoder.decode(key);
    }

    public RequestBuilder(KmpCommand source) {
        dataSource = source;
    }

    private KmpLinkLayer buildRequest() {
        KmpBuffer buffer;
        // Each constructor sets only one source. A command is written into a fresh buffer, while a
        // key-built instance wraps its decoded key bytes directly.
        if (dataSource != null) {
            buffer = new KmpBuffer();
            dataSource.write(buffer);
        } else {
            buffer = new KmpBuffer(keyBytes);
        }

        KmpLinkLayer linkLayer = new KmpLinkLayer();
        linkLayer.Payload = protocol;
        linkLayer.Data = buffer;
        return linkLayer;
    }

    public RequestBuilder withSerial(int serial, byte mode) {
        protocol = new ApplicationLayerAckAddress(serial, 0xFD00, mode);
        return this;
    }


    public RequestBuilder withAltSerial(int serial, byte mode) {
        protocol = new Version3ExtendedAddress(serial, 0xFD00, mode);
        return this;
    }

    public RequestBuilder withDefaultMode() {
        protocol = new KmpAddress((byte) 0x3F);
        return this;
    }

    public KmpLinkLayer build() {
        return buildRequest();
    }
}
