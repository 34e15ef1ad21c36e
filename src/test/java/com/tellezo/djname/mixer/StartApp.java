/*
 * Follows the app from its launcher activity through each screen it starts on its own, for up to
 * 20 simulated seconds or until a dialog appears. It prints the visible text of each screen and
 * the dialog, then draws the last screen with the dialog centered over it into a PNG.
 */
package com.tellezo.djname.mixer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric, runs
 * its looper, prints each screen and dialog that shows and saves a screenshot in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        Dialog dialog = null;
        // Each one-second step builds the activity the previous screen started, then lets its
        // timers run.
        for (int second = 0; second < 20 && dialog == null; second++) {
            if (intent != null) {
                // The launch intent names its activity class only as a string, so the class is
                // loaded by name and the cast is unchecked.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, intent).setup().get();
                print("Screen: " + type.getSimpleName(), screen.getWindow().getDecorView());
            }
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // Null when the screen started nothing; the loop then only keeps idling the same
            // screen.
            intent = shadowOf(screen).getNextStartedActivity();
            dialog = ShadowDialog.getLatestDialog();
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap is sized to the last screen's decor view, which has been laid out during
        // setup.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            print("Dialog (waits for the user's choice):", window);
            // Moves the canvas so the smaller dialog window is drawn centered over the screen.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void print(String what, View root) {
        System.out.println(what);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible view and all of its children are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views are skipped so that only readable labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
