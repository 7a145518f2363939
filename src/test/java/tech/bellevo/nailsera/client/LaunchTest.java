package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tech.bellevo.nailsera.client.data.StudioInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void splashCachesBrandingFallsBackFromVideoAndOpensMainScreen() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        await("loading payload cached", () -> !StudioInfo.siteName(app).isEmpty());
        assertEquals("Nails Era Studio", StudioInfo.siteName(app));
        assertEquals("Getting your studio ready…", text(splash.getWindow().getDecorView(), R.id.status));

        // The video cannot play here: its error shows the logo/emoji fallback, which moves on after
        // loading_duration ("2" = 2 s).
        VideoView video = splash.findViewById(R.id.splashVideo);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals("💅", text(splash.getWindow().getDecorView(), R.id.emoji));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await("studio name from the gateway", () -> text(main.getWindow().getDecorView(), R.id.topbar_studio)
                .equals("Nails Era Studio"));
    }
}
