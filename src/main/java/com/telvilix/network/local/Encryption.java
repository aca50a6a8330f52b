package com.telvilix.network.local;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES for the LAN link to a panel.
 */
public class Encryption
{
    private Encryption()
    {
    }

    /**
     * Encrypts with a 24-byte key (DESede, ECB). The data is padded with zero bytes to a multiple
     * of eight; the frame's length byte tells the panel where the data ends.
     */
    public static byte[] encrypt3DES(byte[] plain, byte[] key) throws Exception
    {
        int padded = ((plain.length + 7) / 8) * 8;
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(Arrays.copyOf(plain, Math.max(padded, 8)));
    }
}
