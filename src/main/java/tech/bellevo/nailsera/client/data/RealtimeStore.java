/*
 * Holds one app-wide copy of the salon catalog (services, offers, categories), the brand object
 * and the signed-in customer's appointments, notifications and unread chat count. start() runs a
 * full refresh and then re-runs the refreshes every 8 seconds on the main looper until stop().
 * Each refresh sends an async request through Api, replaces the matching list when it succeeds and
 * calls the registered listeners. Services and offers are also saved to shared preferences and
 * reloaded when the store is built. Customer-scoped refreshes skip the request when signed out and
 * check again in the callback, so a sign-out during a request does not refill the lists.
 */
package tech.bellevo.nailsera.client.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Central realtime sync: gateway + public catalog + customer bookings/notifications. */
public final class RealtimeStore {

    public interface Listener {
        default void onConnected(org.json.JSONObject brand) {
        }

        void onCatalogUpdated();

        void onBookingsUpdated();

        void onNotificationsUpdated();

        default void onChatUnread(int count) {
        }
    }

    private static RealtimeStore instance;
    /**
     * Delay between ticks; the first tick comes one delay after start() ran its own refresh.
     */
    private static final long POLL_MS = 8_000L;
    /**
     * An unforced catalog refresh is skipped while the last services load is younger than this and
     * services is non-empty.
     */
    private static final long CATALOG_TTL_MS = 30_000L;
    private static final String DISMISS_PREFS = "notif_dismissed";
    private static final String CATALOG_CACHE = "catalog_cache";

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Each successful refresh clears these and refills them in place. The getters below hand out
     * copies of the lists, but the JSONObject rows inside are the same objects.
     */
    private final List<JSONObject> services = new ArrayList<>();
    private final List<JSONObject> offers = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> appointments = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    /**
     * Starts empty and is replaced only when the connect reply carries a brand object.
     */
    private JSONObject brand = new JSONObject();

    /**
     * Stamped only by successful services loads, by either path; offers and categories do not
     * touch it. Starting at 0 means the first unforced refresh always fetches.
     */
    private long lastCatalogAt;
    private boolean gatewayOk;
    private int chatUnread;
    private boolean polling;

    /**
     * Seeding from the preference cache lets services() and offers() return the last saved rows
     * before any request has returned; categories are not cached.
     */
    private RealtimeStore(Context ctx) {
        this.app = ctx.getApplicationContext();
        services.addAll(readCache("services"));
        offers.addAll(readCache("offers"));
    }

    /** Marks notification ids as dismissed locally. */
    public static void dismissLocal(Context ctx, Iterable<Integer> ids) {
        // Each id is stored as a key "id_<n>" set to true. Null and non-positive ids are skipped.
        // commit writes synchronously, so a refresh started right after already filters these ids.
        if (ctx == null || ids == null) return;
        android.content.SharedPreferences.Editor ed = ctx.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE).edit();
        for (Integer id : ids) {
            if (id != null && id > 0) ed.putBoolean("id_" + id, true);
        }
        ed.commit();
    }

    public static void dismissLocalAll(Context ctx, List<org.json.JSONObject> rows) {
        if (ctx == null || rows == null) return;
        List<Integer> ids = new ArrayList<>();
        for (org.json.JSONObject n : rows) {
            // optInt gives 0 for rows with no numeric id, and those rows are skipped.
            if (n == null) continue;
            int id = n.optInt("id");
            if (id > 0) ids.add(id);
        }
        dismissLocal(ctx, ids);
    }

    private boolean isDismissed(int id) {
        // Ids of zero or less are never treated as dismissed, so rows without an id always stay in
        // the feed.
        if (id <= 0) return false;
        return app.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE).getBoolean("id_" + id, false);
    }

    /**
     * A missing key or unparsable JSON gives an empty list, and entries that are not objects are
     * dropped.
     */
    private List<JSONObject> readCache(String key) {
        List<JSONObject> out = new ArrayList<>();
        try {
            String raw = app.getSharedPreferences(CATALOG_CACHE, Context.MODE_PRIVATE).getString(key, "");
            if (raw.isEmpty()) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private void writeCache(String key, List<JSONObject> rows) {
        // An empty list is never written, so the last non-empty cache survives an empty reply.
        if (rows.isEmpty()) return;
        app.getSharedPreferences(CATALOG_CACHE, Context.MODE_PRIVATE).edit()
                .putString(key, new JSONArray(rows).toString()).apply();
    }

    /** Single app-wide instance. */
    public static synchronized RealtimeStore get(Context ctx) {
        // Only the first caller's context matters; the store keeps its application context.
        if (instance == null) instance = new RealtimeStore(ctx);
        return instance;
    }

    public void addListener(Listener l) {
        // Duplicates are ignored. The copy-on-write list lets a listener remove itself while being
        // notified.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void start() {
        polling = true;
        connectGateway();
        refreshAll(true);
        // Removing the pending tick first keeps repeated start() calls from stacking several
        // ticks.
        main.removeCallbacks(tick);
        main.postDelayed(tick, POLL_MS);
    }

    public void stop() {
        polling = false;
        main.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag also stops a tick that was already running when stop() was called from
            // within the same loop.
            if (!polling) return;
            refreshQuiet();
            // Re-posts itself, so ticks keep coming every POLL_MS until stop() or polling turns
            // false.
            main.postDelayed(this, POLL_MS);
        }
    };

    public List<JSONObject> services() {
        return new ArrayList<>(services);
    }

    public List<JSONObject> offers() {
        return new ArrayList<>(offers);
    }

    public List<JSONObject> categories() {
        return new ArrayList<>(categories);
    }

    public List<JSONObject> appointments() {
        return new ArrayList<>(appointments);
    }

    public List<JSONObject> notifications() {
        return new ArrayList<>(notifications);
    }

    /** Drops the given ids from the local notification feed. */
    public void removeNotificationIds(Iterable<Integer> ids) {
        if (ids == null) return;
        // Iterates backwards so a removal does not shift entries not yet checked. Example: ids {3,
        // 7} against a feed with ids 7, 5, 3 removes index 2 and then index 0, leaving only 5.
        // Listeners are notified whenever at least one valid id was given, even if nothing
        // matched. The next refresh brings rows back unless they were also passed to dismissLocal.
        HashSet<Integer> gone = new HashSet<>();
        for (Integer id : ids) {
            if (id != null && id > 0) gone.add(id);
        }
        if (gone.isEmpty()) return;
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (gone.contains(notifications.get(i).optInt("id"))) {
                notifications.remove(i);
            }
        }
        for (Listener l : listeners) l.onNotificationsUpdated();
    }

    /** Forget customer-scoped caches. */
    public void clearUserData() {
        // Catalog, brand and gateway state are kept; only customer-scoped data is reset and
        // announced.
        appointments.clear();
        notifications.clear();
        chatUnread = 0;
        for (Listener l : listeners) {
            l.onBookingsUpdated();
            l.onNotificationsUpdated();
            l.onChatUnread(0);
        }
    }

    public void clearNotificationsLocal() {
        notifications.clear();
        for (Listener l : listeners) l.onNotificationsUpdated();
    }

    public JSONObject brand() {
        return brand;
    }

    public boolean isGatewayOk() {
        return gatewayOk;
    }

    public int chatUnread() {
        return chatUnread;
    }

    public void connectGateway() {
        // connect is requested only after ping succeeds. Listeners get onConnected whether connect
        // succeeds or fails, with the previous brand on failure. A ping failure only clears
        // gatewayOk and fires no callback.
        Api.get(app).get(Endpoints.app("ping"), new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                gatewayOk = true;
                Api.get(app).get(Endpoints.app("connect"), new Api.Cb() {
                    @Override
                    public void ok(JSONObject res) {
                        JSONObject data = res.optJSONObject("data");
                        if (data != null) {
                            JSONObject b = data.optJSONObject("brand");
                            if (b != null) brand = b;
                        }
                        for (Listener l : listeners) l.onConnected(brand);
                    }

                    @Override
                    public void fail(String message) {
                        for (Listener l : listeners) l.onConnected(brand);
                    }
                });
            }

            @Override
            public void fail(String message) {
                gatewayOk = false;
            }
        });
    }

    public void refreshAll(boolean force) {
        refreshCatalog(force);
        refreshBookings();
        refreshNotifications();
        refreshChatUnread();
    }

    /**
     * Same as refreshAll(false): the catalog respects its TTL while bookings, notifications and
     * chat are fetched every tick.
     */
    private void refreshQuiet() {
        refreshCatalog(false);
        refreshBookings();
        refreshNotifications();
        refreshChatUnread();
    }

    public void refreshCatalog(boolean force) {
        long now = System.currentTimeMillis();
        // Example: with services loaded 12,000 ms ago this returns; at 31,000 ms it fetches. An
        // empty services list always fetches.
        if (!force && now - lastCatalogAt < CATALOG_TTL_MS && !services.isEmpty()) return;

        // The three catalog requests are sent together and finish in any order, so
        // onCatalogUpdated can fire several times per refresh.
        Api.get(app).get("api/services.php", new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                List<JSONObject> next = parseArray(res);
                // An empty or failed primary reply falls back to the gateway endpoint, and the
                // existing list and cache are kept until that fallback answers.
                if (!next.isEmpty()) {
                    services.clear();
                    services.addAll(next);
                    writeCache("services", services);
                    lastCatalogAt = System.currentTimeMillis();
                    notifyCatalog();
                } else loadServicesViaGateway();
            }

            @Override
            public void fail(String message) {
                loadServicesViaGateway();
            }
        });

        Api.get(app).get("api/offers.php", new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                // Offers are cleared before the empty check, so they stay empty until the gateway
                // fallback returns. writeCache ignores the empty list, so the saved offers remain.
                offers.clear();
                offers.addAll(parseArray(res));
                writeCache("offers", offers);
                if (offers.isEmpty()) loadOffersViaGateway();
                else notifyCatalog();
            }

            @Override
            public void fail(String message) {
                loadOffersViaGateway();
            }
        });

        Api.get(app).get(Endpoints.app("categories"), new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                categories.clear();
                categories.addAll(parseArray(res));
                notifyCatalog();
            }

            // A failed categories request keeps the previous list.
            @Override
            public void fail(String message) {
            }
        });
    }

    private void loadServicesViaGateway() {
        Api.get(app).get(Endpoints.app("services"), new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                // Gateway results replace the list even when empty and are not written to the
                // cache. An empty result still stamps the time, but the services.isEmpty() check
                // in refreshCatalog keeps the next call from being skipped.
                services.clear();
                services.addAll(parseArray(res));
                lastCatalogAt = System.currentTimeMillis();
                notifyCatalog();
            }

            @Override
            public void fail(String message) {
            }
        });
    }

    private void loadOffersViaGateway() {
        Api.get(app).get(Endpoints.app("offers"), new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                offers.clear();
                offers.addAll(parseArray(res));
                notifyCatalog();
            }

            @Override
            public void fail(String message) {
            }
        });
    }

    private void notifyCatalog() {
        for (Listener l : listeners) l.onCatalogUpdated();
    }

    public void refreshBookings() {
        if (!SessionStore.isAuthenticated(app)) return;
        // Asks for a 365-day horizon; the phone parameter is added only when a phone number is
        // saved.
        String query = "?action=my_appointments&horizon_days=365&customer_id=" + Uri.encode(SessionStore.id(app))
                + (SessionStore.phone(app).isEmpty() ? "" : "&phone=" + Uri.encode(SessionStore.phone(app)));
        Api.get(app).get("api/appointments.php" + query, new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                if (!SessionStore.isAuthenticated(app)) return;
                List<JSONObject> rows = new ArrayList<>();
                JSONArray data = res.optJSONArray("data");
                // Accepts the rows under either "data" or "appointments". Only objects that have
                // both appt_date and status are kept, so a reply with no valid rows empties the
                // list and still notifies. A failed request keeps the previous list.
                if (data == null) data = res.optJSONArray("appointments");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject a = data.optJSONObject(i);
                        if (a != null && a.has("appt_date") && a.has("status")) rows.add(a);
                    }
                }
                appointments.clear();
                appointments.addAll(rows);
                for (Listener l : listeners) l.onBookingsUpdated();
            }

            @Override
            public void fail(String message) {
            }
        });
    }

    public void refreshNotifications() {
        if (!SessionStore.isAuthenticated(app)) return;
        android.content.SharedPreferences prefs = app.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);
        // Each preference defaults to true, so the feed is cleared without a request only when all
        // three types are turned off.
        boolean anyType = prefs.getBoolean("notif_bookings", true)
                || prefs.getBoolean("notif_offers", true)
                || prefs.getBoolean("notif_chat", true);
        if (!anyType) {
            notifications.clear();
            for (Listener l : listeners) l.onNotificationsUpdated();
            return;
        }
        String path = "api/notifications.php?target=users&customer_id=" + Uri.encode(SessionStore.id(app))
                + "&include_read=1";
        Api.get(app).get(path, new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                if (!SessionStore.isAuthenticated(app)) return;
                notifications.clear();
                for (JSONObject n : parseArray(res)) {
                    if (n == null) continue;
                    // Rows dismissed through dismissLocal are dropped before listeners see the
                    // feed.
                    if (isDismissed(n.optInt("id"))) continue;
                    notifications.add(n);
                }
                // ClientAlerts receives the store's own list, not a copy.
                ClientAlerts.onFeed(app, notifications);
                for (Listener l : listeners) l.onNotificationsUpdated();
            }

            @Override
            public void fail(String message) {
            }
        });
    }

    public void refreshChatUnread() {
        if (!SessionStore.isAuthenticated(app)) return;
        String sid = SessionStore.id(app);
        Api.get(app).get("api/chat.php?session_id=" + Uri.encode(sid) + "&unread_count=1", new Api.Cb() {
            @Override
            public void ok(JSONObject res) {
                if (!SessionStore.isAuthenticated(app)) return;
                // Reads "unread", then "count", then "data"."unread", then 0. Example:
                // {"data":{"unread":3}} gives 3. A failed request keeps the previous count.
                chatUnread = res.optInt("unread", res.optInt("count",
                        res.optJSONObject("data") != null ? res.optJSONObject("data").optInt("unread", 0) : 0));
                for (Listener l : listeners) l.onChatUnread(chatUnread);
            }

            @Override
            public void fail(String message) {
            }
        });
    }

    /**
     * Passes the caller's callback straight through; the result is not stored, and no sign-in
     * check is made.
     */
    public void fetchSlots(String dateIso, int durationMinutes, Api.Cb cb) {
        String path = "api/appointments.php?action=slots&date=" + Uri.encode(dateIso)
                + "&duration=" + durationMinutes;
        Api.get(app).get(path, cb);
    }

    private static List<JSONObject> parseArray(JSONObject res) {
        List<JSONObject> out = new ArrayList<>();
        if (res == null) return out;
        // Uses the first of these keys that holds an array, so {"offers":[...]} is read when there
        // is no "data" key. A null reply or no matching key gives an empty list.
        JSONArray a = res.optJSONArray("data");
        if (a == null) a = res.optJSONArray("services");
        if (a == null) a = res.optJSONArray("offers");
        if (a == null) a = res.optJSONArray("categories");
        if (a == null) a = res.optJSONArray("appointments");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }
}
