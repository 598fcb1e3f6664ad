package app.session.command;

/**
 * The meter's reply to the FileWrite message; info 0 is success.
 */
public class FileWriteResponse extends SessionResponse {
    public FileWriteResponse() {
        super(SessionSubCommand.FileWrite);
    }
}
