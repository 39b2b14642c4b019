/*
 * Hashes password text to lower-case hex SHA-1 and compares it with the stored hash, keeping the
 * login state in a static flag for the life of the process.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The app password: its stored form (the SHA-1 hash in "password", as lower-case hex) and whether
 * it was entered in this process. The protected screens ask for it until then; logging out makes
 * them ask again.
 */
public class PasswordHelper {
    /**
     * Static, so one state is shared by every screen and starts as false each time the process
     * starts.
     */
    private static boolean sLoggedIn;

    public static String getSHA1Hash(Context context, String text) throws CustomException {
        try {
            // Hashing the UTF-8 bytes gives the same hash for the same text on every device,
            // whatever its default charset.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each of the 20 bytes becomes two hex digits, 40 characters in all; %02x prints a
                // negative byte as unsigned, so -1 becomes "ff".
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logError(context, "Could not hash the password", e);
            // The low-level exception goes only to the log; callers receive a CustomException with
            // a user-facing message.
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
        // An empty stored hash never matches, so logIn fails while no password is stored; a failed
        // attempt also leaves the state logged out.
        sLoggedIn = storedHash.length() > 0 && storedHash.equals(getSHA1Hash(context, password));
        return sLoggedIn;
    }

    public static void logOut(Activity activity) {
        sLoggedIn = false;
    }
}
