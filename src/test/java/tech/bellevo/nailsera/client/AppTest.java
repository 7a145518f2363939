package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.RealtimeStore;
import tech.bellevo.nailsera.client.data.SessionStore;

/** Starts the stub studio API once, points the app at it, and signs customers in through Api. */
public abstract class AppTest {

    private static final List<String> serverLog = new CopyOnWriteArrayList<>();
    private static String base;
    private static int phoneSeq = (int) (System.nanoTime() % 100000);

    protected Application app;

    @Before
    public void pointAppAtStub() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        // The customer has allowed notifications, so MainActivity asks for nothing.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The app keeps singletons in static fields; each test starts with fresh ones.
        setStatic(Api.class, "instance", null);
        setStatic(RealtimeStore.class, "instance", null);
        setStatic(LoyaltyCardBinder.class, "lastCard", null);
        setStatic(LoyaltyCardBinder.class, "lastEmptyMsg", null);
        setStatic(tech.bellevo.nailsera.client.ui.CardZoom.class, "current", null);
        // FileProvider caches each authority's roots, which hold the previous test's cache dir.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Api.applyApiBaseUrl(app, base);
    }

    private static synchronized void startServer() throws Exception {
        if (base != null) return;
        Process p = new ProcessBuilder("node", new File("stubs/salon-api/server.js").getAbsolutePath(), "0")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Matcher m = Pattern.compile("listening on (\\d+)").matcher(out.readLine());
        assertTrue("stub API did not start", m.find());
        base = "http://127.0.0.1:" + m.group(1) + "/";
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) serverLog.add(line);
            } catch (Exception ignored) {}
        });
        drain.setDaemon(true);
        drain.start();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs main-looper work until the condition holds (network replies arrive on other threads). */
    protected static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out waiting for " + what);
    }

    protected static String newPhone() {
        return "98" + String.format("%08d", ++phoneSeq);
    }

    /** The code the stub printed for this phone, as the customer would read it from WhatsApp/SMS. */
    protected static String codeFor(String phone) {
        Pattern p = Pattern.compile("OTP via \\w+ for " + phone + ": (\\d{6})");
        String[] code = {null};
        await("code for " + phone, () -> {
            for (String line : serverLog) {
                Matcher m = p.matcher(line);
                if (m.find()) code[0] = m.group(1);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Signs a new customer in with a WhatsApp code through the app's Api; returns the phone. */
    protected String signIn(String name) throws Exception {
        String phone = newPhone();
        JSONObject[] res = {null};
        Api.get(app).post("api/whatsapp-otp.php", new JSONObject().put("action", "send").put("phone", phone), r -> res[0] = r);
        await("code sent", () -> res[0] != null);
        res[0] = null;
        Api.get(app).post("api/whatsapp-otp.php", new JSONObject().put("action", "verify").put("phone", phone)
                .put("code", codeFor(phone)).put("name", name), r -> res[0] = r);
        await("signed in", () -> res[0] != null);
        SessionStore.save(app, res[0].getJSONObject("profile"));
        return phone;
    }

    /** Lets the splash fetch and cache the studio's loading payload, as at every launch. */
    protected void cacheLoadingPayload() {
        org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        await("loading payload cached", () -> SplashActivity.cachedLoading(app) != null);
    }

    /** Taps a dialog button; the dialog delivers the click through the main looper. */
    protected static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void press(androidx.appcompat.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests a 30-minute Gel Polish booking for the signed-in customer through the app's Api. */
    protected void requestBooking(String date, String time) {
        java.util.Map<String, String> f = new java.util.HashMap<>();
        f.put("action", "book");
        f.put("date", date);
        f.put("time", time);
        f.put("duration", "30");
        f.put("services", "Gel Polish");
        JSONObject[] res = {null};
        Api.get(app).postForm("api/appointments.php", f, r -> res[0] = r);
        await("booking " + date + " " + time, () -> res[0] != null);
    }

    /** Invites a friend with the signed-in customer's referral code through the app's Api; the studio posts a reward alert. */
    protected void inviteFriend() throws Exception {
        boolean[] sent = {false};
        Api.get(app).post("api/customer-auth.php", new JSONObject().put("action", "invite_referral")
                .put("name", "Zoe").put("phone", "9811122233"), r -> sent[0] = true);
        await("invite", () -> sent[0]);
    }

    /** Waits for the open booking dialog's free times and picks the first; returns its time. */
    protected static String pickFirstSlot(androidx.appcompat.app.AlertDialog booking) {
        android.widget.LinearLayout times = booking.findViewById(R.id.booking_time);
        await("free slots", () -> times.getChildCount() > 0);
        times.getChildAt(0).performClick();
        return ((TextView) times.getChildAt(0)).getText().toString();
    }

    /** A small image offered as a content Uri through the app's FileProvider, as a gallery or another app hands it in. */
    protected android.net.Uri photo(String name) throws Exception {
        File dir = new File(app.getCacheDir(), "share");
        dir.mkdirs();
        File f = new File(dir, name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'}); }
        return androidx.core.content.FileProvider.getUriForFile(app, "tech.bellevo.nailsera.client.files", f);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root showing text that starts with the prefix, or null. */
    protected static TextView findText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
