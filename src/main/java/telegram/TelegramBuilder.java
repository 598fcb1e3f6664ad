/*
 * Subclasses supply the application layer bytes, and toFrame wraps them in a frame with a fixed
 * link header and a zero CI byte.
 */
package telegram;

import app.errors.FrameException;

public abstract class TelegramBuilder {
  protected byte[] payload = null;

  public Frame toFrame() throws FrameException {
    Address address = payload == null ? new Address() : new Address(payload, false);
    Address secondAddress = new Address((byte)0, 0);
    LinkHeader header = new LinkHeader(address, secondAddress, new ControlByte((byte)0x11));
    OptionalByte cIField = new OptionalByte(true);
    // buildPayload must start with a flags byte, since ApplicationLayer parses its first byte as
    // one.
    ApplicationLayer applicationLayer = new ApplicationLayer(buildPayload());

    return new Frame(header, cIField, applicationLayer);
  }

  protected abstract byte[] buildPayload();
}
