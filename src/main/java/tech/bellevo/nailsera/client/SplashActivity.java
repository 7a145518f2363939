/*
 * Shows a branding splash, either a video or an image/emoji fallback, and then starts MainActivity
 * with the incoming intent's data and extras. Cached brand settings are applied at once; the
 * settings are then fetched from api/loading.php, cached in shared preferences, and applied again.
 * Timing runs through two runnables on a main-thread handler: a 20-second hard cap and a proceed
 * timer, both calling goNext, which advances at most once. When a video is prepared, the hard cap
 * is cancelled and proceed is scheduled. Video completion advances directly, and a video error
 * switches to the fallback, which sets its own timer.
 */
package tech.bellevo.nailsera.client;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.ThemePrefs;

public class SplashActivity extends Activity {

    private static final String PREF = "brand_splash";
    private static final String KEY_CACHE = "loading_json";
    private static final String DEFAULT_VIDEO = "assets/video/logo-intro-720.mp4";
    /**
     * Safety limit that applies until a video is prepared or a fallback or disabled splash sets
     * its own timer.
     */
    private static final long HARD_CAP_MS = 20000L;

    private View root;
    private FrameLayout particles;
    private VideoView video;
    private ImageView logo;
    private TextView emojiView;
    private TextView title;
    private TextView subtitle;
    private TextView status;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two separate Runnable instances, so each timer can be cancelled on its own even though both
     * run goNext.
     */
    private final Runnable hardCap = this::goNext;
    private final Runnable proceed = this::goNext;
    /**
     * Set on the first goNext, so later timers or video completion cannot start MainActivity
     * twice.
     */
    private boolean advanced;
    /**
     * The URL last given to playVideo; it is null while no video has been started.
     */
    private String playingVideoUrl;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in effect when the layout is inflated.
        ThemePrefs.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        root = findViewById(R.id.root);
        particles = findViewById(R.id.particles);
        video = findViewById(R.id.splashVideo);
        logo = findViewById(R.id.logo);
        emojiView = findViewById(R.id.emoji);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        status = findViewById(R.id.status);
        root.setBackgroundColor(Color.BLACK);

        sizeVideoSquare();
        startProgressSlide();

        final JSONObject cached = readCache();
        // Applying the cached payload first lets repeat launches show the brand before the network
        // answers.
        if (cached != null) applyBrand(cached, true);
        scheduleHardCap();

        Api.refreshBootstrap(this);
        Api.get(this).get("api/loading.php", new Api.Cb() {
            @Override public void ok(JSONObject res) {
                JSONObject d = res.optJSONObject("data");
                // A response without data plays the default video only if nothing is playing yet.
                if (d == null) {
                    if (playingVideoUrl == null) playDefaultVideo();
                    return;
                }
                writeCache(d);
                applyBrand(d, true);
            }
            @Override public void fail(String message) {
                // Reapplying the cache restarts the video only if applyBrand sees a different URL
                // or a hidden video view.
                if (cached != null) applyBrand(cached, true);
                else playDefaultVideo();
            }
        });
    }

    private void sizeVideoSquare() {
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Half the screen width, capped by splash_video_max and floored at 140dp. For example, a
        // 1080px-wide screen gives 540px before the cap.
        int target = Math.min((int) (screenW * 0.50f), getResources().getDimensionPixelSize(R.dimen.splash_video_max));
        int side = Math.max(dp(140), target);
        ViewGroup.LayoutParams lp = video.getLayoutParams();
        lp.width = side;
        lp.height = side;
        video.setLayoutParams(lp);
        // also constrain the parent's width
        ViewGroup.LayoutParams fl = ((View) video.getParent()).getLayoutParams();
        fl.width = side;
        ((View) video.getParent()).setLayoutParams(fl);
    }

    private void startProgressSlide() {
        View bar = findViewById(R.id.progress_bar);
        if (bar == null) return;
        // Slides the bar from 0 to 84dp and back every 900 ms, with no end.
        ObjectAnimator a = ObjectAnimator.ofFloat(bar, View.TRANSLATION_X, 0f, dp(84));
        a.setDuration(900);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void applyBrand(JSONObject d, boolean startMedia) {
        String statusText = d.optString("splash_status", "Almost ready…");
        // An empty splash_status leaves the current status text as it is.
        if (!statusText.isEmpty()) status.setText(statusText);

        // When loading_enabled is "0", media is skipped and the screen leaves after 500 ms;
        // schedule also cancels the hard cap.
        if ("0".equals(d.optString("loading_enabled", "1"))) {
            schedule(500);
            return;
        }

        String videoRaw = d.optString("splash_video_url");
        // An empty splash_video_url falls back to the bundled default path.
        String videoUrl = videoRaw.isEmpty() ? Api.url(DEFAULT_VIDEO) : Api.url(videoRaw);
        if (!startMedia) return;
        // Avoids restarting the same video when the fresh payload matches the cached one.
        if (!videoUrl.equals(playingVideoUrl) || video.getVisibility() != View.VISIBLE) {
            playVideo(videoUrl, d);
        }
    }

    private void scheduleHardCap() {
        handler.removeCallbacks(hardCap);
        handler.postDelayed(hardCap, HARD_CAP_MS);
    }

    private void playDefaultVideo() {
        playVideo(Api.url(DEFAULT_VIDEO), null);
    }

    private void playVideo(String url, JSONObject d) {
        playingVideoUrl = url;
        video.setVisibility(View.VISIBLE);
        logo.setVisibility(View.GONE);
        emojiView.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        particles.setVisibility(View.GONE);
        root.setBackgroundColor(Color.BLACK);

        try {
            video.setVideoURI(Uri.parse(url));
            video.setOnPreparedListener(mp -> {
                mp.setLooping(false);
                try { mp.setVolume(0f, 0f); } catch (Exception ignored) {}
                video.start();
                // The default video uses 2000 ms, so it gets max(2400, 2800) = 2800 ms; a 5000 ms
                // duration gives 5400 ms. Video completion can advance earlier.
                long minMs = d != null ? durationMs(d) : 2000L;
                handler.removeCallbacks(hardCap);
                scheduleProceed(Math.max(400 + minMs, 2800));
            });
            video.setOnCompletionListener(mp -> goNext());
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            video.setOnErrorListener((mp, what, extra) -> {
                video.setVisibility(View.GONE);
                showImageFallback(d);
                return true;
            });
        } catch (Exception e) {
            video.setVisibility(View.GONE);
            showImageFallback(d);
        }
    }

    private void showImageFallback(JSONObject d) {
        // Without a payload, only the logo is shown, and the screen leaves after 1600 ms.
        if (d == null) {
            logo.setVisibility(View.VISIBLE);
            schedule(1600);
            return;
        }
        String titleText = d.optString("loading_title", d.optString("site_name", "Nails Era"));
        String subText = d.optString("loading_subtitle", d.optString("tagline", ""));
        title.setText(titleText);
        subtitle.setText(subText);
        title.setVisibility(View.VISIBLE);
        subtitle.setVisibility(subText.isEmpty() ? View.GONE : View.VISIBLE);

        // The logo is used unless loading_use_logo is "0" or no logo URL is given; otherwise the
        // emoji is shown.
        boolean useLogo = !"0".equals(d.optString("loading_use_logo", "1"));
        String logoUrl = d.optString("site_logo_url");
        if (useLogo && !logoUrl.isEmpty()) {
            logo.setVisibility(View.VISIBLE);
            emojiView.setVisibility(View.GONE);
            Glide.with(this).load(Api.url(logoUrl)).into(logo);
            startPulse(logo);
        } else {
            logo.setVisibility(View.GONE);
            emojiView.setVisibility(View.VISIBLE);
            emojiView.setText(d.optString("loading_emoji", "💅"));
            startPulse(emojiView);
        }
        // schedule also cancels the hard cap, so the fallback's own duration decides when to
        // leave.
        schedule(durationMs(d));
    }

    private static long durationMs(JSONObject d) {
        try {
            double raw = Double.parseDouble(d.optString("loading_duration", "2000").trim());
            // Values up to 30 are read as seconds and larger ones as milliseconds, then clamped to
            // 600–8000. For example, "2.5" gives 2500, "45" gives 45 and then 600, and "12000"
            // gives 8000. Unparsable text gives 2000.
            long ms = raw <= 30 ? Math.round(raw * 1000) : Math.round(raw);
            return Math.max(600, Math.min(8000, ms));
        } catch (Exception e) {
            return 2000;
        }
    }

    private void startPulse(View v) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ALPHA, 0.55f, 1f);
        a.setDuration(900);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        a.start();
    }

    private void scheduleProceed(long delayMs) {
        handler.removeCallbacks(proceed);
        handler.postDelayed(proceed, delayMs);
    }

    /**
     * Unlike scheduleProceed, this also cancels the hard cap.
     */
    private void schedule(long delayMs) {
        handler.removeCallbacks(proceed);
        handler.removeCallbacks(hardCap);
        handler.postDelayed(proceed, delayMs);
    }

    private void goNext() {
        // Guards against a second advance and against starting MainActivity from a finishing or
        // destroyed activity.
        if (advanced || isFinishing() || isDestroyed()) return;
        advanced = true;
        try { if (video != null) video.stopPlayback(); } catch (Exception ignored) {}
        Intent next = new Intent(this, MainActivity.class);
        // Forwards the launch URI and extras, so links and extras given to the splash reach
        // MainActivity.
        if (getIntent() != null && getIntent().getData() != null) next.setData(getIntent().getData());
        if (getIntent() != null && getIntent().getExtras() != null) next.putExtras(getIntent().getExtras());
        startActivity(next);
        finish();
    }

    /** Cached loading payload written by the splash screen, or null if none. */
    public static JSONObject cachedLoading(Context ctx) {
        // Reads through the application context so any Context works; bad JSON returns null
        // instead of throwing.
        try {
            String raw = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, MODE_PRIVATE)
                    .getString(KEY_CACHE, null);
            return raw != null ? new JSONObject(raw) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject readCache() {
        return cachedLoading(this);
    }

    private void writeCache(JSONObject d) {
        // apply() writes the cache asynchronously.
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(KEY_CACHE, d.toString()).apply();
    }

    @Override public void onDestroy() {
        // Pending timers are removed so they cannot fire goNext after the activity is gone.
        handler.removeCallbacks(proceed);
        handler.removeCallbacks(hardCap);
        try { if (video != null) video.stopPlayback(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
