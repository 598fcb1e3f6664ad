package app.session.command;

/**
 * Ends the authenticated session. No body.
 */
public class EndAuthenticatedSessionCommand extends SessionMessage {
    public EndAuthenticatedSessionCommand() {
        super(SessionSubCommand.EndAuthenticatedSession);
    }
}
