/*
 * Packs a Command into the binary V1 frame described below and unpacks it again. Encoding
 * serializes to JSON, gzips, AES-encrypts under a random IV, writes the header fields in front and
 * appends an HMAC over every field in order. Decoding walks the same fields in the same order, so
 * the recomputed MAC matches only if no covered byte changed. receivePart sits in front of decode,
 * assembling web-socket fragments into one frame in static state shared by every caller. The
 * base64-decoded session key serves as both the HMAC key and the AES key.
 */
package com.selvomex.readyapp.sync.transport;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.convert.CryptoUtils;
import com.selvomex.readyapp.db.convert.HmacSigner;
import com.selvomex.readyapp.error.BaseAppException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.error.ProtocolException;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.sync.router.command.Command;
import com.selvomex.readyapp.sync.router.command.CommandResponse;

import app.util.AppLog;
import app.util.ByteUtils;
import app.util.GzipUtil;
import meter.base.ByteStringDecoder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
Protocol V1 message format...

SIZE WHAT
2     (0x0001 = Protocol version = 1)
16    Source machine Id
16    Destination machine Id
16    Initialization Vector
4     4 Byte Length prefix
<length>  Encrypted data
20 bytes  HMAC

Overall size: 2 + 3 * 16 + 4 + lengthOfData + 20
*/


@SuppressWarnings("Convert2Diamond")
public final class MessageHandler
{
    /**
     * Written as the first two bytes of every frame; decode rejects any other value.
     */
    static short protocolVersion = 0x0001;

    /**
     * sourceId and destinationId must each decode to exactly 16 bytes, because the write position
     * advances by 16 whatever was copied.
     */
    public static byte[] encode(String sessionKey, String sourceId, String destinationId, Command command)
            throws IOException, NoSuchAlgorithmException
    {
        final HmacSigner signer = new HmacSigner(ByteStringDecoder.decodeBase64(sessionKey));

        final String json = serialize(command);

        // Holds the ciphertext length, which is what the length prefix records and what sizes the
        // buffer.
        final int jsonBytesLength;
        byte[] data = GzipUtil.compress(json.getBytes());

        // Generate initialization vector
        final byte[] iv = newIv();

        // Encrypt the entire data in one go
        final byte[] encData = CryptoUtils.encryptBytes(CryptoUtils.newCipher(), new SecretKeySpec(ByteStringDecoder.decodeBase64(sessionKey), "AES"), new IvParameterSpec(iv), data);
        jsonBytesLength = encData.length;

        // 74 covers the fixed fields: 2 for the version, 3 × 16 for the two ids and the IV, 4 for
        // the length and 20 for the MAC. For example, 1000 bytes of ciphertext give a 1074-byte
        // frame.
        byte[] result = new byte[74 + jsonBytesLength];

        int pos = 0;

        byte[] protocolVersionBytes = ByteUtils.shortToBytes(protocolVersion, true);
        // Each appendField both copies into the frame and feeds the signer, so the MAC covers
        // exactly the bytes written before it, in this order.
        appendField(signer, protocolVersionBytes, result, pos);
        pos += 2;

        byte[] sourceIdBytes = ByteStringDecoder.decodeBase64(sourceId);
        appendField(signer, sourceIdBytes, result, pos);
        pos += 16;

        byte[] targetIdBytes = ByteStringDecoder.decodeBase64(destinationId);
        appendField(signer, targetIdBytes, result, pos);
        pos += 16;

        appendField(signer, iv, result, pos);
        pos += 16;

        byte[] messageLengthBytes = ByteUtils.intToBytes(jsonBytesLength, true);
        appendField(signer, messageLengthBytes, result, pos);
        pos += 4;

        // After this step pos equals 54 plus the ciphertext length, where the MAC slot begins.
        appendField(signer, encData, result, pos);
        pos += jsonBytesLength;

        byte[] hmac = signer.computeMac();
        // The MAC itself is not fed to the signer; it fills the slot reserved at the end of the
        // buffer.
        System.arraycopy(hmac, 0, result, pos, hmac.length);

        return result;
    }

    // Logic for collecting partial data from web socket

    private static Object lock = new Object();

    /**
     * Count of bytes already copied into pendingBuffer for the frame being assembled.
     */
    private static int pendingOffset;

    /**
     * Sized to the whole frame when its first fragment arrives; null means no frame is in
     * progress.
     */
    private static byte[] pendingBuffer;

    /**
     * Discards any partly assembled frame. It is called after each completed, failed or cancelled
     * frame and before each new connection, and it does not take the lock.
     */
    public static void reset()
    {
        pendingBuffer = null;
        pendingOffset = 0;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static Command decode(String sessionKey, byte[] bytes)
            throws ProtocolException, DefaultAppException, IOException, NoSuchAlgorithmException {
        // A frame shorter than the fixed 74 bytes is rejected before reading, so the fixed fields
        // always fit.
        if(bytes != null && bytes.length >= 74)
        {
            int pos;
            byte[] field;
            pos = 0;
            // Every readField call below feeds this signer in the same order encode used, so the
            // recomputed MAC lines up with the sender's.
            final HmacSigner signer = new HmacSigner(ByteStringDecoder.decodeBase64(sessionKey));

            // Read version
            field = readField(signer, bytes, pos, 2);
            pos += 2;
            final short protocolVersion = ByteUtils.bytesToShort(field, true);
            // The version is checked before the MAC, so a frame with another version is rejected
            // here without any MAC check.
            if (protocolVersion != MessageHandler.protocolVersion)
            {
                throw new DefaultAppException("Received message has unsupported version: " + protocolVersion);

            }

            // skip source id
            field = readField(signer, bytes, pos, 16);
            // The ids are read only to feed the signer; neither is compared with an expected id.
            pos += 16;

            // skip target id
            field = readField(signer, bytes, pos, 16);
            pos += 16;

            byte[] iv = readField(signer, bytes, pos, 16);
            pos += 16;

            // read length of json
            field = readField(signer, bytes, pos, 4);
            int messageLength = ByteUtils.bytesToInt(field, true);
            pos += 4;
            // Rejects a prefix that would push the ciphertext or the 20-byte MAC past the end. For
            // example, a 1074-byte frame allows at most 1000. Any bytes after the MAC are ignored
            // and are not covered by it.
            if (messageLength < 0 || messageLength > bytes.length - 74)
            {
                throw new ProtocolException("Invalid message. Length prefix does not match package size.");
            }

            field = readField(signer, bytes, pos, messageLength);
            pos += messageLength;

            // The received MAC starts right after the ciphertext, at 54 plus the message length.
            byte[] rcvdHmac = new byte[20];
            System.arraycopy(bytes, pos, rcvdHmac, 0, rcvdHmac.length);

            // Validate hmac
            byte[] mac = signer.computeMac();
            if (!Arrays.equals(rcvdHmac, mac))
            {
                AppLog.logVerbose("MessageHandler", "MAC in received message is invalid");
                throw new ProtocolException("Invalid MAC in message");
            }

            // Decryption runs only after the MAC matched. The plaintext is gzip data that
            // decompresses to the Command JSON.
            final byte[] dataBytes = CryptoUtils.decryptBytes(CryptoUtils.newCipher(), new SecretKeySpec(ByteStringDecoder.decodeBase64(sessionKey), "AES"), new IvParameterSpec(iv), field);
            final String responseJson = GzipUtil.decompress(dataBytes);
            return deserialize(responseJson);
        }
        else
        {
            throw new ProtocolException("Invalid message. Package must have minimum length of 74 bytes.");
        }
    }

    /**
     * Feeds one web-socket fragment and returns null until the declared frame length has arrived,
     * then returns the decoded command. The first fragment must hold all 74 fixed bytes so the
     * length prefix at offsets 50 to 53 (after 2 + 16 + 16 + 16 bytes) can be read. Because the
     * buffer is static and shared, only one frame can be in progress at a time across all callers.
     */
    public static Command receivePart(String sessionKey, byte[] bytes, SyncSession.SyncTask task)
            throws BaseAppException, ProtocolException, DataException
    {
        synchronized (lock)
        {
            try
            {
                // A cancelled task aborts before anything is stored; the DataException catch below
                // clears any partial state.
                if (task != null && task.isCancelled())
                {
                    throw new DataException();
                }

                // Handle first part of data
                if (pendingBuffer == null)
                {
                    if (bytes != null && bytes.length >= 74)
                    {
                        byte[] messageLengthBytes = Arrays.copyOfRange(bytes, 50, 54);
                        int msgLength = ByteUtils.bytesToInt(messageLengthBytes, true);
                        // Keeps 74 + msgLength within int range, so totalLength cannot overflow.
                        if (msgLength < 0 || msgLength > Integer.MAX_VALUE - 74)
                        {
                            throw new ProtocolException("Invalid message. Length prefix is out of range.");
                        }
                        int totalLength = 74 + msgLength;
                        AppLog.logInfo("MessageHandler", "Received first part of message, total length = " + totalLength);
                        // With the 1 MB margin, a 10 MB frame needs just over 11 MB available. The
                        // plain Exception thrown when it does not fit becomes a ProtocolException
                        // in the last catch.
                        long availableMemory = App.getAvailableMemory();
                        // Only allow data that is at least 1 MB less than available memory.
                        if (totalLength + 1024 * 1024L > availableMemory)
                        {
                            AppLog.logInfo("MessageHandler", "Received data length is too large to fit in memory (available: " + availableMemory + " bytes), package received: " + ByteStringDecoder.encodeBase64(bytes));
                            throw new Exception("Too much data received");
                        }

                        pendingBuffer = new byte[totalLength];
                        pendingOffset = 0;

                    }
                    else
                    {
                        throw new ProtocolException("Invalid message. Package must have minimum length of 74 bytes.");
                    }
                }

                int len = bytes.length;
                int spaceLen = pendingBuffer.length - pendingOffset;
                // A fragment longer than the remaining space is cut, so bytes past the declared
                // frame end are dropped.
                if (len > spaceLen)
                {
                    len = spaceLen;
                }

                // Checked again after sizing, so a cancellation that arrives meanwhile still
                // clears the new buffer.
                if (task != null && task.isCancelled())
                {
                    throw new DataException();
                }

                System.arraycopy(bytes, 0, pendingBuffer, pendingOffset, len);
                pendingOffset += len;

                // Decoding runs only once the buffer is exactly full, and reset then readies the
                // state for the next frame. If decode throws, the catches below reset instead.
                if (pendingOffset == pendingBuffer.length)
                {
                    Command result = decode(sessionKey, pendingBuffer);
                    reset();
                    return result;
                }
                else
                {
                    return null;
                }
            }
            catch (DataException ex)
            {
                // Cancellation and application exceptions keep their type and are rethrown after
                // the partial frame is dropped.
                reset();
                throw ex;
            }
            catch (BaseAppException ex)
            {
                reset();
                throw ex;
            }
            catch (Exception ex)
            {
                // Any other failure, including the memory check, is logged and reported as a
                // ProtocolException, and the partial frame is dropped.
                reset();
                AppLog.logError("MessageHandler", "Exception parsing data", ex);
                throw new ProtocolException("Error parsing data bytes from web socket");
            }
        }
    }

    private static String serialize(Command command)
    {
        return GsonProvider.getGson().toJson(command);
    }

    private static Command deserialize(String json)
    {
        // Every decoded message becomes a CommandResponse, whatever its command type.
        return GsonProvider.getGson().fromJson(json, CommandResponse.class);
    }

    public static byte[] newIv()
    {
        //random init vector
        byte[] iv = new byte[16];
        // A new random 16-byte IV for each message. It travels in clear inside the frame, so
        // decode can read it back.
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    // Append byte array to result and digest
    private static void appendField(HmacSigner signer, byte[] field, byte[] result, int pos)
    {
        // The field must fit at pos; an overlong field makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(field, 0, result, pos, field.length);
        signer.update(field, 0, field.length);
    }

    private static byte[] readField(HmacSigner signer, byte[] bytes, int pos, int length)
    {
        // Copies length bytes starting at pos and feeds them to the signer. Callers check
        // beforehand that the range lies inside bytes.
        byte[] field = new byte[length];
        System.arraycopy(bytes, pos, field, 0, field.length);
        signer.update(field, 0, field.length);
        return field;
    }
}
