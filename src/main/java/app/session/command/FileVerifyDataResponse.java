package app.session.command;

/**
 * The meter's reply to the FileVerifyData message; info 0 is success.
 */
public class FileVerifyDataResponse extends SessionResponse {
    public FileVerifyDataResponse() {
        super(SessionSubCommand.FileVerifyData);
    }
}
