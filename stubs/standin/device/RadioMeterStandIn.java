package standin.device;

import meter.base.Crc16;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a meter's radio side, heard through the radio converter: it sends wM-Bus format A
 * telegrams (manufacturer KAM, ELL CI 0x8D, AES-128-CTR with its own key), answers a security
 * handshake with its nonce, and accepts a session only with the key both nonces give. KMP requests
 * tunnelled to it are answered by its KMP side.
 */
public class RadioMeterStandIn {
    private final StandInMeter kmp;
    private final byte[] key;
    private final byte version;
    private final byte deviceType;
    private byte accessNumber;
    private byte[] sessionKey;

    public RadioMeterStandIn(StandInMeter kmp, byte[] key, int version, int deviceType) {
        this.kmp = kmp;
        this.key = key;
        this.version = (byte) version;
        this.deviceType = (byte) deviceType;
    }

    public StandInMeter getKmp() {
        return kmp;
    }

    /** The link address: manufacturer (KAM), serial (BCD, LSB first), version, device type. */
    public byte[] address() {
        String digits = String.format("%08d", kmp.getSerial());
        byte[] a = {0x2D, 0x2C, 0, 0, 0, 0, version, deviceType};
        for (int i = 0; i < 4; i++) {
            a[2 + i] = (byte) Integer.parseInt(digits.substring(6 - 2 * i, 8 - 2 * i), 16);
        }
        return a;
    }

    /** Whether the converter's 8-byte meter address names this meter. */
    public boolean isAddressedBy(byte[] address8) {
        byte[] serial = Arrays.copyOfRange(address(), 2, 6);
        for (int i = 0; i + 4 <= address8.length; i++) {
            if (Arrays.equals(serial, Arrays.copyOfRange(address8, i, i + 4))) return true;
        }
        return false;
    }

    /** A SND_NR telegram carrying the given application layer (starting with its CI). */
    public byte[] telegram(byte[] applicationLayer) {
        return telegram((byte) 0x44, applicationLayer);
    }

    /**
     * Answers a handshake request (A0 20 01 nonce1[14] cmac[16]): a RSP_UD telegram with CI 0xA1 and
     * 20 01 nonce2[14] cmac[16], or null when the request's CMAC is not made with this meter's key.
     */
    public synchronized byte[] answerHandshake(byte[] request) {
        if (request.length != 33 || request[0] != (byte) 0xA0 || request[1] != 0x20) return null;
        byte[] nonce1 = Arrays.copyOfRange(request, 3, 17);
        if (!Arrays.equals(cmac(key, challenge(nonce1)), Arrays.copyOfRange(request, 17, 33))) return null;
        byte[] nonce2 = new byte[14];
        new SecureRandom().nextBytes(nonce2);
        byte[] nonces = new byte[28];
        System.arraycopy(nonce1, 0, nonces, 0, 14);
        System.arraycopy(nonce2, 0, nonces, 14, 14);
        sessionKey = cmac(key, nonces);

        ByteArrayOutputStream app = new ByteArrayOutputStream();
        app.write(0xA1);
        app.write(0x20);
        app.write(0x01);
        app.write(nonce2, 0, 14);
        app.write(cmac(key, challenge(nonce2)), 0, 16);
        return telegram((byte) 0x08, app.toByteArray());
    }

    /** The converter opens the session with the key it was given: only the agreed key is accepted. */
    public synchronized boolean openSession(byte[] key) {
        return sessionKey != null && Arrays.equals(sessionKey, key);
    }

    public synchronized void closeSession() {
        sessionKey = null;
    }

    private static byte[] challenge(byte[] nonce) {
        byte[] text = new byte[16];
        text[0] = 0x20;
        text[1] = 0x01;
        System.arraycopy(nonce, 0, text, 2, 14);
        return text;
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private synchronized byte[] telegram(byte c, byte[] plain) {
        try {
            byte[] header = new byte[9];
            header[0] = c;
            System.arraycopy(address(), 0, header, 1, 8);
            byte cc = 0x20;
            byte acc = ++accessNumber;
            byte[] sn = {0x60, 0x09, 0x00, 0x20}; // bits 29..31 = 001: AES-CTR
            int crc = new Crc16(Crc16.CrcPreset.MBus).value(plain, 0, plain.length);
            ByteArrayOutputStream clear = new ByteArrayOutputStream();
            clear.write(crc);
            clear.write(crc >> 8);
            clear.write(plain);
            ByteArrayOutputStream iv = new ByteArrayOutputStream();
            iv.write(header, 1, 8);
            iv.write(cc);
            iv.write(sn);
            iv.write(new byte[3]);
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.toByteArray()));
            byte[] cipherText = aes.doFinal(clear.toByteArray());

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(header.length + 7 + cipherText.length);
            body.write(header);
            body.write(0x8D);
            body.write(cc);
            body.write(acc);
            body.write(sn);
            body.write(cipherText);
            // format A: blocks of 10, 16, 16, ... bytes, each followed by its CRC, high byte first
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
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
