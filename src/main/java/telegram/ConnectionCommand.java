/*
 * Maps the connection control bytes 0, 1 and 2 to keep-alive, open and close constants, and looks
 * a byte up through a ByteEnumMap.
 */
package telegram;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum ConnectionCommand implements ByteEnum<ConnectionCommand> {
  KEEP_ALIVE(0),
  OPEN(1),
  CLOSE(2);
  private static ByteEnumMap<ConnectionCommand> lookup = new ByteEnumMap<>(ConnectionCommand.class);
  private final byte code;
  ConnectionCommand(int code) {
    this.code = (byte)code;
  }

  /**
   * Static form of convert(byte), so no instance is needed.
   */
  public static ConnectionCommand fromCode(byte code) {
    return lookup.get(code);
  }

  @Override
  public byte convert() {
    return code;
  }

  @Override
  public ConnectionCommand convert(byte code) {
    return lookup.get(code);
  }
}
