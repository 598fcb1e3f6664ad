package reader.protocol.command;

import telegram.ConnectionCommand;
import telegram.Frame;
import telegram.TelegramSnapshot;

/**
 * Answer to SECURITY_SESSION_CONTROL. Data: the session state (ConnectionCommand code).
 */
public class StateResponse extends TelegramSnapshot {
    public final ConnectionCommand state;

    public StateResponse(Frame frame) {
        super(frame);
        state = data.length > 0 ? ConnectionCommand.fromCode(data[0]) : null;
    }
}
