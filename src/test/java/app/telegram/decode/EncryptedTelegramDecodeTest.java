package app.telegram.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import app.errors.DeviceException;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import meter.base.Crc16;
import org.junit.Test;

public class EncryptedTelegramDecodeTest {

    private static final byte[] KEY = {
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            0x10, 0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE};

    /** Application layer: CI 0x78, volume 427, storage-1 volume 319, error flags 0 (17 bytes, two AES blocks with the CRC). */
    private static final byte[] PLAIN = {
            0x78, 0x0C, 0x13, 0x27, 0x04, 0x00, 0x00, 0x4C, 0x13, 0x19, 0x03, 0x00, 0x00, 0x02, (byte) 0xFD, 0x17, 0x00, 0x00};

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** Format A with CI 0x8D (ELL: CC, ACC, SN) and the payload CRC plus application layer AES-128-CTR encrypted. */
    private static byte[] frame() throws Exception {
        byte[] header = bytes(0x44, 0x2D, 0x2C, 0x78, 0x56, 0x34, 0x12, 0x1B, 0x07); // C, KAM, 12345678, version, type
        byte cc = 0x20;
        byte[] sn = bytes(0x60, 0x09, 0x00, 0x20); // bits 29..31 = 001: AES-CTR
        int crc = new Crc16(Crc16.CrcPreset.MBus).value(PLAIN, 0, PLAIN.length);
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        clear.write(crc);
        clear.write(crc >> 8);
        clear.write(PLAIN);
        // IV: M, A, CC, SN, FN = 0, BC = 0 (counted up per block by the cipher)
        ByteArrayOutputStream iv = new ByteArrayOutputStream();
        iv.write(header, 1, 8);
        iv.write(cc);
        iv.write(sn);
        iv.write(new byte[3]);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv.toByteArray()));
        byte[] cipherText = aes.doFinal(clear.toByteArray());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(header.length + 7 + cipherText.length); // L
        body.write(header);
        body.write(0x8D);
        body.write(cc);
        body.write(0x01); // ACC
        body.write(sn);
        body.write(cipherText);
        // blocks of 10, 16, 16, ... bytes, each followed by its CRC, high byte first
        byte[] raw = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int start = 0, size = 10; start < raw.length; start += size, size = 16) {
            int length = Math.min(size, raw.length - start);
            int blockCrc = new Crc16(Crc16.CrcPreset.MBus).value(raw, start, length);
            out.write(raw, start, length);
            out.write(blockCrc >> 8);
            out.write(blockCrc);
        }
        return out.toByteArray();
    }

    @Test
    public void encryptedTelegramIsDecodedWithMeterKeyOnly() throws Exception {
        WMBusFrame frame = AbstractFrame.createFrame(FrameFormat.FrameFormatA, RadioMode.ModeC, frame());
        frame.parseFrame(KEY);
        Telegram telegram = frame.getTelegram();
        assertArrayEquals(PLAIN, telegram.rawBytes);
        assertArrayEquals(bytes(0x27, 0x04, 0x00, 0x00), telegram.records.get(0).data);

        // a fresh frame: decoding replaces the header's encrypted payload CRC with the decrypted one
        WMBusFrame other = AbstractFrame.createFrame(FrameFormat.FrameFormatA, RadioMode.ModeC, frame());
        byte[] wrongKey = Arrays.copyOf(KEY, KEY.length);
        wrongKey[15] ^= 0x01;
        try {
            other.parseFrame(wrongKey);
            fail("telegram decoded with a wrong key");
        } catch (DeviceException expected) {
        }
    }
}
