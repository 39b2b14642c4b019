package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app password: its stored form (in "password", a random salt and the PBKDF2-HMAC-SHA1 hash of
 * the password with it, as "salt:hash" in lower-case hex; the unsalted SHA-1 hash that an earlier
 * version stored is still read) and whether it was entered in this process. The protected screens
 * ask for it until then; logging out makes them ask again.
 */
public class PasswordHelper {
    private static final int ITERATIONS = 100000;
    private static boolean sLoggedIn;

    public static String getSHA1Hash(Context context, String text) throws CustomException {
        return getSHA1Hash(context, text, String.format(Locale.US, "%032x", new BigInteger(128, new SecureRandom())));
    }

    /** The salted hash as stored ("salt:hash"), or without a salt the unsalted SHA-1 hash. */
    private static String getSHA1Hash(Context context, String text, String salt) throws CustomException {
        try {
            byte[] hash = salt == null
                    ? MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))
                    : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                            text.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 160)).getEncoded();
            StringBuilder builder = new StringBuilder(salt == null ? "" : salt + ":");
            for (byte b : hash) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (GeneralSecurityException e) {
            LogHelper.logError(context, "Could not hash the password", e);
            throw new CustomException(context.getString(R.string.could_not_encrypt_password));
        }
    }

    public static boolean isLoggedIn() {
        return sLoggedIn;
    }

    /**
     * Returns whether the password matches the stored hash; a match logs in.
     */
    public static boolean logIn(Context context, String password) throws CustomException {
        String storedHash = PreferenceHelper.getStringPreference(context, "password");
        String salt = storedHash.contains(":") ? storedHash.substring(0, storedHash.indexOf(':')) : null;
        sLoggedIn = storedHash.length() > 0 && storedHash.equals(getSHA1Hash(context, password, salt));
        return sLoggedIn;
    }

    public static void logOut(Activity activity) {
        sLoggedIn = false;
    }
}
