/*
 * Lists one-byte command codes and maps a byte back to its constant through a ByteEnumMap built
 * from the enum.
 */
package telegram;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum CommandCode implements ByteEnum<CommandCode> {
  WHO_IS(0x08),
  READY_CONVERTER_CMD(0x21),
  READ_EEPROM(0x60),
  READ_EEPROM_EXTENDED_ADDRESS(0x63),
  WRITE_TO_EEPROM(0x68),
  WRITE_TO_EEPROM_EXTENDED_ADDRESS(0x69),
  CALC_CRC(0x6e),
  CALC_CRC_EXTENDED_ADDRESS(0x6f),
  SOFTWARE_RESET(0x70),
  BOOTLOAD(0xf1),
  BOOTLOAD_V2(0xf2),
  DEBUG_CMD(0xbd);

  private static ByteEnumMap<CommandCode> lookup = new ByteEnumMap<>(CommandCode.class);
  private final byte code;
  /**
   * The cast wraps codes above 0x7f to negative bytes, for example 0xbd to -67 and 0xf1 to -15.
   */
  CommandCode(int code) {
    this.code = (byte)code;
  }

  public static CommandCode fromCode(byte code) {
    return lookup.get(code);
  }

  @Override
  public byte convert() {
    return code;
  }

  @Override
  public CommandCode convert(byte code) {
    return lookup.get(code);
  }
}
