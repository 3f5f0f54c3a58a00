// Stands in for the app's own server, which cannot be had: the old API (https://www.api-host.example),
// the new API (https://api-host.example), uploads (https://www.sample-host.example), the image hosts the
// code prefixes to picture paths, and the ACRA report receiver (http://reports.example).
// Every host is answered on both ports; a POST form body's parameters count as the query's.
// Run from the repo root with Java 17's single-file launcher (stubs/with-server.sh does it):
//   java -cp target/server-lib/gson-2.11.0.jar stubs/server/StubServer.java
// Options (system properties): stub.http (80), stub.https (443), stub.keystore (target/stub-keystore.jks),
// stub.storepass (changeit), stub.catalog (stubs/server/catalog.json).
// State lives in memory only; every answer is computed from what earlier calls stored.
// Error codes: 10 app_token missing, 11 wrong email or password, 12 app_token unknown or logged out,
// 20 no such user, 21 email already registered, 22 missing or bad parameter, 30 no such object,
// 31 unknown object type, 40 no such method.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String API = "/api/1.2.1/";
    static final Object LOCK = new Object();

    static class User { int id; String email, password, name, country, town, avatar; long created, lastLogin; }
    static class Obj { int id, uid; String type, vid, genus, species, name, info, avatar = ""; long created; Integer lastOp; }
    static class Op { int id, uid, pid; String type, description; long created; }
    static class Material { int id, uid, pid, w, h; boolean isObject; String name, src, thumb; long created; }
    static class Post { int id, uid, pid; String message; long created; }
    static class Pm { int id, from, to, chain; String message; long created; boolean read; }
    static class Rate { int id, rater, rated, mark; String comment; long created; }
    static class News { int id, uid, pid, actionId; String object, type, description; long created; }
    static class Chain { } // only names the id sequence of message chains

    static final Map<Class<?>, Integer> seqs = new HashMap<>();
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<Integer, Obj> objects = new LinkedHashMap<>();
    static final Map<Integer, Op> ops = new HashMap<>();
    static final Map<Integer, Material> materials = new LinkedHashMap<>();
    static final List<Post> wall = new ArrayList<>();
    static final List<Pm> pms = new ArrayList<>();
    static final Map<String, Integer> chains = new HashMap<>();
    static final Set<String> follows = new LinkedHashSet<>();      // "follower>followed"
    static final List<Rate> rates = new ArrayList<>();
    static final Set<String> userLikes = new HashSet<>();          // "liker>user"
    static final Set<String> objectLikes = new HashSet<>();        // "liker>object"
    static final List<News> news = new ArrayList<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static JsonArray catalog;

    static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    // ---------------------------------------------------------------- HTTP

    public static void main(String[] args) throws Exception {
        catalog = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stub.catalog", "stubs/server/catalog.json"))))
                .getAsJsonObject().getAsJsonArray("types");
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-keystore.jks")), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.http", 80)), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.https", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", ex -> serve(ex, false));
        https.createContext("/", ex -> serve(ex, true));
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        log("listening: http " + http.getAddress() + ", https " + https.getAddress());
    }

    static synchronized void log(String s) {
        System.out.println(LocalTime.now() + " " + s);
    }

    static void serve(HttpExchange ex, boolean secure) {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            int status = 200;
            byte[] out;
            String type;
            if (path.startsWith(API)) {
                JsonObject envelope;
                synchronized (LOCK) {
                    try {
                        Map<String, String> q = query(uri.getRawQuery());
                        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                            q.putAll(query(new String(body, ISO_8859_1)));
                        }
                        JsonElement r = api(path.substring(API.length()), q, body, contentType, secure && "api-host.example".equals(host));
                        envelope = obj("success", true, "response", r);
                    } catch (ApiError e) {
                        envelope = obj("success", false, "error_code", e.code, "error", e.getMessage());
                    } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException
                            | com.google.gson.JsonParseException e) { // a bad number, %-escape or JSON list in a parameter
                        envelope = obj("success", false, "error_code", 22, "error", "bad parameter: " + e.getMessage());
                    }
                }
                // The new API's wall is a bare list of wall-item envelopes, as CallaVelAPICached reads it.
                boolean bare = secure && "api-host.example".equals(host) && path.endsWith("/user/getWall") && envelope.get("success").getAsBoolean();
                out = (bare ? envelope.get("response") : envelope).toString().getBytes(UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.equals("/acra/reportreciever.php")) {
                log("ACRA report (" + body.length + " bytes): " + new String(body, UTF_8));
                out = "OK".getBytes(UTF_8);
                type = "text/plain; charset=utf-8";
            } else if ((out = files.get(path)) != null) {
                type = imageType(out);
            } else {
                status = 404;
                out = "not found".getBytes(UTF_8);
                type = "text/plain; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            log(ex.getRequestMethod() + " " + (secure ? "https://" : "http://") + host + uri + " (" + body.length + " bytes) -> "
                    + status + (type.startsWith("application/json") ? " " + abbreviate(new String(out, UTF_8)) : " " + out.length + " bytes"));
        } catch (IOException | RuntimeException e) {
            log("error serving " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static String abbreviate(String s) {
        return s.length() > 400 ? s.substring(0, 400) + "..." : s;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                q.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    /** Parts of a multipart/form-data body by their form name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, ISO_8859_1);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            Matcher nm = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            parts.put(nm.find() ? nm.group(1) : "", Arrays.copyOfRange(body, headersEnd + blank.length, Math.max(end, headersEnd + blank.length)));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    static ApiError err(int code, String message) { return new ApiError(code, message); }

    /** Next id of a kind of record; each kind counts from 1. */
    static int next(Class<?> kind) { return seqs.merge(kind, 1, Integer::sum); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String p(Map<String, String> q, String key) { return q.getOrDefault(key, ""); }

    static int num(Map<String, String> q, String key, int def) {
        String v = p(q, key);
        return v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    static String req(Map<String, String> q, String key) {
        String v = p(q, key);
        if (v.isEmpty()) throw err(22, key + " is required");
        return v;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static <T> JsonArray array(List<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(f.apply(t));
        return a;
    }

    /** offset/limit window of an already ordered list. */
    static <T> List<T> page(List<T> items, Map<String, String> q, int defaultLimit) {
        int offset = Math.max(0, num(q, "offset", 0)), limit = Math.max(0, num(q, "limit", defaultLimit));
        if (offset >= items.size()) return new ArrayList<>();
        return items.subList(offset, Math.min(items.size(), offset + limit));
    }

    static User auth(Map<String, String> q) {
        String token = p(q, "app_token");
        if (token.isEmpty()) throw err(10, "app_token is required");
        Integer uid = tokens.get(token);
        if (uid == null) throw err(12, "app_token is not valid, log in again");
        return users.get(uid);
    }

    /** The user named by an id parameter; an empty one means the caller. */
    static User user(String id, User me) {
        if (id.isEmpty()) return me;
        User u = users.get(Integer.parseInt(id.trim()));
        if (u == null) throw err(20, "no such user: " + id);
        return u;
    }

    static Obj object(String id) {
        if (id.isEmpty()) throw err(22, "object_id is required");
        Obj o = objects.get(Integer.parseInt(id.trim()));
        if (o == null) throw err(30, "no such object: " + id);
        return o;
    }

    static JsonObject catalogType(String type) {
        for (JsonElement t : catalog) if (t.getAsJsonObject().get("type").getAsString().equals(type)) return t.getAsJsonObject();
        throw err(31, "unknown object type: " + type);
    }

    static List<Integer> followList(int uid, boolean followers) {
        List<Integer> r = new ArrayList<>();
        for (String f : follows) {
            String[] pair = f.split(">");
            int follower = Integer.parseInt(pair[0]), followee = Integer.parseInt(pair[1]);
            if (followers ? followee == uid : follower == uid) r.add(followers ? follower : followee);
        }
        return r;
    }

    static List<Obj> objectsOf(int uid, String vid) {
        List<Obj> r = new ArrayList<>();
        for (Obj o : objects.values()) if (o.uid == uid && (vid.isEmpty() || o.vid.equals(vid))) r.add(o);
        return r;
    }

    static List<Material> materialsOf(int uid, boolean withObjects) {
        List<Material> r = new ArrayList<>();
        for (Material m : materials.values()) if (m.uid == uid && (withObjects || !m.isObject)) r.add(m);
        r.sort(Comparator.comparingInt((Material m) -> m.id).reversed());
        return r;
    }

    static List<Rate> ratesOf(int uid) {
        List<Rate> r = new ArrayList<>();
        for (Rate x : rates) if (x.rated == uid) r.add(x);
        return r;
    }

    static float average(int uid) {
        List<Rate> r = ratesOf(uid);
        if (r.isEmpty()) return 0f;
        float sum = 0;
        for (Rate x : r) sum += x.mark;
        return Math.round(sum / r.size() * 10f) / 10f;
    }

    static void addNews(int uid, int pid, String object, String type, int actionId, String description) {
        News n = new News();
        n.id = next(News.class); n.uid = uid; n.pid = pid; n.object = object; n.type = type; n.actionId = actionId;
        n.description = description; n.created = now();
        news.add(n);
    }

    // ---------------------------------------------------------------- pictures

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A plain picture (silhouette on a colour taken from the id) for a user who has no avatar of their own. */
    static String defaultAvatar(int uid) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((uid * 0.618034f) % 1f, 0.45f, 0.8f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 12, 40, 40);
        g.fillOval(14, 58, 68, 64);
        g.dispose();
        String path = "/uploads/users/" + uid + ".png";
        files.put(path, encode(img, "png"));
        return path;
    }

    /** Stores a picture as a material: the bytes as they came, and a thumbnail at most 200 px wide or high. */
    static Material storeMaterial(int uid, int pid, boolean isObject, String name, byte[] data) {
        Material m = new Material();
        m.id = next(Material.class); m.uid = uid; m.pid = pid; m.isObject = isObject; m.name = name; m.created = now();
        String ext = imageType(data).equals("image/png") ? ".png" : ".jpg";
        m.src = "/uploads/materials/" + m.id + ext;
        m.thumb = "/uploads/materials/" + m.id + "_thumb" + ext;
        byte[] thumb = data;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                m.w = img.getWidth();
                m.h = img.getHeight();
                double scale = Math.min(1.0, 200.0 / Math.max(m.w, m.h));
                int tw = Math.max(1, (int) Math.round(m.w * scale)), th = Math.max(1, (int) Math.round(m.h * scale));
                BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = t.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, tw, th);
                g.drawImage(img, 0, 0, tw, th, null);
                g.dispose();
                thumb = encode(t, "jpg");
                m.thumb = "/uploads/materials/" + m.id + "_thumb.jpg";
            }
        } catch (IOException | RuntimeException e) {
            log("not a picture ImageIO can read, thumbnail is the original: " + e);
        }
        files.put(m.src, data);
        files.put(m.thumb, thumb);
        materials.put(m.id, m);
        return m;
    }

    // ---------------------------------------------------------------- JSON shapes

    static JsonObject profile(User u, User viewer) {
        JsonObject o = obj("id", u.id, "name", u.name, "town", u.town, "country", u.country,
                "status_text", "", "info", "", "other", "", "birthday", "", "category", "", "avatar", u.avatar,
                "is_manager", "0", "is_seller", "0", "is_master_bio", "0", "is_master_terra", "0",
                "voices", String.valueOf(ratesOf(u.id).size()), "rating", String.valueOf(average(u.id)),
                "online", tokens.containsValue(u.id) ? "1" : "0", "last_login", String.valueOf(u.lastLogin),
                "following", followList(u.id, false).size(), "followers", followList(u.id, true).size(),
                "creatures", objectsOf(u.id, "creature").size(), "equipments", objectsOf(u.id, "equipment").size());
        if (viewer != null && viewer.id == u.id) o.addProperty("email", u.email);
        return o;
    }

    static JsonObject operation(Op op) {
        return obj("id", String.valueOf(op.id), "uid", String.valueOf(op.uid), "pid", String.valueOf(op.pid),
                "type", op.type, "description", op.description, "created", String.valueOf(op.created));
    }

    /** newApi adds the last operation under the key newapi.ApiObject reads (lastOperation) too. */
    static JsonObject object(Obj o, User viewer, boolean newApi) {
        JsonElement last = o.lastOp == null ? JsonNull.INSTANCE : operation(ops.get(o.lastOp));
        int likes = 0;
        for (String l : objectLikes) if (l.endsWith(">" + o.id)) likes++;
        boolean liked = viewer != null && objectLikes.contains(viewer.id + ">" + o.id);
        JsonObject r = obj("id", String.valueOf(o.id), "uid", String.valueOf(o.uid), "avatar", o.avatar, "is_alive", "1", "is_active", "1",
                "vid", o.vid, "type", o.type, "name", o.name, "genus", o.genus, "species", o.species, "info", o.info,
                "rating", String.valueOf(likes), "created", String.valueOf(o.created),
                "search_index", (o.genus + " " + o.species + " " + o.name).toLowerCase(Locale.ROOT),
                "need_bio", "0", "need_terra", "0", "need_bio_date", "", "need_terra_date", "",
                "on_sale", "0", "on_sale_date", "", "price", "", "on_breading", "0", "on_breading_date", "",
                "is_liked", String.valueOf(liked), "last_operation", last);
        if (newApi) r.add("lastOperation", last);
        return r;
    }

    static JsonObject material(Material m) {
        return obj("id", m.id, "pid", m.pid, "uid", m.uid, "type", "image", "src", m.src, "thumb", m.thumb, "name", m.name,
                "w", m.w, "h", m.h, "is_object", m.isObject, "created", m.created, "rating", 0);
    }

    static JsonObject post(Post p) {
        return obj("id", String.valueOf(p.id), "message", p.message, "type", "comment", "created", String.valueOf(p.created),
                "user", profile(users.get(p.uid), null));
    }

    static JsonObject message(Pm m) {
        return obj("id", String.valueOf(m.id), "uid", String.valueOf(m.from), "chain_id", String.valueOf(m.chain),
                "created", String.valueOf(m.created), "message", m.message);
    }

    // ---------------------------------------------------------------- API

    static JsonElement api(String method, Map<String, String> q, byte[] body, String contentType, boolean newApi) {
        switch (method) {
            case "user/registration": return register(q);
            case "user/login": return login(q);
            default: break;
        }
        User me = auth(q);
        switch (method) {
            case "user/get": return profile(user(p(q, "id"), me), me);
            case "user/logout":
                tokens.remove(p(q, "app_token"));
                me.lastLogin = now();
                return json(true);
            case "user/getWall": {
                User owner = user(p(q, "pid"), me);
                List<Post> posts = new ArrayList<>();
                for (Post x : wall) if (x.pid == owner.id) posts.add(0, x);
                if (newApi) return array(page(posts, q, 50), x -> {
                    JsonObject item = post(x); // newapi.ApiWallItem: the author is a profile envelope under "userProfile"
                    item.add("userProfile", obj("success", true, "response", item.remove("user")));
                    return obj("success", true, "response", item);
                });
                return array(page(posts, q, 50), StubServer::post);
            }
            case "user/addMessage": {
                User owner = user(p(q, "uid"), me);
                Post x = new Post();
                x.id = next(Post.class); x.uid = me.id; x.pid = owner.id; x.message = p(q, "comment"); x.created = now();
                wall.add(x);
                addNews(me.id, owner.id, "user", "comment", x.id, x.message);
                return post(x);
            }
            case "user/toggleRate": return toggleRate(q, me);
            case "user/toggleLike": {
                User u = user(p(q, "uid"), me);
                String key = me.id + ">" + u.id;
                if (!p(q, "check").isEmpty()) return obj("is_liked", userLikes.contains(key));
                boolean added = userLikes.add(key);
                if (!added) userLikes.remove(key);
                int likes = 0;
                for (String l : userLikes) if (l.endsWith(">" + u.id)) likes++;
                return obj("type", added ? "add" : "remove", "likes", likes);
            }
            case "follow/getFollowers":
            case "follow/getFollowing": {
                User u = user(p(q, "uid"), me);
                List<Integer> ids = followList(u.id, method.endsWith("Followers"));
                if (p(q, "counter").equals("1")) return json(ids.size());
                return array(ids, id -> profile(users.get(id), me));
            }
            case "follow/isFollowing":
                return json(follows.contains(me.id + ">" + user(req(q, "following_uid"), me).id));
            case "follow/add": {
                User u = user(req(q, "uid"), me);
                if (u.id == me.id) return json(false);
                if (follows.add(me.id + ">" + u.id)) addNews(me.id, u.id, "user", "follow", u.id, "");
                return json(true);
            }
            case "follow/remove":
                return json(follows.remove(me.id + ">" + user(req(q, "uid"), me).id));
            case "pm/send": {
                User to = user(req(q, "uid"), me);
                Pm m = new Pm();
                m.id = next(Pm.class); m.from = me.id; m.to = to.id; m.message = req(q, "message"); m.created = now();
                m.chain = chains.computeIfAbsent(Math.min(me.id, to.id) + "_" + Math.max(me.id, to.id), k -> next(Chain.class));
                pms.add(m);
                return message(m);
            }
            case "pm/getChainList": return chainList(me);
            case "pm/getMessages": {
                User partner = user(req(q, "uid"), me);
                List<Pm> list = new ArrayList<>();
                for (Pm m : pms) {
                    if ((m.from == me.id && m.to == partner.id) || (m.from == partner.id && m.to == me.id)) list.add(0, m);
                }
                List<Pm> window = page(list, q, 50);
                for (Pm m : window) if (m.to == me.id) m.read = true;
                return obj("user", profile(partner, me), "list", array(window, StubServer::message));
            }
            case "user/getNews": return newsFeed(user(p(q, "uid"), me), q, me);
            case "object/get": {
                if (!p(q, "object_id").isEmpty()) {
                    JsonObject o = object(object(p(q, "object_id")), me, newApi);
                    if (newApi) return o;
                    JsonArray one = new JsonArray();
                    one.add(o);
                    return one;
                }
                User owner = user(p(q, "uid"), me);
                List<Obj> list = new ArrayList<>();
                for (Obj o : objectsOf(owner.id, p(q, "object_vid"))) {
                    if (p(q, "object_type").isEmpty() || o.type.equals(p(q, "object_type"))) list.add(o);
                }
                if (p(q, "counter").equals("1")) return json(list.size());
                return array(list, o -> object(o, me, false));
            }
            case "object/feed":
            case "object/molting":
            case "object/watering": {
                Obj o = object(p(q, "object_id"));
                Op op = new Op();
                op.id = next(Op.class); op.uid = me.id; op.pid = o.id; op.type = method.substring("object/".length());
                op.description = p(q, "description"); op.created = now();
                ops.put(op.id, op);
                o.lastOp = op.id;
                addNews(me.id, o.id, "object", "operation", op.id, op.description);
                return operation(op);
            }
            case "object/toggleLike": {
                Obj o = object(p(q, "object_id"));
                String key = me.id + ">" + o.id;
                boolean added = objectLikes.add(key);
                if (!added) objectLikes.remove(key);
                return obj("type", added ? "add" : "remove", "is_liked", added);
            }
            case "object/getUserTypes": {
                User owner = user(p(q, "uid"), me);
                JsonArray types = new JsonArray();
                for (JsonElement t : catalog) {
                    String type = t.getAsJsonObject().get("type").getAsString();
                    for (Obj o : objectsOf(owner.id, "")) {
                        if (o.type.equals(type)) {
                            types.add(type);
                            break;
                        }
                    }
                }
                return types;
            }
            case "object/add": return addObject(q, body, contentType, me, newApi);
            case "object/getObjectTypes": {
                JsonArray types = new JsonArray();
                for (JsonElement t : catalog) types.add(obj("type", t.getAsJsonObject().get("type"), "icon", t.getAsJsonObject().get("icon")));
                return types;
            }
            case "object/getGenus": {
                if (!p(q, "type").isEmpty()) catalogType(p(q, "type"));
                JsonArray genera = new JsonArray();
                for (JsonElement t : catalog) {
                    JsonObject type = t.getAsJsonObject();
                    if (p(q, "type").isEmpty() || type.get("type").getAsString().equals(p(q, "type"))) {
                        for (String g : type.getAsJsonObject("genus").keySet()) if (!genera.contains(new JsonPrimitive(g))) genera.add(g);
                    }
                }
                return genera;
            }
            case "object/getSpecies": {
                if (!p(q, "type").isEmpty()) catalogType(p(q, "type"));
                JsonArray species = new JsonArray();
                for (JsonElement t : catalog) {
                    JsonObject type = t.getAsJsonObject();
                    if (!p(q, "type").isEmpty() && !type.get("type").getAsString().equals(p(q, "type"))) continue;
                    for (Map.Entry<String, JsonElement> g : type.getAsJsonObject("genus").entrySet()) {
                        if (!p(q, "genus").isEmpty() && !g.getKey().equals(p(q, "genus"))) continue;
                        for (JsonElement s : g.getValue().getAsJsonArray()) species.add(obj("name", s, "image", ""));
                    }
                }
                return species;
            }
            case "material/get": {
                List<Material> list = materialsOf(user(p(q, "uid"), me).id, p(q, "show_all").equals("1"));
                if (p(q, "counter").equals("1")) return json(list.size());
                return array(list, StubServer::material);
            }
            case "material/add": {
                if (body.length == 0) throw err(22, "the picture is empty");
                Material m = storeMaterial(me.id, 0, false, p(q, "file_name"), body);
                addNews(me.id, me.id, "user", "info", m.id, m.src);
                return material(m);
            }
            case "material/remove": return removeMaterials(q, me);
            default: throw err(40, "no such method: " + method);
        }
    }

    static JsonElement register(Map<String, String> q) {
        String email = req(q, "email").trim(), password = req(q, "password");
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) throw err(21, "email is already registered: " + email);
        User u = new User();
        u.id = next(User.class); u.email = email; u.password = password;
        u.name = p(q, "name").isEmpty() ? email.replaceAll("@.*", "") : p(q, "name");
        u.country = p(q, "country"); u.town = p(q, "city"); u.created = now(); u.lastLogin = 0;
        u.avatar = defaultAvatar(u.id);
        users.put(u.id, u);
        return profile(u, u);
    }

    static JsonElement login(Map<String, String> q) {
        String email = p(q, "email").trim();
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.password.equals(p(q, "password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.id);
                u.lastLogin = now();
                JsonObject o = profile(u, u);
                o.addProperty("app_token", token);
                return o;
            }
        }
        throw err(11, "wrong email or password");
    }

    /** check: whether the caller rated uid; otherwise a toggle: the caller's mark is removed if there is one, else stored. */
    static JsonElement toggleRate(Map<String, String> q, User me) {
        User u = user(p(q, "uid"), me);
        Rate mine = null;
        for (Rate r : rates) if (r.rater == me.id && r.rated == u.id) mine = r;
        if (!p(q, "check").isEmpty()) return obj("is_rated", mine != null);
        String type;
        if (mine != null) {
            rates.remove(mine);
            type = "remove";
        } else {
            Rate r = new Rate();
            r.id = next(Rate.class); r.rater = me.id; r.rated = u.id; r.comment = p(q, "comment"); r.created = now();
            r.mark = Math.max(1, Math.min(5, Math.round(Float.parseFloat(req(q, "mark").trim()))));
            rates.add(r);
            addNews(me.id, u.id, "user", "rate", r.id, r.mark + ";=;" + r.comment);
            type = "add";
        }
        return obj("type", type, "rating", average(u.id), "voices", ratesOf(u.id).size());
    }

    static JsonElement chainList(User me) {
        Map<Integer, Pm> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Pm m : pms) {
            if (m.from != me.id && m.to != me.id) continue;
            int partner = m.from == me.id ? m.to : m.from;
            last.put(partner, m);
            if (m.to == me.id && !m.read) unread.merge(partner, 1, Integer::sum);
        }
        List<Map.Entry<Integer, Pm>> list = new ArrayList<>(last.entrySet());
        list.sort((a, b) -> b.getValue().id - a.getValue().id);
        return array(list, e -> {
            Pm m = e.getValue();
            User partner = users.get(e.getKey());
            return obj("chain_id", String.valueOf(m.chain), "to", String.valueOf(m.to), "last_message", m.message,
                    "owner", String.valueOf(m.from), "created", String.valueOf(m.created),
                    "unread", String.valueOf(unread.getOrDefault(e.getKey(), 0)),
                    "from", obj("id", String.valueOf(partner.id), "name", partner.name, "avatar", partner.avatar));
        });
    }

    static JsonElement addObject(Map<String, String> q, byte[] body, String contentType, User me, boolean newApi) {
        JsonObject type = catalogType(p(q, "type"));
        Obj o = new Obj();
        o.id = next(Obj.class); o.uid = me.id; o.type = p(q, "type"); o.vid = type.get("vid").getAsString();
        o.genus = p(q, "genus"); o.species = p(q, "species"); o.name = p(q, "name"); o.info = p(q, "info"); o.created = now();
        objects.put(o.id, o);
        addNews(me.id, me.id, "user", "add_object", o.id, o.name);
        Map<String, byte[]> parts = multipart(body, contentType);
        byte[] avatar = parts.containsKey("avatar") ? parts.get("avatar") : parts.size() == 1 ? parts.values().iterator().next() : null;
        if (avatar != null && avatar.length > 0) {
            Material m = storeMaterial(me.id, o.id, true, "avatar", avatar);
            o.avatar = m.src;
            addNews(me.id, o.id, "object", "avatar", m.id, m.src);
        }
        return object(o, me, newApi);
    }

    static JsonElement removeMaterials(Map<String, String> q, User me) {
        JsonElement ids = JsonParser.parseString(req(q, "material_id"));
        JsonArray list = ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        if (!ids.isJsonArray()) list.add(ids);
        JsonArray removed = new JsonArray();
        for (JsonElement id : list) {
            Material m = materials.get(id.getAsInt());
            if (m == null || m.uid != me.id) continue;
            materials.remove(m.id);
            files.remove(m.src);
            files.remove(m.thumb);
            for (Obj o : objects.values()) if (o.avatar.equals(m.src)) o.avatar = "";
            removed.add(m.id);
        }
        return obj("removed", removed);
    }

    /** News of uid and of the people uid follows, and what others did to uid; newest first, with every record they point to. */
    static JsonElement newsFeed(User u, Map<String, String> q, User me) {
        List<Integer> followed = followList(u.id, false);
        List<News> feed = new ArrayList<>();
        for (int i = news.size() - 1; i >= 0; i--) {
            News n = news.get(i);
            boolean inFeed = n.uid == u.id || followed.contains(n.uid) || (n.object.equals("user") && n.pid == u.id);
            if (inFeed && resolve(n, null, me)) feed.add(n);
        }
        Map<String, Map<Integer, JsonObject>> side = new LinkedHashMap<>();
        for (String k : List.of("users", "objects", "operations", "infos", "overviews", "info_comments")) side.put(k, new LinkedHashMap<>());
        List<News> window = page(feed, q, 50);
        for (News n : window) resolve(n, side, me);
        JsonObject r = obj("list", array(window, n -> obj("id", String.valueOf(n.id), "uid", String.valueOf(n.uid),
                "pid", String.valueOf(n.pid), "action_object", n.object, "action_type", n.type,
                "action_id", String.valueOf(n.actionId), "description", n.description, "created", String.valueOf(n.created),
                "is_active", "1", "is_system", "0")));
        for (Map.Entry<String, Map<Integer, JsonObject>> e : side.entrySet()) r.add(e.getKey(), array(new ArrayList<>(e.getValue().values()), x -> x));
        return r;
    }

    /** Whether every record the item points to still exists; with side given, puts them into the side lists. */
    static boolean resolve(News n, Map<String, Map<Integer, JsonObject>> side, User me) {
        List<User> us = new ArrayList<>();
        List<Obj> os = new ArrayList<>();
        Op op = null;
        Material m = null;
        us.add(users.get(n.uid));
        switch (n.object + "/" + n.type) {
            case "user/add_object": os.add(objects.get(n.actionId)); break;
            case "object/operation":
                op = ops.get(n.actionId);
                os.add(objects.get(n.pid));
                if (op == null) return false;
                break;
            case "object/avatar":
                os.add(objects.get(n.pid));
                m = materials.get(n.actionId);
                if (m == null) return false;
                break;
            case "user/info":
                m = materials.get(n.actionId);
                if (m == null) return false;
                break;
            default: us.add(users.get(n.pid)); break; // user/comment, user/rate, user/follow
        }
        if (us.contains(null) || os.contains(null)) return false;
        if (side != null) {
            for (User x : us) side.get("users").putIfAbsent(x.id, profile(x, me));
            for (Obj x : os) side.get("objects").putIfAbsent(x.id, object(x, me, false));
            if (op != null) side.get("operations").putIfAbsent(op.id, operation(op));
            if (m != null) side.get("infos").putIfAbsent(m.id, material(m));
        }
        return true;
    }
}
