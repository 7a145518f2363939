/*
 * Wraps one OkHttp client holding a cookie session in SharedPreferences and runs the app's JSON
 * calls against an API root that a saved or bootstrap-supplied override can replace. Every request
 * path turns a relative path into a full address through url(), adds the same Accept,
 * X-Requested-With and key headers, and either blocks for parsed JSON or enqueues the call. Async
 * results pass through send(), which turns each response into one ok or fail call on the main
 * thread. The base-URL override is static and volatile so baseUrl() and the cookie jar can read it
 * without an instance.
 */
package tech.bellevo.nailsera.client.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/** Small API client with a cookie-backed session. */
public final class Api {

    /**
     * Callback for async calls; both methods run on the main thread, and a caller that leaves fail
     * unoverridden ignores failures.
     */
    public interface Cb { void ok(JSONObject res); default void fail(String message) { } }

    /** API key sent as X-Api-Key header on every request. */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Preference key under which a normalized base-URL override is persisted.
     */
    private static final String PREF_OVERRIDE_BASE = "override_base_url";
    private static final String DEFAULT_BASE_URL = "https://salon-app.example/";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Lazily created by get(); the synchronized method keeps two threads from building two
     * clients.
     */
    private static Api instance;
    /**
     * An empty value means no override, so baseUrl() falls back to the default.
     */
    private static volatile String overrideBase = "";

    private final Context app;
    private final SharedPreferences prefs;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The saved override is restored before the first request, so requests built right after get()
     * already use it.
     */
    private Api(Context ctx) {
        app = ctx.getApplicationContext();
        prefs = app.getSharedPreferences("api", Context.MODE_PRIVATE);
        String saved = prefs.getString(PREF_OVERRIDE_BASE, "");
        if (saved != null && !saved.isEmpty()) overrideBase = saved;
        http = new OkHttpClient.Builder()
                .cookieJar(new PrefsCookieJar())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized Api get(Context ctx) {
        if (instance == null) instance = new Api(ctx);
        return instance;
    }

    /** Current API root — override beats the built-in default. */
    public static String baseUrl() {
        String o = overrideBase;
        if (o != null && !o.isEmpty()) return o;
        return DEFAULT_BASE_URL;
    }

    public static void applyApiBaseUrl(Context ctx, String url) {
        String n = normalizeBaseUrl(url);
        if (ctx != null) {
            Api api = get(ctx);
            if (n.isEmpty()) {
                api.prefs.edit().remove(PREF_OVERRIDE_BASE).apply();
                overrideBase = "";
            } else {
                api.prefs.edit().putString(PREF_OVERRIDE_BASE, n).apply();
                overrideBase = n;
            }
        } else if (!n.isEmpty()) {
            overrideBase = n;
        }
    }

    /** Fetch bootstrap config and apply its api_base_url. */
    public static void refreshBootstrap(Context ctx) {
        // The result arrives on the main thread and only when send() judges the response
        // successful.
        if (ctx == null) return;
        String bootstrap = "https://salon-app.example/api/app-releases.php?action=bootstrap";
        get(ctx).getAbsolute(bootstrap, new Cb() {
            @Override public void ok(JSONObject res) {
                // A response without api_base_url yields "", which clears any override.
                applyApiBaseUrl(ctx, res.optString("api_base_url", ""));
            }
            @Override public void fail(String message) { /* keep cached or default */ }
        });
    }

    public static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "";
        if (!u.endsWith("/")) u += "/";
        return u;
    }

    public static String url(String path) {
        if (path == null || path.isEmpty()) return "";
        // Anything starting with "http" is taken as already absolute.
        if (path.startsWith("http")) return path;
        // The leading slash is dropped because baseUrl() always ends in one, so "/a/b" and "a/b"
        // give the same address.
        return baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** GET a full URL. */
    public void getAbsolute(String absoluteUrl, Cb cb) {
        send(new Request.Builder().url(absoluteUrl).get(), cb);
    }

    public void get(String path, Cb cb) {
        send(new Request.Builder().url(url(path)).get(), cb);
    }

    /**
     * Blocking GET (no Android Handler callbacks).
     * @return parsed JSON or null on failure.
     */
    public JSONObject getSync(String path) {
        Request.Builder rb = new Request.Builder()
                .url(url(path))
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest");
        if (!API_KEY.isEmpty()) rb.header("X-Api-Key", API_KEY);
        try {
            Response r = http.newCall(rb.build()).execute();
            try {
                if (r.body() == null) return null;
                return new JSONObject(r.body().string());
            } finally {
                // Closing the response releases the connection even when parsing throws.
                r.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public void post(String path, JSONObject body, Cb cb) {
        send(new Request.Builder().url(url(path))
                .post(RequestBody.create(body.toString(), JSON)), cb);
    }

    /**
     * POST JSON and deliver any JSON response to cb.ok(), even on HTTP errors
     * or when the payload reports failure.
     */
    public void postAlways(String path, JSONObject body, Cb cb) {
        send(new Request.Builder().url(url(path))
                .post(RequestBody.create(body.toString(), JSON)), cb, true);
    }

    /**
     * Entries with a null key or value are skipped rather than sent.
     */
    public void postForm(String path, Map<String, String> fields, Cb cb) {
        FormBody.Builder fb = new FormBody.Builder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null)
                    fb.add(e.getKey(), e.getValue());
            }
        }
        send(new Request.Builder().url(url(path)).post(fb.build()), cb);
    }

    /** Blocking form POST (no Android Handler callbacks). */
    public JSONObject postFormSync(String path, Map<String, String> fields) {
        FormBody.Builder fb = new FormBody.Builder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null)
                    fb.add(e.getKey(), e.getValue());
            }
        }
        Request.Builder rb = new Request.Builder().url(url(path)).post(fb.build())
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest");
        if (!API_KEY.isEmpty()) rb.header("X-Api-Key", API_KEY);
        try {
            Response r = http.newCall(rb.build()).execute();
            try {
                if (r.body() == null) return null;
                return new JSONObject(r.body().string());
            } finally {
                r.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Multipart with one file read from a content Uri.
     */
    public void multipart(String path, Map<String, String> fields, String fileField, Uri file, Cb cb) {
        // The file part is streamed: the content Uri is only opened when OkHttp writes the body.
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    mb.addFormDataPart(e.getKey(), e.getValue());
                }
            }
        }
        if (file != null && fileField != null) {
            String type = app.getContentResolver().getType(file);
            // An unknown content type falls back to JPEG, and the extension to "jpg", so the part
            // is named "upload.jpg".
            if (type == null) type = "image/jpeg";
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext == null || ext.isEmpty()) ext = "jpg";
            final MediaType mt = MediaType.parse(type);
            final Uri fileUri = file;
            mb.addFormDataPart(fileField, "upload." + ext, new RequestBody() {
                @Override public MediaType contentType() { return mt; }
                @Override public void writeTo(BufferedSink sink) throws IOException {
                    InputStream in = app.getContentResolver().openInputStream(fileUri);
                    // This IOException reaches onFailure, so the caller sees the network-error
                    // message.
                    if (in == null) throw new IOException("Cannot read file");
                    // try-with-resources closes the stream after it is copied into the request.
                    try (in) {
                        sink.writeAll(Okio.source(in));
                    }
                }
            });
        }
        send(new Request.Builder().url(url(path)).post(mb.build()), cb);
    }

    /** Multipart with a file on device storage. */
    public void multipartFile(String path, Map<String, String> fields, String fileField,
                              File file, String mime, String filename, Cb cb) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    mb.addFormDataPart(e.getKey(), e.getValue());
                }
            }
        }
        // A missing file is left out silently and the remaining fields are still posted.
        if (file != null && fileField != null && file.exists()) {
            String type = (mime != null && !mime.isEmpty()) ? mime : "application/octet-stream";
            String name = (filename != null && !filename.isEmpty()) ? filename : file.getName();
            mb.addFormDataPart(fileField, name,
                    RequestBody.create(file, MediaType.parse(type)));
        }
        send(new Request.Builder().url(url(path)).post(mb.build()), cb);
    }

    public void clearSession() {
        prefs.edit().remove("cookies").apply();
        SessionStore.clear(app);
    }

    public boolean hasCookies() {
        // Counts stored cookie strings, expired or not.
        return !prefs.getStringSet("cookies", new HashSet<>()).isEmpty();
    }

    private void send(Request.Builder rb, Cb cb) {
        send(rb, cb, false);
    }

    /**
     * With deliverErrors, any JSON object goes to ok regardless of status or flags.
     */
    private void send(Request.Builder rb, Cb cb, boolean deliverErrors) {
        rb.header("Accept", "application/json")
          .header("X-Requested-With", "XMLHttpRequest");
        if (!API_KEY.isEmpty()) rb.header("X-Api-Key", API_KEY);
        http.newCall(rb.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // An IOException's detail is not passed on; callers get one fixed message.
                main.post(() -> cb.fail("Network error — check your connection"));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String body;
                // A connection lost while the body is read fails the call like one lost before.
                try { body = response.body() != null ? response.body().string() : ""; }
                catch (IOException e) { onFailure(call, e); return; }
                JSONObject json = null;
                // An empty body, a JSON array or HTML fails parsing and leaves json null.
                try { json = new JSONObject(body); } catch (Exception ignored) { }
                // Copied into an effectively final variable so the lambda can capture it.
                JSONObject res = json;
                main.post(() -> {
                    if (res == null) {
                        cb.fail("Unexpected server response (" + code + ")");
                    } else if (deliverErrors) {
                        cb.ok(res);
                    } else if (res.optBoolean("success", res.optBoolean("ok", code < 400))) {
                        cb.ok(res);
                    } else {
                        cb.fail(res.optString("message", res.optString("error", "Request failed")));
                    }
                });
            }
        });
    }

    /** Persists cookies in SharedPreferences across app restarts. */
    public final class PrefsCookieJar implements CookieJar {
        private PrefsCookieJar() { }

        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // A copy is edited because the set returned by SharedPreferences must not be modified.
            Set<String> stored = new HashSet<>(prefs.getStringSet("cookies", new HashSet<>()));
            for (Cookie c : cookies) {
                // Matching on the name followed by "=" replaces an older cookie with the same
                // name, whatever its domain or path.
                stored.removeIf(s -> s.startsWith(c.name() + "="));
                String s = c.toString();
                // A host-only cookie's string carries no domain attribute, so the response host is
                // appended to keep it on reparse.
                if (c.hostOnly()) s += "; domain=" + c.domain();
                stored.add(s);
            }
            prefs.edit().putStringSet("cookies", stored).apply();
        }
        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> out = new ArrayList<>();
            HttpUrl base = HttpUrl.parse(baseUrl());
            for (String s : prefs.getStringSet("cookies", new HashSet<>())) {
                // Parsing against the request URL returns null for a stored domain that does not
                // match that host, dropping the entry.
                Cookie c = Cookie.parse(url, s);
                if (c != null && c.hostOnly()) {
                    // Entries stored without a domain came from the API host.
                    c = base != null ? Cookie.parse(base, s) : null;
                }
                // Non-persistent cookies carry OkHttp's maximum expiry, so they pass this check
                // and survive restarts.
                if (c != null && c.matches(url)
                        && c.expiresAt() > System.currentTimeMillis()) out.add(c);
            }
            return out;
        }
    }
}
