/*
 * Static helpers shared by the screen tests: read a view's visibility or text, find the app's
 * dialog fragments by tag, press their buttons, and poll until a condition holds. await idles the
 * main looper between polls, so results posted by background threads get delivered and can be
 * read.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Shadows;

import java.util.function.Supplier;

/** Test support for the home and transfer screens: views, the app's dialog fragments, waiting. */
final class ScreenSupport {
    private ScreenSupport() {
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null manager gives null instead of throwing, so callers can pass a step's child manager
     * before that step fragment exists and await just keeps polling.
     */
    static DialogFragment dialog(FragmentManager manager, String tag) {
        return manager == null ? null : (DialogFragment) manager.findFragmentByTag(tag);
    }

    /** The message of an AlertDialogFragment, or null while it is not shown. */
    static String message(FragmentManager manager, String tag) {
        DialogFragment dialog = dialog(manager, tag);
        // String.valueOf turns a missing "message" argument into the text "null", so that case
        // shows as a wrong message in the assertion, not a null.
        return dialog == null ? null : String.valueOf(dialog.requireArguments().getCharSequence("message"));
    }

    static void click(FragmentManager manager, String tag, int button) throws InterruptedException {
        DialogFragment dialog = await(() -> dialog(manager, tag));
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling after the click lets the handlers the button posted run before the caller looks
        // at the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there or true (other threads do the work). */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 400 rounds with a 50 ms sleep give about 20 seconds before the AssertionError.
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Boolean.FALSE counts as not ready, so a supplier may return either an object that
            // appears later or a condition such as an enabled check.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
