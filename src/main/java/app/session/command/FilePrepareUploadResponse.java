package app.session.command;

/**
 * The meter's reply to the FilePrepareUpload message; info 0 is success.
 */
public class FilePrepareUploadResponse extends SessionResponse {
    public FilePrepareUploadResponse() {
        super(SessionSubCommand.FilePrepareUpload);
    }
}
