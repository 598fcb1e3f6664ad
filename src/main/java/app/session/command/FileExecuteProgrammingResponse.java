package app.session.command;

/**
 * The meter's reply to the FileExecuteProgramming message; info 0 is success.
 */
public class FileExecuteProgrammingResponse extends SessionResponse {
    public FileExecuteProgrammingResponse() {
        super(SessionSubCommand.FileExecuteProgramming);
    }
}
