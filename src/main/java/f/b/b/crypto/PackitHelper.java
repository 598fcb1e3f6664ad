/*
 * Checks the replies to a batch of commands. Each Command2 pairs an outgoing request with the
 * flags byte and the definition its reply must satisfy. extractRequests lists the requests in
 * order, and validateResponses expects the replies in that same order, reply i answering command
 * i. A reply passes when its payload is a Version3ExtendedAddress with matching flags and its
 * command bytes, ANDed with the definition's hex mask, meet the definition's operator and expected
 * value or values. The first failing reply makes the whole batch fail.
 */
package f.b.b.crypto;

import meter.base.ByteStringDecoder;
import meter.base.ListUtil;
import app.util.AppLog;
import meter.base.ByteFormat;
import f.b.b.crypto.dto.PackitCommandDto;
import kmp.message.Version3ExtendedAddress;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.telegram.model.KmpPayload;

import java.util.ArrayList;
import java.util.List;

public class PackitHelper {
    /**
     * Holds one request and what its reply is checked against: mask must equal the reply payload's
     * flags, definition supplies the response mask, operator and expected values, and description
     * prefixes the warning messages.
     */
    public static class Command2 {
        public final KmpLinkLayer request;
        private byte mask;
        public final PackitCommandDto definition;
        public final String description;

        public Command2(KmpLinkLayer request, byte mask, PackitCommandDto definition,
                        String log, String description) {
            this.request = request;
            this.mask = mask;
            this.definition = definition;
            this.description = description;
        }
    }

    /**
     * Keeps list order, which validateResponses relies on to pair each reply with its command by
     * index.
     */
    public static List<KmpLinkLayer> extractRequests(List<Command2> commands) {
        List<KmpLinkLayer> packets = new ArrayList<>();
        for (Command2 cmd : commands) {
            packets.add(cmd.request);
        }
        return packets;
    }

    /**
     * Returns false for null lists or unequal sizes, and true for two empty lists because the loop
     * then never runs.
     */
    public static boolean validateResponses(List<Command2> commands, List<KmpPacket> responses) {
        // make sure they are the same length
        if (commands == null || responses == null || commands.size() != responses.size()) {
            return false;
        }

        // loop thru to validate each response
        for (int i = 0; i < commands.size(); i++) {
            Command2 cmd = commands.get(i);
            KmpPacket response = responses.get(i);

            // make sure the response is an expected response
            KmpPayload payload = response.payload;
            if (!(payload instanceof Version3ExtendedAddress)) {
                return false;
            }

            // make sure the flags are the same
            Version3ExtendedAddress dlmsResponse = (Version3ExtendedAddress) payload;
            if (dlmsResponse.flags != cmd.mask) {
                return false;
            }

            // make sure the responses match
            // the response data is AND'ed with the response mask before comparing
            KmpBuffer responseCmdBuf = new KmpBuffer();
            // The reply's command is written into a buffer and decoded to bytes, which must have
            // exactly as many bytes as the hex mask.
            response.command.write(responseCmdBuf);

            byte[] responseData = ByteStringDecoder.fromHex(cmd.definition.responseMask);
            byte[] responseMaskBytes = ByteFormat.decodeBytes(responseCmdBuf.getBytes());

            if (responseData.length != responseMaskBytes.length) {
                return false;
            }

            // Each reply byte is ANDed in place with the mask byte, so mask FF0F over reply bytes
            // 12 34 leaves 12 04, which is then hex encoded for comparison.
            for (int j = 0; j < responseMaskBytes.length; j++) {
                int byteAnded = (responseMaskBytes[j] & responseData[j]);
                responseMaskBytes[j] = (byte)byteAnded;
            }

            String compareValue = ByteStringDecoder.toHex(responseMaskBytes);
            // The operator is lower-cased first, so Equal or NOTIN also work; any other operator
            // fails the batch.
            switch (cmd.definition.responseOperator.toLowerCase()) {
                case "equal":
                    // Equal upper-cases the expected value and compares it exactly with the
                    // encoded bytes, while in and notin use a case-insensitive list lookup.
                    if (cmd.definition.responseValue == null || !cmd.definition.responseValue.toUpperCase().equals(compareValue)) {
                        // responseValue is missing
                        // or the response did not equal responseValue
                        if (cmd.definition.responseValue != null) {
                            AppLog.logWarn("PackitHelper", String.format(" %s. Response: %s is not equal to expected: %s.", cmd.description, compareValue, cmd.definition.responseValue.toUpperCase()));
                        } else {
                            AppLog.logError("PackitHelper", "No response value", null);
                        }
                        return false;
                    }
                    break;
                // Notin fails when the encoded bytes appear in the list and in fails when they do
                // not; a null list fails either way and logs an error.
                case "notin":
                    if (cmd.definition.responseValueArray == null || ListUtil.containsIgnoreCase(cmd.definition.responseValueArray, compareValue)) {
                        if (cmd.definition.responseValueArray == null) {
                            AppLog.logError("PackitHelper", "No response value", null);
                        } else {
                            logResponse(cmd, compareValue);
                        }
                        return false;
                    }
                    break;
                case "in":
                    if (cmd.definition.responseValueArray == null || !ListUtil.containsIgnoreCase(cmd.definition.responseValueArray, compareValue)) {
                        if (cmd.definition.responseValueArray == null) {
                            AppLog.logError("PackitHelper", "No response value", null);
                        } else {
                            logResponse(cmd, compareValue);
                        }
                        return false;
                    }
                    break;
                default:
                    AppLog.logError("PackitHelper", "Unknown responseOperator: " + cmd.definition.responseOperator, null);
                    return false;
            }
        }

        return true;
    }

    /**
     * Writes a warning such as "desc Response: 1204 in: [ 1204, 5678, ]", with a comma after every
     * value; a NullPointerException while building it is logged, not thrown.
     */
    public static void logResponse(Command2 cmd, String compareValue) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(cmd.description);
            sb.append(" ");
            sb.append("Response: ");
            sb.append(compareValue);
            sb.append(" ");
            sb.append(cmd.definition.responseOperator);
            sb.append(": [ ");
            for (String value : cmd.definition.responseValueArray) {
                sb.append(value);
                sb.append(", ");
            }

            sb.append("]");
            AppLog.logWarn("PackitHelper", sb.toString());
        } catch (NullPointerException e) {
            AppLog.logWarnWithThrowable("PackitHelper", "Failed to write log.", e);
        }

    }
}
