/*
 * Shows a spin-the-wheel reward screen. On create it fetches the prize list and spin quota, gives
 * the prize labels to the wheel, and enables the spin button only when the server allows a spin
 * and at least one prize exists. A spin posts to the server, which picks the prize. The wheel then
 * animates to that prize's slot, matched by id, and the result panel is filled in when the
 * animation ends, or at once if the id is not on the wheel. The won label, loyalty card and coupon
 * are kept in fields so the close, book and share buttons can hand them back to the caller or pass
 * them to PassCardActivity.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.SpinWheelView;

/** Spin & Win: asks the API for a prize, then spins the wheel to it and shows the result. */
public class SpinActivity extends Activity {

    /**
     * Key for the last won prize label, returned both when closing with RESULT_OK and when booking
     * with RESULT_BOOK.
     */
    public static final String EXTRA_PRIZE = "prize_label";
    /**
     * A result code distinct from RESULT_OK, so the caller can tell "book now" apart from a plain
     * close.
     */
    public static final int RESULT_BOOK = 2;

    private SpinWheelView wheel;
    private boolean canSpin;
    /**
     * Kept in the same order as the labels given to the wheel, so a list index is also the wheel
     * slot index passed to spinTo.
     */
    private final List<JSONObject> prizes = new ArrayList<>();
    /**
     * Spins per period, taken from the top-level field or from spin_availability, and updated
     * after a spin when the response carries it.
     */
    private int spinsAllowed;
    private JSONObject lastLoyalty;
    private JSONObject lastCoupon;
    /**
     * Stays empty until something is won; while it is empty, no prize extra is returned.
     */
    private String lastPrizeLabel = "";

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.setBlurBehindRadius(48);
            getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_spin);
        wheel = findViewById(R.id.spin_wheel);
        findViewById(R.id.spin_close).setOnClickListener(v -> finishWithPrize());
        // A scrim tap closes the screen only when the wheel is idle, while the close button works
        // at any time.
        findViewById(R.id.spin_scrim).setOnClickListener(v -> {
            if (!wheel.isSpinning()) finishWithPrize();
        });
        findViewById(R.id.spin_go).setOnClickListener(v -> spin());
        findViewById(R.id.spin_book).setOnClickListener(v -> {
            Intent data = new Intent();
            // The book button is made visible only after a coupon win, and the label is left out
            // when it is empty.
            if (!lastPrizeLabel.isEmpty()) data.putExtra(EXTRA_PRIZE, lastPrizeLabel);
            setResult(RESULT_BOOK, data);
            finish();
        });
        // Falls back to a generic title when nothing is won; lastLoyalty and lastCoupon may be
        // null here.
        findViewById(R.id.spin_share).setOnClickListener(v ->
                PassCardActivity.openReward(this,
                        lastPrizeLabel.isEmpty() ? "Spin & Win reward" : lastPrizeLabel,
                        lastLoyalty, lastCoupon));

        // A signed-out user gets a message and a disabled button, and no request is made.
        if (!SessionStore.isAuthenticated(this)) {
            sub("Sign in to spin and win rewards."); setSpinEnabled(false); return;
        }
        load();
    }

    /**
     * Sets RESULT_OK with the label only after a win; otherwise no result is set, so the caller
     * receives Android's default RESULT_CANCELED.
     */
    private void finishWithPrize() {
        if (!lastPrizeLabel.isEmpty()) {
            Intent data = new Intent();
            data.putExtra(EXTRA_PRIZE, lastPrizeLabel);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void sub(String s) { ((TextView) findViewById(R.id.spin_sub)).setText(s); }
    private void setSpinEnabled(boolean on) {
        View go = findViewById(R.id.spin_go);
        go.setEnabled(on); go.setAlpha(on ? 1f : 0.45f);
    }

    private void load() {
        // Keeps the button disabled until the response arrives, so no spin can start against stale
        // quota.
        setSpinEnabled(false);
        Api.get(this).get("api/spin.php?action=my", new Api.Cb() {
            @Override public void ok(JSONObject res) {
                // The loyalty card is read from the top level first, then from a nested rewards
                // object.
                lastLoyalty = res.optJSONObject("loyalty_card");
                if (lastLoyalty == null) {
                    JSONObject rewards = res.optJSONObject("rewards");
                    if (rewards != null) lastLoyalty = rewards.optJSONObject("loyalty_card");
                }
                prizes.clear();
                JSONArray arr = res.optJSONArray("prizes");
                List<String> labels = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    // Non-object entries are skipped, which keeps prizes and labels aligned index
                    // for index; a missing label shows as "Prize".
                    JSONObject p = arr.optJSONObject(i); if (p == null) continue;
                    prizes.add(p); labels.add(p.optString("label", "Prize"));
                }
                wheel.setLabels(labels);
                // Needs both the server flag and at least one prize, because a spin must have a
                // slot to land on.
                canSpin = res.optBoolean("can_spin") && !prizes.isEmpty();
                spinsAllowed = res.optInt("spins_allowed", 0);
                int left = res.optInt("spins_remaining", 0);
                JSONObject avail = res.optJSONObject("spin_availability");
                if (avail != null) {
                    // spin_availability fills spinsAllowed only when the top-level value is
                    // missing or not positive, and remaining overrides spins_remaining only when
                    // that key is present.
                    if (spinsAllowed <= 0) spinsAllowed = avail.optInt("spins_allowed", spinsAllowed);
                    if (avail.has("remaining")) left = avail.optInt("remaining", left);
                }
                // spin_enabled defaults to 1, so only an explicit 0 or an empty prize list shows
                // the "not running" text.
                if (res.optInt("spin_enabled", 1) == 0 || prizes.isEmpty()) {
                    sub("Spin to win isn't running right now. Check back soon!");
                } else if (canSpin) {
                    sub(spinQuotaMessage(left, spinsAllowed));
                } else {
                    // A server message wins when present. Otherwise, for example, left=0 and
                    // allowed=3 gives "No spins left (3 per period).", while left>0 gives the
                    // generic text.
                    String why = avail == null ? "" : avail.optString("message", "");
                    if (why.isEmpty()) why = left <= 0
                            ? ("No spins left" + (spinsAllowed > 0 ? " (" + spinsAllowed + " per period)" : "") + ".")
                            : "You can't spin right now.";
                    sub(why);
                }
                setSpinEnabled(canSpin);
            }
            @Override public void fail(String m) { sub(m); }
        });
    }

    /**
     * For example, (2, 3) gives "2 of 3 spins left — good luck!", and (1, 0) gives "You have 1
     * spin — good luck!".
     */
    private static String spinQuotaMessage(int left, int allowed) {
        if (allowed > 0) {
            if (left == 1) return "1 of " + allowed + " spins left — good luck!";
            return left + " of " + allowed + " spins left — good luck!";
        }
        if (left == 1) return "You have 1 spin — good luck!";
        return "You have " + left + " spins — good luck!";
    }

    private int indexOf(int prizeId) {
        // Linear search on "id", returning -1 when there is no match. Because optInt defaults to
        // 0, prizes without an id match 0.
        for (int i = 0; i < prizes.size(); i++) if (prizes.get(i).optInt("id") == prizeId) return i;
        return -1;
    }

    private void spin() {
        // Ignores taps while a spin is not allowed or the wheel is still turning.
        if (!canSpin || wheel.isSpinning()) return;
        setSpinEnabled(false);
        // Hides the previous result and its buttons before the new request.
        findViewById(R.id.spin_result).setVisibility(View.GONE);
        findViewById(R.id.spin_share).setVisibility(View.GONE);
        findViewById(R.id.spin_book).setVisibility(View.GONE);
        JSONObject body = new JSONObject();
        // put declares a checked JSONException, which is swallowed here.
        try { body.put("action", "spin"); } catch (Exception ignored) {}
        Api.get(this).post("api/spin.php", body, new Api.Cb() {
            @Override public void ok(JSONObject res) {
                JSONObject prize = res.optJSONObject("prize");
                int idx = prize == null ? -1 : indexOf(prize.optInt("id"));
                Runnable show = () -> showResult(res);
                // If the returned prize is not on the wheel, the result is shown without
                // animation.
                if (idx >= 0) wheel.spinTo(idx, i -> show.run()); else show.run();
            }
            // After showing the error it reloads the quota, and a successful reload replaces this
            // message with its own and re-enables the button by server state.
            @Override public void fail(String m) { sub(m); load(); }
        });
    }

    private void showResult(JSONObject res) {
        JSONObject prize = res.optJSONObject("prize");
        JSONObject coupon = res.optJSONObject("coupon");
        lastCoupon = coupon;
        // Counts as a win when there is a coupon or the prize type is not "blank"; a prize with no
        // prize_type therefore counts as won.
        boolean won = coupon != null || (prize != null && !"blank".equalsIgnoreCase(prize.optString("prize_type")));
        String label = prize == null ? "" : prize.optString("label", "").trim();
        // An empty label keeps any label from an earlier win.
        if (won && !label.isEmpty()) lastPrizeLabel = label;

        findViewById(R.id.spin_result).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.spin_result_title))
                .setText(won ? "You won " + (label.isEmpty() ? "a reward" : label) + "!" : "So close! No prize this time.");
        TextView code = findViewById(R.id.spin_result_code);
        TextView note = findViewById(R.id.spin_result_note);
        // Only coupons with a non-empty code get the tap-to-copy code and the book button.
        if (coupon != null && !coupon.optString("code").isEmpty()) {
            code.setVisibility(View.VISIBLE);
            code.setText(coupon.optString("code"));
            code.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Coupon", coupon.optString("code")));
                Toast.makeText(this, "Coupon code copied", Toast.LENGTH_SHORT).show();
            });
            String exp = coupon.optString("expires_at", "");
            note.setText("Tap the code to copy · use it when you book" + (exp.isEmpty() ? "" : " · valid until " + exp));
            findViewById(R.id.spin_book).setVisibility(View.VISIBLE);
        } else {
            code.setVisibility(View.GONE);
            note.setText(won ? "Your reward is saved in Rewards." : "Thanks for playing!");
        }
        View share = findViewById(R.id.spin_share);
        if (won) {
            share.setVisibility(View.VISIBLE);
            // Ensures that share and close have a label to pass on after a win.
            if (lastPrizeLabel.isEmpty()) lastPrizeLabel = "Spin & Win reward";
        } else share.setVisibility(View.GONE);
        // Spin permission now comes from spins_remaining alone. If it is missing it reads as 0, so
        // with left=0 the button is disabled and the "last spin" text shows.
        int left = res.optInt("spins_remaining", 0);
        if (res.has("spins_allowed")) spinsAllowed = res.optInt("spins_allowed", spinsAllowed);
        canSpin = left > 0;
        sub(canSpin ? spinQuotaMessage(left, spinsAllowed) : "That was your last spin for now.");
        setSpinEnabled(canSpin);
    }
}
