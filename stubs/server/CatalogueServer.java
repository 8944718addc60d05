// Stand-in for the web services the app calls, which no machine here reaches: the YouTube Data API v3
// (videos, playlists, playlistItems, search), the search suggestion service (toolbar XML), the lyrics
// service and the app's own data host (config, themes, trending terms, top playlists, country mixes,
// theme images), plus the thumbnails those answers name. It answers from catalogue.json beside this
// file and listens on 127.0.0.1 only. The app reaches it when the system property songfinder.server
// names it (see unnamed.HttpUtils).
// Run from the project root: java -cp target/classes:<android-all jar> server.CatalogueServer 8765  (0 = any port)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CatalogueServer {
    /** The data file, relative to the project's root (the working directory of mvn and the README). */
    public static final String CATALOGUE = "stubs/server/catalogue.json";

    private static HttpServer server;
    private static JSONObject cat;

    /** A refused request: its HTTP status and the reason in the error JSON. */
    private static class Failure extends Exception {
        final int status;
        final String reason;

        Failure(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Catalogue server listening on http://127.0.0.1:" + port);
    }

    /** Loads the catalogue and starts listening on 127.0.0.1; returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        cat = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CatalogueServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers JSON for a JSONObject or JSONArray, XML for a String, a PNG for bytes. */
    private static void handle(HttpExchange ex) throws IOException {
        Object body;
        int status = 200;
        try {
            body = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            Failure f = e instanceof Failure ? (Failure) e : e instanceof IllegalArgumentException
                    ? new Failure(400, "badRequest", e.getMessage()) : new Failure(500, "backendError", String.valueOf(e));
            status = f.status;
            body = "{\"error\":{\"code\":" + status + ",\"message\":" + JSONObject.quote(f.getMessage())
                    + ",\"errors\":[{\"reason\":\"" + f.reason + "\"}]}}";
        }
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png"
                : body instanceof String && status == 200 ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Object route(String path, Map<String, String> q) throws Exception {
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            return image(path);
        } else if (path.startsWith("/youtube/v3/")) {
            if (!cat.getJSONObject("config").getString("api_key").equals(q.get("key"))) {
                throw new Failure(403, "forbidden", "The request is missing a valid API key.");
            }
            switch (path.substring("/youtube/v3/".length())) {
                case "videos": return videos(q);
                case "playlistItems": return playlistItems(q);
                case "playlists": return playlists(q);
                case "search": return search(q);
            }
        } else if (path.equals("/complete/search")) {
            return suggestions(q.containsKey("q") ? q.get("q").toLowerCase().trim() : "");
        } else if (path.equals("/v1/lyrics")) {
            return lyrics(q);
        }
        String country = q.containsKey("country") ? q.get("country").toUpperCase() : "";
        switch (path) {
            case "/raw/upload/config.json": return cat.getJSONObject("config");
            case "/raw/upload/imgs_top..json": return cat.getJSONArray("themes");
            case "/raw/upload/trending.json": return cat.getJSONArray("trending");
            case "/raw/upload/top_playlists.json": return groups(byCountry("top_playlists", country));
            case "/raw/upload/country_mixes.json": return groups(byCountry("country_mixes", country));
        }
        throw new Failure(404, "notFound", "No such resource: " + path);
    }

    // ---- YouTube Data API v3 ----

    /** By ids, or the most popular chart of a region: sorted by that region's views. */
    private static Object videos(Map<String, String> q) throws Exception {
        Map<JSONObject, Long> found = new LinkedHashMap<>();
        String region = q.containsKey("regionCode") ? q.get("regionCode").toUpperCase() : "US";
        if (q.containsKey("id")) {
            for (String id : q.get("id").split(",")) {
                if (find("videos", id) != null) {
                    found.put(find("videos", id), 0L);
                }
            }
        } else if ("mostPopular".equals(q.get("chart"))) {
            for (JSONObject v : list("videos")) {
                if (v.getJSONObject("views").optLong(region) > 0) {
                    found.put(v, v.getJSONObject("views").optLong(region));
                }
            }
        } else {
            throw new IllegalArgumentException("Give id or chart=mostPopular");
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject v : sorted(found)) {
            // The duration counts only minutes and seconds, so 3725 seconds gives PT62M5S, where
            // the YouTube Data API writes PT1H2M5S.
            items.add(new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"))
                    .put("snippet", snippet(v.getString("title"), channelOf(v), thumb(v)).put("tags", v.optJSONArray("tags")))
                    .put("contentDetails", new JSONObject().put("duration", "PT" + v.getInt("duration") / 60 + "M" + v.getInt("duration") % 60 + "S"))
                    .put("statistics", new JSONObject().put("viewCount", String.valueOf(totalViews(v)))));
        }
        return page(items, q);
    }

    private static Object playlistItems(Map<String, String> q) throws Exception {
        JSONObject p = find("playlists", q.get("playlistId"));
        if (p == null) {
            throw new Failure(404, "playlistNotFound", "The playlist identified with the request's playlistId cannot be found.");
        }
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < p.getJSONArray("videos").length(); i++) {
            JSONObject v = find("videos", p.getJSONArray("videos").getString(i));
            items.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", p.getString("id") + "." + i)
                    .put("snippet", snippet(v.getString("title"), channelOf(p), thumb(v))
                            .put("playlistId", p.getString("id")).put("position", i)
                            .put("videoOwnerChannelId", channelOf(v).getString("id"))
                            .put("videoOwnerChannelTitle", channelOf(v).getString("title"))
                            .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))));
        }
        return page(items, q);
    }

    private static Object playlists(Map<String, String> q) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        // Without id this answers an empty page; the YouTube Data API refuses a playlists request
        // that names no filter such as id or channelId.
        for (String id : (q.containsKey("id") ? q.get("id") : "").split(",")) {
            JSONObject p = find("playlists", id);
            if (p != null) {
                items.add(new JSONObject().put("kind", "youtube#playlist").put("id", id)
                        .put("snippet", snippet(p.getString("title"), channelOf(p), thumb(p)))
                        .put("contentDetails", new JSONObject().put("itemCount", p.getJSONArray("videos").length())));
            }
        }
        return page(items, q);
    }

    /**
     * Videos, playlists or channels whose words hold every query word, in a channel when asked; or
     * videos related to one: sharing its channel or tags, the most shared first, itself left out.
     */
    private static Object search(Map<String, String> q) throws Exception {
        String type = q.containsKey("type") ? q.get("type") : "video";
        String[] words = q.containsKey("q") ? q.get("q").toLowerCase().trim().split("\\s+") : new String[0];
        String channelId = q.get("channelId");
        JSONObject related = q.containsKey("relatedToVideoId") ? find("videos", q.get("relatedToVideoId")) : null;
        if (q.containsKey("relatedToVideoId") && related == null) {
            throw new IllegalArgumentException("Unknown relatedToVideoId");
        }
        String section = type.equals("channel") ? "channels" : type.equals("playlist") ? "playlists" : "videos";
        Map<JSONObject, Long> score = new LinkedHashMap<>();
        for (JSONObject o : list(section)) {
            JSONObject c = type.equals("channel") ? o : channelOf(o);
            long shared = 0;
            if (related != null) {
                shared = o.getString("channel").equals(related.getString("channel")) ? 1 : 0;
                for (String tag : strings(o.optJSONArray("tags"))) {
                    shared += strings(related.optJSONArray("tags")).contains(tag) ? 1 : 0;
                }
                if (shared == 0 || o == related) {
                    continue;
                }
            } else if (!matches(words, o.getString("title") + " " + c.getString("title") + " " + strings(o.optJSONArray("tags")))) {
                continue;
            }
            if (channelId == null || channelId.equals(c.getString("id"))) {
                // The YouTube Data API orders search results by relevance unless order says
                // otherwise; here order is ignored and the score decides, with each shared channel
                // or tag outweighing any view total. A video sharing 2 tags with 5000 views scores
                // 2000000005000 and ranks above one sharing 1 with 9000000 views, which scores
                // 1000009000000. In word searches shared stays 0, so videos go by total views, and
                // playlists and channels stay in catalogue order.
                score.put(o, shared * 1000000000000L + (section.equals("videos") ? totalViews(o) : 0));
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject o : sorted(score)) {
            JSONObject id = new JSONObject().put("kind", "youtube#" + type).put(type + "Id", o.getString("id"));
            items.add(new JSONObject().put("kind", "youtube#searchResult").put("id", id)
                    .put("snippet", snippet(o.getString("title"), type.equals("channel") ? o : channelOf(o), thumb(o))));
        }
        return page(items, q);
    }

    private static JSONObject snippet(String title, JSONObject channel, String thumb) throws Exception {
        JSONObject high = new JSONObject().put("url", thumb).put("width", 480).put("height", 360);
        return new JSONObject().put("title", title).put("channelId", channel.getString("id"))
                .put("channelTitle", channel.getString("title")).put("thumbnails", new JSONObject().put("high", high));
    }

    /** Cuts one page (lookups by id are whole); the next-page token is the next offset, encoded. */
    private static Object page(List<JSONObject> all, Map<String, String> q) throws Exception {
        int max = q.containsKey("id") ? 50 : Math.min(50, Integer.parseInt(q.containsKey("maxResults") ? q.get("maxResults") : "5"));
        int from = 0;
        if (q.containsKey("pageToken") && q.get("pageToken").length() > 0) {
            String token = new String(Base64.getUrlDecoder().decode(q.get("pageToken")), StandardCharsets.UTF_8);
            if (!token.startsWith("offset:")) {
                throw new IllegalArgumentException("The request specifies an invalid page token.");
            }
            from = Integer.parseInt(token.substring("offset:".length()));
        }
        JSONObject r = new JSONObject().put("pageInfo", new JSONObject().put("totalResults", all.size()).put("resultsPerPage", max));
        if (from + max < all.size()) {
            String next = "offset:" + (from + max);
            r.put("nextPageToken", Base64.getUrlEncoder().withoutPadding().encodeToString(next.getBytes(StandardCharsets.UTF_8)));
        }
        return r.put("items", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + max))));
    }

    // ---- suggestions, lyrics, data files ----

    /** Trending terms, video and channel titles: those starting with the text, then those containing it. */
    private static Object suggestions(String text) throws Exception {
        List<String> names = new ArrayList<>(strings(cat.getJSONArray("trending")));
        for (JSONObject o : list("videos")) {
            names.add(o.getString("title").toLowerCase());
        }
        for (JSONObject o : list("channels")) {
            names.add(o.getString("title").toLowerCase());
        }
        LinkedHashSet<String> starting = new LinkedHashSet<>();
        LinkedHashSet<String> containing = new LinkedHashSet<>();
        for (String n : names) {
            if (text.length() > 0 && n.startsWith(text)) {
                starting.add(n);
            } else if (text.length() > 0 && n.contains(text)) {
                containing.add(n);
            }
        }
        starting.addAll(containing);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><toplevel>");
        for (String s : new ArrayList<>(starting).subList(0, Math.min(10, starting.size()))) {
            xml.append("<CompleteSuggestion><suggestion data=\"")
                    .append(s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/></CompleteSuggestion>");
        }
        return xml.append("</toplevel>").toString();
    }

    private static Object lyrics(Map<String, String> q) throws Exception {
        if (!cat.getJSONObject("config").getString("api_secret").equals(q.get("apikey"))) {
            throw new Failure(403, "forbidden", "Invalid apikey");
        }
        JSONObject all = cat.getJSONObject("lyrics");
        for (String title : strings(all.names())) {
            if (title.equalsIgnoreCase(q.get("q"))) {
                return new JSONObject().put("lyrics", all.getString(title));
            }
        }
        throw new Failure(404, "notFound", "No lyrics for this title");
    }

    private static JSONArray byCountry(String section, String country) throws Exception {
        JSONObject s = cat.getJSONObject(section);
        return s.has(country) ? s.getJSONArray(country) : s.getJSONArray("default");
    }

    /**
     * A data file's groups: a playlist id becomes a playlist (a "lazy" one without count and image,
     * which the app then fetches); an object a named group of such entries, with its first image.
     */
    private static JSONArray groups(JSONArray entries) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e == null) {
                JSONObject p = find("playlists", entries.getString(i));
                boolean lazy = p.optBoolean("lazy");
                out.put(new JSONObject().put("name", p.getString("title")).put("playlist_id", p.getString("id"))
                        .put("image", lazy ? "" : thumb(p)).put("count", lazy ? 0 : p.getJSONArray("videos").length()));
            } else {
                JSONArray items = groups(e.getJSONArray("items"));
                String image = "";
                for (int j = 0; j < items.length() && image.length() == 0; j++) {
                    image = items.getJSONObject(j).getString("image");
                }
                out.put(new JSONObject().put("name", e.getString("name")).put("playlist_id", "")
                        .put("image", image).put("count", 0).put("items", items));
            }
        }
        return out;
    }

    // ---- images ----

    /** A video's, playlist's (its first video's) or channel's thumbnail URL. */
    private static String thumb(JSONObject o) throws Exception {
        if (o.has("videos")) {
            return thumb(find("videos", o.getJSONArray("videos").getString(0)));
        }
        return o.has("channel") ? "https://i.ytimg.com/vi/" + o.getString("id") + "/hqdefault.jpg"
                : "https://yt3.ggpht.com/" + o.getString("id") + ".jpg";
    }

    /** A solid PNG in the colour of the theme, channel, or video's channel that the path names. */
    private static Object image(String path) throws Exception {
        String color = null;
        for (String part : path.split("/")) {
            String name = part.replaceAll("\\.(png|jpg)$", "");
            JSONObject theme = find("themes", name);
            JSONObject c = find("videos", name) != null ? channelOf(find("videos", name)) : find("channels", name);
            color = theme != null ? theme.getString("color") : c != null ? c.getString("color") : color;
        }
        if (color == null) {
            throw new Failure(404, "notFound", "No such image: " + path);
        }
        // Every image path, .jpg included, gets a 64×64 single-colour PNG sent as image/png,
        // though snippet announces 480×360 and the YouTube thumbnail hosts serve JPEG at these
        // paths.
        int rgb = Integer.parseInt(color.substring(1), 16);
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        for (int y = 0; y < size; y++) {
            z.write(0);
            for (int x = 0; x < size; x++) {
                z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(int32(data.length));
        out.write(name);
        out.write(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---- helpers ----

    private static JSONObject find(String section, String id) throws Exception {
        for (JSONObject o : list(section)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject channelOf(JSONObject videoOrPlaylist) throws Exception {
        return find("channels", videoOrPlaylist.getString("channel"));
    }

    private static List<JSONObject> list(String section) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < cat.getJSONArray(section).length(); i++) {
            out.add(cat.getJSONArray(section).getJSONObject(i));
        }
        return out;
    }

    private static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    /** The keys, highest value first; equal values keep their order. */
    private static List<JSONObject> sorted(final Map<JSONObject, Long> values) {
        List<JSONObject> keys = new ArrayList<>(values.keySet());
        Collections.sort(keys, (a, b) -> Long.compare(values.get(b), values.get(a)));
        return keys;
    }

    private static boolean matches(String[] words, String text) {
        for (String w : words) {
            if (!text.toLowerCase().contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static long totalViews(JSONObject v) throws Exception {
        long sum = 0;
        for (String country : strings(v.getJSONObject("views").names())) {
            sum += v.getJSONObject("views").getLong(country);
        }
        return sum;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
