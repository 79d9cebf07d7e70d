// Stand-in for the catalog site's related-apps API and its icon files (catalog.example), served
// by StandInServer. The related list is built from the apps a test files under a news id; icons
// are small PNGs drawn in a colour computed from the requested name.
package com.obtebex.zerohour;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInCatalog {
    /** The related apps filed under each news id: {title, page URL, icon URL} each. */
    final Map<String, List<String[]>> related = new ConcurrentHashMap<>();
    /** How long the related list takes to arrive, as on a slow network. */
    volatile long delayMillis;

    MockResponse related(StandInServer.Received item) throws Exception {
        if (!"GET".equals(item.method)) return new MockResponse().setResponseCode(405);
        String id = query(item.path, "news_id");
        if (!id.matches("[0-9]+")) return new MockResponse().setResponseCode(400);
        JSONArray items = new JSONArray();
        for (String[] app : related.getOrDefault(id, List.of()))
            items.put(new JSONObject().put("title", app[0]).put("url", app[1]).put("icon", app[2]));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject().put("items", items).toString())
                .setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS);
    }

    /** GET /icon.php?name=N: a 32×32 PNG whose colour comes from the name. */
    MockResponse icon(StandInServer.Received item) throws Exception {
        String name = query(item.path, "name");
        if (name.isEmpty()) return new MockResponse().setResponseCode(404);
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, name.hashCode() & 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    private static String query(String path, String key) {
        String[] parts = path.split("\\?", 2);
        if (parts.length < 2) return "";
        for (String pair : parts[1].split("&")) if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        return "";
    }
}
