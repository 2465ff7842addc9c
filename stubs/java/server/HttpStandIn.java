// Stand-in for Amazon S3 (path-style object PUT/GET in bucket "trydate"), Google's geocode API and
// ip-api, served over HTTP on 127.0.0.1 from a small table of places it holds.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers S3-style object PUT and GET under /trydate/, a geocode endpoint and an ip-api endpoint
 * on the loopback address. It works from the in-memory objects map and the six-entry PLACES table
 * instead of real storage or lookups, so stored objects last only as long as the process.
 */
final class HttpStandIn {
    static final class Place {
        final String city, state, country, cc, ip, isp, org;
        final double lat, lng;

        Place(String city, String state, String country, String cc, double lat, double lng, String ip, String isp, String org) {
            this.city = city; this.state = state; this.country = country; this.cc = cc;
            this.lat = lat; this.lng = lng; this.ip = ip; this.isp = isp; this.org = org;
        }

        String name() {
            return city + ", " + state + ", " + country;
        }
    }

    // The first place answers for loopback callers.
    static final Place[] PLACES = {
            new Place("San Francisco", "CA", "United States", "US", 37.7749, -122.4194, "203.0.113.10", "Bay Cable", "Bay Cable Co"),
            new Place("Oakland", "CA", "United States", "US", 37.8044, -122.2712, "203.0.113.11", "East Bay Net", "East Bay Net LLC"),
            new Place("San Jose", "CA", "United States", "US", 37.3382, -121.8863, "203.0.113.12", "Valley Fiber", "Valley Fiber Inc"),
            new Place("New York", "NY", "United States", "US", 40.7128, -74.0060, "203.0.113.13", "Hudson Net", "Hudson Networks"),
            new Place("Toronto", "ON", "Canada", "CA", 43.6532, -79.3832, "203.0.113.14", "Lakeshore Cable", "Lakeshore Comms"),
            new Place("London", "ENG", "United Kingdom", "GB", 51.5072, -0.1276, "203.0.113.15", "Thames Broadband", "Thames Telecom"),
    };

    // a thumbnail sheet upload: pThumb/<aws_id>/<section><split><devId>-<time>.jpeg
    static final Pattern THUMB = Pattern.compile("^(pThumb/[^/]+/)(\\d+)[_|]\\d+-\\d+\\.jpeg$");

    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    final HttpServer http;

    HttpStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/trydate/", ex -> serve(ex, "s3"));
        http.createContext("/maps/api/geocode/json", ex -> serve(ex, "geocode"));
        http.createContext("/ipapi/json", ex -> serve(ex, "ipapi"));
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex, String what) throws IOException {
        try {
            if (what.equals("s3")) s3(ex);
            else if (what.equals("geocode")) send(ex, 200, "application/json", geocode(query(ex)).toString().getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json", ipApi(ex.getRemoteAddress().getAddress()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stand-in http " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------- S3 ----------

    private void s3(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/trydate/".length());
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            byte[] body = readAll(ex.getRequestBody());
            // Neither the Authorization header nor any chunk signature is verified, whereas S3
            // rejects a PUT whose signature does not check out.
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked")))
                body = unchunk(body);
            put(key, body);
            ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            send(ex, 200, null, new byte[0]);
        } else if (method.equals("GET")) {
            byte[] b = objects.get(key);
            if (b == null) {
                send(ex, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5(b) + "\"");
            String range = ex.getRequestHeaders().getFirst("Range");
            int code = 200;
            if (range != null && range.startsWith("bytes=") && b.length > 0) {
                String[] r = range.substring(6).split("-", -1);
                // A range with no start, such as bytes=-500, is served here from byte 0 through
                // byte 500, whereas S3, following HTTP, returns the last 500 bytes.
                int from = r[0].isEmpty() ? 0 : Integer.parseInt(r[0].trim());
                int to = r[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(r[1].trim()));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                byte[] part = new byte[Math.max(0, to - from + 1)];
                System.arraycopy(b, from, part, 0, part.length);
                b = part;
                code = 206;
            }
            // The type comes from the key's extension, whereas S3 returns the Content-Type stored
            // with the object at upload.
            String type = key.endsWith(".mp4") ? "video/mp4" : key.endsWith(".jpeg") || key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            send(ex, code, type, b);
        } else {
            // S3 supports HEAD and DELETE on objects; here they, like any method other than PUT
            // and GET, get 405.
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /** Stores an object; a thumbnail sheet is also published under the name the viewers read. */
    void put(String key, byte[] body) {
        objects.put(key, body);
        // S3 stores only the key given. Here a key matching THUMB, such as pThumb/a1/2_5-99.jpeg,
        // is also stored as pThumb/a1/2.jpeg.
        Matcher m = THUMB.matcher(key);
        if (m.matches()) objects.put(m.group(1) + m.group(2) + ".jpeg", body);
    }

    /** Decodes an aws-chunked body: "<hex len>;chunk-signature=...\r\n<data>\r\n" until a 0-length chunk. */
    static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < b.length) {
            int eol = p;
            while (eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n')) eol++;
            String head = new String(b, p, eol - p, StandardCharsets.ISO_8859_1);
            int len = Integer.parseInt(head.split(";")[0].trim(), 16);
            p = eol + 2;
            if (len == 0) break;
            out.write(b, p, len);
            p += len + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- geocode and ip-api ----------

    /** latlng=<lat>,<lng>: the nearest place, as [locality result, state result]; address=<text>: matching places. */
    static JSONObject geocode(Map<String, String> q) throws JSONException {
        // No API key is required or checked, unlike Google's geocode API, which answers
        // REQUEST_DENIED without one.
        JSONArray results = new JSONArray();
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            // Any coordinates, however far from all six places, resolve to the nearest of them, so
            // a parsable latlng always gets exactly two results: the locality and its state.
            Place p = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            JSONArray region = new JSONArray().put(component(p.state, p.state, "administrative_area_level_1"))
                    .put(component(p.country, p.cc, "country"));
            results.put(result(p, new JSONArray().put(component(p.city, p.city, "locality")).put(region.get(0)).put(region.get(1)), p.name()));
            results.put(result(p, region, p.state + ", " + p.country));
        } else if (q.containsKey("address")) {
            String text = q.get("address").trim().toLowerCase(Locale.ROOT);
            for (Place p : PLACES) {
                String name = p.name().toLowerCase(Locale.ROOT);
                if (!text.isEmpty() && (name.contains(text) || text.contains(p.city.toLowerCase(Locale.ROOT))))
                    results.put(result(p, new JSONArray().put(component(p.city, p.city, "locality"))
                            .put(component(p.state, p.state, "administrative_area_level_1")).put(component(p.country, p.cc, "country")), p.name()));
            }
        }
        // A request with neither latlng nor address gets ZERO_RESULTS here, where Google answers
        // INVALID_REQUEST. An unparsable latlng throws and becomes an HTTP 500 from serve.
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static JSONObject result(Place p, JSONArray components, String formatted) throws JSONException {
        return new JSONObject().put("address_components", components).put("formatted_address", formatted)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng)))
                .put("types", components.getJSONObject(0).getJSONArray("types"));
    }

    static Place nearest(double lat, double lng) {
        Place best = PLACES[0];
        for (Place p : PLACES)
            if (TryDateServer.miles(lng, lat, p.lng, p.lat) < TryDateServer.miles(lng, lat, best.lng, best.lat)) best = p;
        return best;
    }

    /** The ip-api answer for the caller's address (loopback and unknown addresses: the first place). */
    static JSONObject ipApi(InetAddress caller) throws JSONException {
        // ip-api answers status fail for loopback and private addresses. Here those, and any
        // address not in PLACES, get the first place with status success, and query holds the
        // place's address rather than the caller's. An address added to the path is ignored.
        Place p = PLACES[0];
        for (Place x : PLACES) if (x.ip.equals(caller.getHostAddress())) p = x;
        return new JSONObject().put("status", "success").put("country", p.country).put("countryCode", p.cc)
                .put("region", p.state).put("regionName", p.state).put("city", p.city).put("lat", p.lat).put("lon", p.lng)
                .put("isp", p.isp).put("org", p.org).put("query", p.ip);
    }

    // ---------- seed pictures ----------

    /** A plain picture of the given size in one colour, its hue taken from the object's name. */
    static BufferedImage picture(int w, int h, String name) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() * 0x9E3779B1 >>> 16) / 65536f, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a user's pictures under pImg/ and their thumbnail sheets under pThumb/ as CardView cuts them. */
    void putPictures(String awsId, JSONArray pOrder) {
        List<BufferedImage> tiles = new java.util.ArrayList<>();
        for (int i = 0; i < pOrder.length(); i++) {
            String name = pOrder.optString(i);
            double ratio = ratio(name);
            BufferedImage img = picture((int) (800 * ratio), 800, "pImg/" + awsId + "/" + name);
            objects.put("pImg/" + awsId + "/" + name, jpeg(img));
            BufferedImage tile = new BufferedImage((int) Math.min(300 * ratio, 600), 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tile.createGraphics();
            g.drawImage(img, 0, 0, tile.getWidth(), 300, null);
            g.dispose();
            tiles.add(tile);
        }
        // 10 tiles a sheet, 5 a 300 px row, 3 px apart
        for (int sec = 0; sec * 10 < tiles.size(); sec++) {
            List<BufferedImage> part = tiles.subList(sec * 10, Math.min(tiles.size(), sec * 10 + 10));
            int width = 1, rowW = 0;
            for (int i = 0; i < part.size(); i++) {
                if (i % 5 == 0) rowW = 0;
                rowW += part.get(i).getWidth() + 3;
                width = Math.max(width, rowW);
            }
            BufferedImage sheet = new BufferedImage(width, 300 * ((part.size() + 4) / 5), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            int x = 0;
            for (int i = 0; i < part.size(); i++) {
                if (i % 5 == 0) x = 0;
                g.drawImage(part.get(i), x, 300 * (i / 5), null);
                x += part.get(i).getWidth() + 3;
            }
            g.dispose();
            objects.put("pThumb/" + awsId + "/" + sec + ".jpeg", jpeg(sheet));
        }
    }

    /** Facebook photos: fb/<full>.jpeg (720x960) and its thumbnail fb/<thumb>.jpeg (150x200) in the same colour. */
    void putFacebookPhotos(JSONArray photos) {
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject p = photos.optJSONObject(i);
            objects.put("fb/" + p.optString("full") + ".jpeg", jpeg(picture(720, 960, "fb/" + p.optString("full") + ".jpeg")));
            objects.put("fb/" + p.optString("thumb") + ".jpeg", jpeg(picture(150, 200, "fb/" + p.optString("full") + ".jpeg")));
        }
    }

    /** The width/height ratio in a picture name "<n><split><ratio>0000<devId>[vv].jpeg" (1 if none). */
    static double ratio(String name) {
        int at = name.indexOf('_') != -1 ? name.indexOf('_') : name.indexOf('|');
        int end = name.contains("vv.jpeg") ? name.indexOf("vv.jpeg") : name.indexOf(".jpeg");
        try {
            return Math.max(0.3, Math.min(3, Double.parseDouble(name.substring(at + 1, end))));
        } catch (Exception e) {
            return 1;
        }
    }

    // ---------- plumbing ----------

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
