/*
 * Runs the app's startup under Robolectric with native graphics. It resolves the launcher activity
 * from the package manager, builds it through its lifecycle, and then, up to five times, advances
 * the main looper and follows any activity that the current one started. For the last activity
 * reached, it prints the visible texts depth-first, then measures, lays out and draws the decor
 * view at 1080×1920 into a PNG.
 */
package com.gartevia.studios.swipeforfacebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start command (see README): starts the manifest's MAIN/LAUNCHER activity as the phone's
 * launcher would, follows the screens it opens, prints the one left shown with its visible
 * texts and saves the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The query is limited to this app's package; get(0) below needs at least one match, and
        // it throws IndexOutOfBoundsException when the manifest declares no launcher activity.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // launch() takes the class from the intent's component, so the resolved activity is set on
        // the intent explicitly.
        intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity shown = launch(intent);
        // At most five hops, so a chain of screens that keeps starting new ones still ends. The
        // loop stops early at the first screen that starts nothing within its five seconds.
        for (int screens = 0; screens < 5; screens++) {
            // Advancing five seconds of looper time runs the delayed messages posted within that
            // span, without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) break;
            shown = launch(next);
        }
        System.out.println("Shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // No real screen lays the window out, so the decor view is measured and laid out by hand
        // at a fixed phone size before drawing; otherwise it would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must
        // already exist, or FileOutputStream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Works only for intents with an explicit component, which is why the launcher intent
        // above gets its class name set.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so a visible
        // child under a hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
