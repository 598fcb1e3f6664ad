/*
 * Copies the command, data and more flag out of a frame. The data is cloned, so later edits to the
 * frame's array do not reach it.
 */
package telegram;

public abstract class TelegramSnapshot {
  public final byte command;
  public final byte[] data;
  public final boolean more;
  public final Frame frame;

  public TelegramSnapshot(Frame f) {
    command = f.applicationLayer.command;
    data = f.applicationLayer.data.clone();
    more = f.applicationLayer.header.more;
    frame = f;
  }
}
