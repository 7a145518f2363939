/*
 * Runs the app from SplashActivity into MainActivity with native graphics on a 411x891dp screen,
 * saving each screen as a PNG and printing its visible text. The splash is snapshotted once its
 * loading payload is cached, then the clock is advanced so it starts its next activity.
 * MainActivity is built from that Intent and snapshotted after its catalog appears. show draws the
 * window to a bitmap and collect gathers the text.
 */
package tech.bellevo.nailsera.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): runs the app against the stub API from
 * SplashActivity into MainActivity, writes target/screens/NAME.png for each screen and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("loading payload", () -> SplashActivity.cachedLoading(app) != null);
        show("splash", splash);
        // No video decoder here: the splash's own hard cap moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        LinearLayout services = main.findViewById(R.id.home_services_row);
        // The catalog is ready once the services row has children and an offer slide title exists.
        await("catalog", () -> services.getChildCount() > 0 && main.findViewById(R.id.offer_slide_title) != null);
        // One more second lets pending main-looper work settle before the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("main", main);
    }

    private static void show(String name, Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root still gets a
        // 1x1 bitmap.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; an existing folder is fine.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            // The quality argument is ignored for lossless PNG.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + a.getClass().getSimpleName() + " -> " + out.getPath() + "\n" + texts);
    }

    private static void collect(View v, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees add no
        // text.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines are flattened so each view's text prints as one indented line.
            out.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
