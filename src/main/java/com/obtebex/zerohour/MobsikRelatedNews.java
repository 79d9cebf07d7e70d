/*
 * Fetches and caches a related-apps list for a news id and loads item icons, all through one
 * shared OkHttp client with a 20-second call limit and no redirects. fetch saves the raw answer
 * under "news-<id>" in SharedPreferences, and saved() parses it back, so a list fetched earlier
 * shows without the network. parse and trustedURL keep only https links on the hosts in SITES.
 * Results reach a Receiver on the main thread, and cancelling a Request stops delivery even after
 * the answer has arrived.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Related apps from the catalog site: the saved list, a fresh fetch and the icons. */
final class MobsikRelatedNews {
    static final String CATALOG = "https://catalog.example/api/related.php?news_id=";
    /**
     * A host passes when it equals an entry or ends with "." plus that entry, so subdomains pass
     * but a longer name that merely ends with the same letters does not.
     */
    private static final String[] SITES = {"catalog.example", "shelf.example", "appshelf.example", "apps.example"};
    /**
     * Redirects are not followed; a 3xx answer counts as unsuccessful and yields nothing.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS).followRedirects(false).build();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    interface Receiver<T> { void receive(T value); }

    static final class Item {
        final String title, url, icon;
        Item(String title, String url, String icon) { this.title = title; this.url = url; this.icon = icon; }
    }

    static final class Result {
        final List<Item> items;
        Result(List<Item> items) { this.items = items; }
    }

    /** A fetch in flight (no call for a refused one); after cancel nothing more is delivered. */
    static final class Request {
        private final Call call;
        /**
         * Volatile because cancel runs on the main thread while the network callbacks run on
         * OkHttp's threads; the flag is checked inside each posted runnable.
         */
        private volatile boolean cancelled;
        Request(Call call) { this.call = call; }
        /**
         * Cancels the call as well; a refused icon Request has no call, so only the flag is set.
         */
        void cancel() { cancelled = true; if (call != null) call.cancel(); }
    }

    /** The id itself when it is a plain number, or "". */
    static String validNewsID(String value) {
        // One to ten digits with no leading zero: "42" is kept, and "042", "abc" or null give "".
        return value != null && value.matches("[1-9][0-9]{0,9}") ? value : "";
    }

    /** Only https links to the app's own sites, on the default port and with no user info. */
    static boolean trustedURL(String value) {
        try {
            URI uri = URI.create(value);
            // The host is compared lowercase; a URI without a host yields "", which matches no
            // site.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // A port of -1 means none was written; an explicit 443 is also accepted.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443))
                return false;
            for (String site : SITES) if (host.equals(site) || host.endsWith("." + site)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static Result saved(Context context, String newsId) {
        String text = context.getSharedPreferences("related-news", Context.MODE_PRIVATE).getString("news-" + newsId, "");
        // A missing entry or text that no longer parses gives an empty list rather than an error.
        try { return text.isEmpty() ? new Result(Collections.emptyList()) : parse(text); }
        catch (JSONException e) { return new Result(Collections.emptyList()); }
    }

    /** Fetches the related apps; a good answer is saved and delivered on the main thread, a failed one delivers nothing. */
    static Request fetch(Context context, String newsId, Receiver<Result> receiver) {
        // The id is checked with validNewsID, so an invalid id requests the bare CATALOG address.
        Request request = new Request(HTTP.newCall(new okhttp3.Request.Builder().url(CATALOG + validNewsID(newsId)).build()));
        request.call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network failure is only recorded; the receiver is not called.
                MobsikDiagnostics.record(context, "related_fetch_failed", e.getClass().getSimpleName());
            }
            @Override public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer is turned into an IOException so it is logged like a parse
                    // error.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    String text = body.string();
                    // Parsing before saving means only text that parses is ever cached.
                    Result result = parse(text);
                    context.getSharedPreferences("related-news", Context.MODE_PRIVATE).edit()
                            .putString("news-" + newsId, text).apply();
                    // Delivery is posted to the main thread and skipped if the request was
                    // cancelled before it runs there.
                    UI.post(() -> { if (!request.cancelled) receiver.receive(result); });
                } catch (IOException | JSONException e) {
                    MobsikDiagnostics.record(context, "related_fetch_failed", String.valueOf(e.getMessage()));
                }
            }
        });
        return request;
    }

    /** Loads an icon; delivers the bitmap, or null when it can't be had, on the main thread. */
    static Request icon(String url, Receiver<Bitmap> receiver) {
        if (!trustedURL(url)) {
            // A refused link still gets a Request, and null is posted later, so the receiver never
            // runs inside icon() itself.
            Request refused = new Request(null);
            UI.post(() -> { if (!refused.cancelled) receiver.receive(null); });
            return refused;
        }
        Request request = new Request(HTTP.newCall(new okhttp3.Request.Builder().url(url).build()));
        request.call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                UI.post(() -> { if (!request.cancelled) receiver.receive(null); });
            }
            @Override public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        byte[] bytes = body.bytes();
                        // decodeByteArray returns null for bytes it cannot decode; a non-2xx
                        // answer leaves the bitmap null as well.
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (IOException ignored) {}
                Bitmap result = bitmap;
                UI.post(() -> { if (!request.cancelled) receiver.receive(result); });
            }
        });
        return request;
    }

    /** Keeps the items whose page is trusted; an untrusted icon is left out. */
    static Result parse(String text) throws JSONException {
        // A missing "items" array throws JSONException. Titles are trimmed, items with an empty
        // title or a rejected page link are dropped, and a rejected icon becomes "".
        JSONArray array = new JSONObject(text).getJSONArray("items");
        List<Item> items = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            String title = item.optString("title").trim(), url = item.optString("url"), icon = item.optString("icon");
            if (title.isEmpty() || !trustedURL(url)) continue;
            items.add(new Item(title, url, trustedURL(icon) ? icon : ""));
        }
        // Unmodifiable so receivers cannot change the shared list.
        return new Result(Collections.unmodifiableList(items));
    }
}
