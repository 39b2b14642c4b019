/*
 * Turns a string into self-contained text and back. encryptData draws a fresh IV, encrypts with
 * the key from getKey and puts the IV in front; decryptData splits that IV off again to decrypt.
 * Both build a new Cipher on every call and derive the key each time, so the class keeps no state
 * between calls.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that are kept in the plain preferences (archive encryption, email) and
 * the secrets written into exported settings. The key is the same in every install, because those
 * values travel with the preferences to other devices (OS backup, settings import), so this keeps
 * them from being read at a glance but is no protection against someone who has the app.
 * The text form is base64 of a random 12-byte IV followed by the AES-GCM ciphertext.
 */
public class CryptoHelper {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_SOURCE = "com.mirazo.SMSBackupRestore.preferences";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public static String encryptData(String data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on every call means the same password encrypted twice gives different text, and
        // GCM must never use one IV twice with one key.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        // doFinal appends the 16-byte tag to the ciphertext: "abc" gives 3 + 16 bytes, 31 with the
        // IV, which is 44 base64 characters.
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        // copyOf keeps the IV at the front and makes room after it for the ciphertext.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Throws for text that encryptData did not produce, including a wrong or damaged value.
     */
    public static String decryptData(String encryptedData) throws GeneralSecurityException {
        byte[] input;
        try {
            input = Base64.decode(encryptedData, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Wrapping the error lets callers handle every bad input through one exception type.
            throw new GeneralSecurityException("Encrypted value is not base64", e);
        }
        if (input.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are the IV and the rest is ciphertext with its tag; a tag that does
        // not match throws AEADBadTagException, which is also a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, input, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the key is an AES-256 key and comes out the same on every
        // call.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
