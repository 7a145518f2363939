/*
 * Robolectric tests of app start-up and of how Api handles a network failure. The first test runs
 * the splash screen. The splash caches the loading payload, falls back from its video to an emoji
 * view when playback fails, waits for the configured loading duration, and then starts the main
 * screen. The second test starts a loopback socket server that sends a truncated reply, and checks
 * that Api reports this through fail with its network error message.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.StudioInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void splashCachesBrandingFallsBackFromVideoAndOpensMainScreen() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        // The site name stays empty until the loading payload has been fetched and stored.
        await("loading payload cached", () -> !StudioInfo.siteName(app).isEmpty());
        assertEquals("Nails Era Studio", StudioInfo.siteName(app));
        assertEquals("Getting your studio ready…", text(splash.getWindow().getDecorView(), R.id.status));

        // The video cannot play here: its error shows the logo/emoji fallback, which moves on after
        // loading_duration ("2" = 2 s).
        VideoView video = splash.findViewById(R.id.splashVideo);
        // Calling the registered error listener switches the splash to the emoji fallback.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals("💅", text(splash.getWindow().getDecorView(), R.id.emoji));
        // At 1.9 s nothing has started yet. Another 0.2 s passes the 2 s loading duration, so the
        // main screen starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main screen is built with the intent the splash started, and it shows the cached
        // site name once the gateway answers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await("studio name from the gateway", () -> text(main.getWindow().getDecorView(), R.id.topbar_studio)
                .equals("Nails Era Studio"));
    }

    @Test
    public void aConnectionLostWhileTheReplyIsReadFailsTheRequest() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 on loopback is enough for the single
        // request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The header promises a 100-byte body, but only a fragment is written before
                    // the socket closes, so the client loses the connection partway through the
                    // body.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"success\":".getBytes());
                } catch (Exception ignored) { }
            }).start();
            // Points Api at the local server.
            Api.applyApiBaseUrl(app, "http://127.0.0.1:" + server.getLocalPort() + "/");
            String[] failed = {null};
            // ok is left empty; the test expects only fail to be reached and captures its message
            // in the array.
            Api.get(app).get("api/loading.php", new Api.Cb() {
                @Override public void ok(JSONObject res) { }
                @Override public void fail(String message) { failed[0] = message; }
            });
            await("the request to fail", () -> failed[0] != null);
            assertEquals("Network error — check your connection", failed[0]);
        }
    }
}
