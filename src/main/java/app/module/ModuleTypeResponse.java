/*
 * Parses and writes the four-byte reply to GetType: module type major, module type minor, software
 * revision and revision number. readPayload rejects any payload longer than four bytes. toString
 * shows the module type as four hex digits, followed by the revision as letters and then the
 * number.
 */
package app.module;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

import java.util.Locale;

/**
 * This response is used to parse the response for CommandId.GetType.
 */
public class ModuleTypeResponse extends CommandWithByteId {

    public byte moduleTypeMajor;
    public byte moduleTypeMinor;

    public byte softwareRevision;

    public byte softwareRevisionNumber;

    public ModuleTypeResponse() {
        super(CommandId.GetType);
    }

    /**
     * Writes the four bytes in the order given, which must match the read order in readPayload.
     */
    private void writeFourBytes(KmpBuffer kmpBuffer, byte byte1, byte byte2, byte byte3, byte byte4) {
        kmpBuffer.writeByte(byte1);
        kmpBuffer.writeByte(byte2);
        kmpBuffer.writeByte(byte3);
        kmpBuffer.writeByte(byte4);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        this.moduleTypeMajor = kmpBuffer.readByte();
        this.moduleTypeMinor = kmpBuffer.readByte();
        this.softwareRevision = kmpBuffer.readByte();
        this.softwareRevisionNumber = kmpBuffer.readByte();

        // Fails when bytes remain after the four fields, so the payload must be exactly four
        // bytes.
        kmpBuffer.assertFullyRead();
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }
        writeFourBytes(kmpBuffer, moduleTypeMajor, moduleTypeMinor, softwareRevision, softwareRevisionNumber);
    }

    @Override
    public String toString() {
        // For example, major 0x12 and minor 0x34 print as 1234, and revision 1 with number 5
        // prints as A5.
        return String.format(Locale.getDefault(), "%s, ModuleType = %02X%02X, SoftwareRevision = %s%d", super.toString(),
                this.moduleTypeMajor, this.moduleTypeMinor, formatSoftwareRevision(this.softwareRevision),
                this.softwareRevisionNumber);
    }

    private static final String ALPHABETICAL = "-ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Formats the revision as one or two letters in base 27, where 0 is '-' and 1 to 26 are A to Z.
     */
    public static String formatSoftwareRevision(byte softwareRevision) {
        String ret = "";
        // Adds a leading letter only from 27 upward. For example, 30 gives 'A' (30 / 27 = 1)
        // followed by 'C' (30 % 27 = 3), which is "AC". The value 5 gives "E", 0 gives "-", and
        // 127 gives "DS".
        if (softwareRevision >= ALPHABETICAL.length()) {
            ret += ALPHABETICAL.charAt(softwareRevision / ALPHABETICAL.length());
        }
        ret += ALPHABETICAL.charAt(softwareRevision % ALPHABETICAL.length());
        return ret;
    }
}
