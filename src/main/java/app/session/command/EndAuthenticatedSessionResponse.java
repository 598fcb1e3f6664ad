package app.session.command;

/**
 * The meter's reply to the EndAuthenticatedSession message; info 0 is success.
 */
public class EndAuthenticatedSessionResponse extends SessionResponse {
    public EndAuthenticatedSessionResponse() {
        super(SessionSubCommand.EndAuthenticatedSession);
    }
}
