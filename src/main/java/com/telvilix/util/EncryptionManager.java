/*
 * Encrypts and decrypts strings with AES-CBC using a key kept in the Android keystore under the
 * package name plus ".new". init must run first, because it loads that key into sKey and picks the
 * cipher transformation in sMode, which both encrypt and decrypt use. encrypt returns Base64 of
 * the IV and the ciphertext joined by "||", and decrypt splits that format back apart. Both return
 * null on empty input or on any exception, and getMD5Hash gives a 16-byte digest used by other
 * classes in this package.
 */
package com.telvilix.util;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.telvilix.App;
import com.telvilix.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptionManager {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String AES_ALGORITHM = "AES";
    private static final String AES_MODE_OLD = "AES/CBC/PKCS5Padding";
    /**
     * The key made on SDK 23 and above only allows PKCS7 padding, so sMode must name it there.
     * Older levels use the PKCS5 name.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding"; /* Applicable to Android SDK 23 and above */

    private static SecretKey sKey;
    private static String sMode;

    private EncryptionManager() { }

    public static String decrypt(String encryptedData) {
        if (TextUtils.isEmpty(encryptedData)) {
            return null;
        }

        try {
            // TextUtils.split takes a regex, so the pipes are escaped to match a literal "||".
            // That text cannot occur inside Base64 output, so a valid value splits into exactly
            // two tokens.
            final String[] tokens = TextUtils.split(encryptedData, "\\|\\|");
            if (tokens.length != 2) {
                return null;
            }

            // Decoding uses the same flags as encrypt, so the unpadded, unwrapped text encrypt
            // wrote decodes back to the same bytes.
            final byte[] iv = Base64.decode(tokens[0], Base64.NO_WRAP | Base64.NO_PADDING);
            final byte[] encrypted = Base64.decode(tokens[1], Base64.NO_WRAP | Base64.NO_PADDING);

            final Cipher cipher = Cipher.getInstance(sMode);
            cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(iv));
            byte[] decryptedData = cipher.doFinal(encrypted);
            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String unencryptedData) {
        if (TextUtils.isEmpty(unencryptedData)) {
            return null;
        }

        try {
            final Cipher cipher = Cipher.getInstance(sMode);
            // No IV is passed, so the provider picks one. getIV returns it so it can be stored
            // next to the ciphertext for decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            final byte[] iv = cipher.getIV();
            final byte[] encrypted = cipher.doFinal(unencryptedData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(iv, Base64.NO_WRAP | Base64.NO_PADDING)
                   + "||" +
                   Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] getMD5Hash(String data) {
        byte[] hash;

        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Characters outside US-ASCII are encoded as '?' before hashing, so two strings that
            // differ only in such characters hash the same.
            hash = md5.digest(data.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            e.printStackTrace();
            // If MD5 is not available, the result is 16 random bytes. It keeps the digest length,
            // but the same input gives a different value each time.
            hash = new byte[16];
            new SecureRandom().nextBytes(hash);
        }

        return hash;
    }

    public static void init() {
        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // A keystore must be loaded before its entries can be read. Android's keystore takes
            // null here.
            keyStore.load(null);

            /* Old entry */
            keyStore.deleteEntry(App.getInstance().getString(R.string.app_name));

            /* Remove and use a qualified app-specific alias. */
            final String oldAlias = App.getInstance().getPackageName();
            // This runs on every init, so any key under the package-name alias or the app-name
            // alias is gone, and values encrypted with those keys can no longer be decrypted here.
            keyStore.deleteEntry(oldAlias);

            final String newAlias = oldAlias + ".new";

            // The key is generated only once, so text encrypted in earlier runs with the ".new"
            // key stays decryptable.
            if (!keyStore.containsAlias(newAlias)) {
                KeyGenerator keyGenerator;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                    keyGenerator.init(new KeyGenParameterSpec.Builder(newAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(128)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
                } else {
                    keyGenerator = KeyGenerator.getInstance(AES_ALGORITHM, ANDROID_KEY_STORE);
                    keyGenerator.init(128);
                }

                keyGenerator.generateKey();
            }

            // Keystore entries have no password, hence null. If anything above throws, sKey and
            // sMode keep their earlier values, which start as null.
            sKey = (SecretKey) keyStore.getKey(newAlias, null);
            sMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? AES_MODE : AES_MODE_OLD;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
