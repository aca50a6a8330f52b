// Stand-in for the codec library of the JSW camera SDK (com.decoder.util, native), which Maven
// Central does not serve: AES-128 over 16-byte blocks (ECB, no padding) through javax.crypto,
// and the IOCTRL packet coding built on it (a 16-byte header, AES-encrypted, followed by the
// payload XORed with the key byte the header carries).
package com.decoder.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {
    private static final int BLOCK = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    public static int AES_Init() {
        return 0;
    }

    public static int AES_Deinit() {
        return 0;
    }

    /**
     * Encrypts inLen bytes of in (zero-filled up to whole blocks) with the first keyLen bytes of
     * key (zero-filled or cut to bits / 8) into out. Returns the bytes written, or -1.
     */
    public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return crypt(Cipher.ENCRYPT_MODE, bits, in, inLen, key, keyLen, out);
    }

    /**
     * Decrypts like AES_Encrypt encrypts. Returns the bytes written, or -1.
     */
    public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return crypt(Cipher.DECRYPT_MODE, bits, in, inLen, key, keyLen, out);
    }

    /**
     * Codes one IOCTRL packet into out (16 + data.length bytes): a header holding the type (LE
     * 16 bit), the payload size (LE 16 bit) and a XOR key byte, AES-encrypted with key, then the
     * payload XORed with that key byte.
     */
    public static int IoctrlEnc(byte[] key, int ioType, byte[] data, byte[] out) {
        if (key == null || data == null || out == null || out.length < BLOCK + data.length
                || data.length > 0xffff) {
            return -1;
        }
        byte xorKey = (byte) sRandom.nextInt(256);
        byte[] head = new byte[BLOCK];
        head[0] = (byte) ioType;
        head[1] = (byte) (ioType >>> 8);
        head[2] = (byte) data.length;
        head[3] = (byte) (data.length >>> 8);
        head[4] = xorKey;
        if (AES_Encrypt(128, head, BLOCK, key, key.length, out) != BLOCK) {
            return -1;
        }
        for (int i = 0; i < data.length; i++) {
            out[BLOCK + i] = (byte) (data[i] ^ xorKey);
        }
        return BLOCK + data.length;
    }

    /**
     * Decodes in place a packet that IoctrlEnc coded, starting at offset. Returns 0, or -2 when
     * the packet does not decode.
     */
    public static int IoctrlDec(byte[] key, byte[] buffer, int offset) {
        if (key == null || buffer == null || offset < 0 || buffer.length - offset < BLOCK) {
            return -2;
        }
        byte[] head = new byte[BLOCK];
        if (AES_Decrypt(128, Arrays.copyOfRange(buffer, offset, offset + BLOCK), BLOCK, key,
                key.length, head) != BLOCK) {
            return -2;
        }
        int size = ((head[3] & 0xff) << 8) | (head[2] & 0xff);
        if (size > buffer.length - offset - BLOCK) {
            return -2;
        }
        System.arraycopy(head, 0, buffer, offset, BLOCK);
        byte xorKey = head[4];
        for (int i = offset + BLOCK; i < offset + BLOCK + size; i++) {
            buffer[i] ^= xorKey;
        }
        return 0;
    }

    private static int crypt(int mode, int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        if ((bits != 128 && bits != 192 && bits != 256) || in == null || key == null || out == null
                || inLen <= 0 || inLen > in.length || keyLen < 0 || keyLen > key.length) {
            return -1;
        }
        int length = (inLen + BLOCK - 1) / BLOCK * BLOCK;
        if (out.length < length) {
            return -1;
        }
        byte[] keyBytes = Arrays.copyOf(Arrays.copyOf(key, keyLen), bits / 8);
        byte[] input = Arrays.copyOf(Arrays.copyOf(in, inLen), length);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
            byte[] result = cipher.doFinal(input);
            System.arraycopy(result, 0, out, 0, result.length);
            return result.length;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }
}
