/*
 * Opens MainActivity under Robolectric, prints its visible texts and saves a screenshot; settle,
 * visibleTexts and screenshot are also used by other tests.
 */
package com.mirazo.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part of running the app, and no more. Robolectric stands in for Android:
 * HostApplication registers the device stand-ins, then creates the app (CustomApplication), and
 * this launches the manifest's launcher activity MainActivity, prints the texts the screen shows
 * and writes a screenshot to target/screenshots/start.png.
 *
 * Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : visibleTexts(root, new ArrayList<>())) {
            System.out.println(text);
        }
        System.out.println("== screenshot: " + screenshot(root, "start").getPath());
    }

    /**
     * Lets the app's background work finish: runs what it posts to the main thread until nothing
     * more arrives for a while (at most about ten seconds).
     */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 5; i++) {
            ShadowLooper main = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
            boolean busy = !main.isIdle();
            ShadowLooper.idleMainLooper();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /** The texts of the visible text views under the view, in drawing order. */
    public static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Draws the view at phone size into target/screenshots/NAME.png. */
    public static File screenshot(View root, String name) throws Exception {
        int width = 480;
        int height = 1000;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
