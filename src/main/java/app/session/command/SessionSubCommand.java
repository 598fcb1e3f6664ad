package app.session.command;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum  SessionSubCommand implements ByteEnum<SessionSubCommand> {

    GetNonce(0x01),

    Authenticate(0x02),

    /**
     * Send information about te file wanted to upload
     */
    FilePrepareUpload(0x03),

    /**
     * Write part of the file data
     */
    FileWrite(0x04),

    /**
     * Finished sending data and verifies data received
     */
    FileVerifyData(0x10),

    FileExecuteProgramming(0x11),

    /**
     * Starting an authenticated session
     */
    StartAuthenticatedSession(0x20),

    /**
     * Ending a started authenticated session
     */
    EndAuthenticatedSession(0x21),

    FileUploadAbort(0xFF);

    /**
     * Lookup from wire byte to constant, shared by fromValue and convert(byte).
     */
    private static ByteEnumMap<SessionSubCommand> lookup = new ByteEnumMap<>(SessionSubCommand.class);
    private final byte value;

    SessionSubCommand(int value) {
        // Only the low 8 bits are kept, so FileUploadAbort(0xFF) is stored as -1.
        this.value = (byte) value;
    }

    public static SessionSubCommand fromValue(Byte value) {
        return lookup.get(value);
    }

    @Override
    public byte convert() {
        return value;
    }

    @Override
    public SessionSubCommand convert(byte value) {
        // Decodes through the shared lookup, so any constant can decode any byte.
        return lookup.get(value);
    }
}
