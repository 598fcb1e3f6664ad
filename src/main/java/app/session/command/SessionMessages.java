package app.session.command;

import app.telegram.model.KmpCommand;

/**
 * The reply class for each FileDownload (0x47) sub command, for the KMP response dispatcher.
 */
public final class SessionMessages {
    private SessionMessages() {
    }

    /**
     * Returns a new, unread reply for the sub command byte, or null when it has none.
     */
    public static KmpCommand forSubCommand(byte subCommand) {
        SessionSubCommand sub = SessionSubCommand.fromValue(subCommand);
        if (sub == null)
            return null;

        switch (sub) {
            case GetNonce:
                return new GetNonceResponse();
            case Authenticate:
                return new AuthenticateResponse();
            case FilePrepareUpload:
                return new FilePrepareUploadResponse();
            case FileWrite:
                return new FileWriteResponse();
            case FileVerifyData:
                return new FileVerifyDataResponse();
            case FileExecuteProgramming:
                return new FileExecuteProgrammingResponse();
            case StartAuthenticatedSession:
                return new FileDownloadSessionMessage();
            case EndAuthenticatedSession:
                return new EndAuthenticatedSessionResponse();
            default:
                return null;
        }
    }
}
