// Stand-in for the news-portal server, written from the app's calls: it serves answers computed from its data file.
package com.dalvedex.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;

/**
 * Binds 127.0.0.1 and serves the static feeds under /assets/mobile_app_v4/_json, the REST API under /mobile,
 * placeholder images and media under /assets, and /abonnement-checkout.html. Every answer is computed from the
 * data loaded from stubs/server/portal-data.json ("{BASE}" there stands for url()). Callers that change data()
 * while the server runs should synchronize on it.
 */
public class PortalServer {
    private static final int PAGE = 4;
    private static final Pattern FEED = Pattern.compile("/assets/mobile_app_v4/_json/(.+)-(\\d+)\\.json");
    private static final String[] TEXT = {"title", "description", "image", "image1", "media", "releaseYear",
            "categorie", "genre", "pays", "keywords", "author_name", "author_image", "link"};
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "portal-server");
        t.setDaemon(true);
        return t;
    });
    private final JSONObject data;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Thrown by a route to answer with a bare status code. */
    private static class Status extends RuntimeException {
        final int code;
        Status(int code) { super("HTTP " + code, null, false, false); this.code = code; }
    }

    public PortalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/portal-data.json")), StandardCharsets.UTF_8);
        try {
            data = new JSONObject(text.replace("{BASE}", url()));
        } catch (JSONException e) {
            throw new IOException("bad stubs/server/portal-data.json", e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public void start() { http.start(); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public JSONObject data() { return data; }
    public void close() { http.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            Object r;
            synchronized (data) {
                r = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("X-Authorization"), raw);
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4" : "image/png";
            } else if (r instanceof String) {
                out = ((String) r).getBytes(StandardCharsets.UTF_8);
                type = (path.endsWith(".html") ? "text/html" : "text/plain") + "; charset=utf-8";
            } else {
                out = r.toString().replace("{BASE}", url()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status s) {
            code = s.code;
            out = s.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(String method, String path, Map<String, String> q, String auth, byte[] raw) throws Exception {
        Matcher m = FEED.matcher(path);
        boolean get = method.equals("GET");
        if (get && m.matches()) return feed(m.group(1), Integer.parseInt(m.group(2)));
        if (get && path.matches("/assets/(images|user/thumbnails/300)/[^/]+|/thumbs_user/pixer_80/[^/]+")) return png(path.substring(path.lastIndexOf('/') + 1));
        if (get && path.matches("/assets/media/[^/]+\\.mp[34]")) return media(path.endsWith(".mp3"));
        JSONObject body = new JSONObject();
        if (!get) {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            try { if (!s.isEmpty()) body = new JSONObject(s); } catch (JSONException e) { throw new Status(400); }
        }
        long id = -1;
        if ((m = Pattern.compile("(.*)/(\\d+)").matcher(path)).matches()) {
            id = Long.parseLong(m.group(2));
            path = m.group(1) + "/#";
        }
        final long itemId = id;
        switch (method + " " + path) {
            case "GET /abonnement-checkout.html":
                return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Abonnement</title></head>"
                        + "<body><h1>Abonnement Dalvedex</h1><p>Choisissez votre formule d'abonnement.</p></body></html>";
            case "GET /mobile/articles/recherche":
            case "GET /mobile/articles/archives": {
                if (auth != null && path.endsWith("archives")) user(auth);
                String text = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
                String t = path.endsWith("archives") ? "archive" : q.containsKey("type_item") ? q.get("type_item") : "1";
                String coll = t.equals("2") ? "videos" : t.equals("3") ? "musics" : "articles";
                return items(select(coll, a -> (!coll.equals("articles") || a.optInt("old") == (t.equals("archive") ? 1 : 0))
                        && (a.optString("title") + " " + a.optString("description")).toLowerCase(Locale.ROOT).contains(text), "releaseYear"));
            }
            case "GET /mobile/articles/payant/#":
            case "GET /mobile/articles/archives/payant/#": {
                JSONObject u = user(auth), a = first("articles", x -> x.optLong("id") == itemId);
                if (a == null) throw new Status(404);
                JSONObject o = item(a, false);
                if (subscription(u) != null) o.put("description", a.optString("full", o.getString("description"))).put("sell", 0);
                return new JSONArray().put(o);
            }
            case "GET /mobile/evenements/#": {
                JSONObject ev = first("events", x -> x.optLong("id") == itemId);
                if (ev == null) throw new Status(404);
                JSONArray out = new JSONArray(), sections = ev.optJSONArray("sections");
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    JSONObject sec = sections.getJSONObject(i);
                    out.put(item(sec, false).put("type", -2));
                    JSONArray ids = sec.optJSONArray("articles");
                    for (int j = 0; ids != null && j < ids.length(); j++) {
                        long aid = ids.getLong(j);
                        JSONObject a = first("articles", x -> x.optLong("id") == aid);
                        if (a != null) out.put(item(a, true));
                    }
                }
                return out;
            }
            case "GET /mobile/commentaire/#":
                return new JSONArray(select("comments", c -> c.optLong("id_item") == itemId && c.optInt("etat_valide") == 1, null));
            case "POST /mobile/commentaire/#": {
                JSONObject u = user(auth);
                if (anyItem(itemId) == null) throw new Status(404);
                String text = body.optString("libelle_commentaire").trim();
                if (text.isEmpty()) return failure(error(new JSONObject(), "libelle_commentaire", "Le commentaire ne peut pas être vide."));
                String now = now(), by = String.valueOf(u.optLong("id_user"));
                data.getJSONArray("comments").put(new JSONObject().put("id_commentaire", nextId("comments", "id_commentaire"))
                        .put("id_item", itemId).put("type_commentaire", 1).put("etat_valide", 1).put("libelle_commentaire", text)
                        .put("date_creation", now).put("date_modification", now).put("cree_par", by).put("modifie_par", by)
                        .put("pseudo_user", u.optString("pseudo_user")).put("image_user", u.optString("image_user")));
                return new JSONObject().put("success", true);
            }
            case "POST /mobile/auth/register": {
                JSONObject e = check(body, null);
                if (e.length() > 0) return failure(e);
                return auth(newUser(body.optString("nom_user").trim(), body.optString("prenom_user").trim(),
                        body.optString("pseudo_user").trim(), body.optString("email_user").trim(), body.optString("password_user")), false);
            }
            case "POST /mobile/auth/login": {
                JSONObject u = byEmail(body.optString("email_user").trim());
                String pw = u == null ? "" : u.optString("password_user");
                if (pw.isEmpty() || !pw.equals(body.optString("password_user")))
                    return failure(error(new JSONObject(), "email_user", "Email / Mot de passe invalide."));
                return auth(u, true);
            }
            case "POST /mobile/auth/login/social": {
                String email = body.optString("email_user").trim(), name = body.optString("name").trim();
                if (email.isEmpty()) return failure(error(new JSONObject(), "email_user", "L'adresse email est obligatoire."));
                JSONObject u = byEmail(email);
                if (u == null) {
                    u = newUser(name, "", name.isEmpty() ? email.replaceFirst("@.*", "") : name, email, "");
                    u.put("network", body.optString("network")).put("social_id", body.optString("id_user"));
                }
                return auth(u, true);
            }
            case "POST /mobile/auth/password/forgot":
                if (byEmail(body.optString("email_user").trim()) == null)
                    return failure(error(new JSONObject(), "email_user", "Aucun compte ne correspond à cette adresse email."));
                return new JSONObject().put("success", true);
            case "POST /mobile/account": {
                JSONObject u = user(auth), e = check(body, u);
                if (e.length() > 0) return failure(e);
                for (String k : new String[]{"nom_user", "prenom_user", "pseudo_user"}) u.put(k, body.optString(k).trim());
                if (!body.optString("password_user").isEmpty()) u.put("password_user", body.optString("password_user"));
                u.put("date_modification", now());
                return new JSONObject().put("success", true).put("user", pub(u));
            }
            case "GET /mobile/count_view": {
                JSONObject it = anyItem(q.containsKey("id_item") && q.get("id_item").matches("\\d+") ? Long.parseLong(q.get("id_item")) : -1);
                if (it == null) throw new Status(404);
                it.put("vues", it.optInt("vues") + 1);
                return "vues=" + it.optInt("vues");
            }
            default:
                throw new Status(404);
        }
    }

    /** A static feed: filter, order, then page of PAGE items; ads are inserted where their "feeds" entry says. */
    private JSONArray feed(String name, int page) throws JSONException {
        String key = name.substring(name.lastIndexOf('/') + 1).replaceFirst("^articles-", "").replaceFirst("\\d+$", "");
        Matcher m = Pattern.compile("articles/articles-(pays|theme)(\\d+)").matcher(name);
        List<JSONObject> rows;
        boolean whole = name.equals("articles/articles-theme") || name.equals("articles/articles");
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            String field = m.group(1).equals("pays") ? "country" : "theme";
            rows = select("articles", a -> a.optInt("old") == 0 && (field.equals("country") && id == 0 || a.optInt(field, -1) == id), "releaseYear");
        } else switch (name) {
            case "articles/articles-une-ci": case "articles/articles-une-afrique": case "articles/articles-communique":
            case "notifications/articles-notification": case "articles/articles-plus-lus-ci": case "articles/articles-plus-lus-afrique":
                rows = select("articles", a -> { JSONArray f = a.optJSONArray("feeds");
                    return f != null && f.toString().contains("\"" + key + "\""); }, key.startsWith("plus-lus") ? "vues" : "releaseYear");
                break;
            case "articles/articles-archive": rows = select("articles", a -> a.optInt("old") == 1, "releaseYear"); break;
            case "articles/articles-theme": rows = select("themes", a -> true, null); break;
            case "articles/articles": rows = select("countries", a -> a.optInt("id") > 0, null); break;
            case "evenements/evenements": rows = select("events", a -> true, "releaseYear"); break;
            case "evenements/evenements-online": rows = select("events", a -> a.optInt("online") == 1, "releaseYear"); break;
            case "videos/video_all": rows = select("videos", a -> true, "releaseYear"); break;
            case "videos/video_plus_vue": rows = select("videos", a -> true, "vues"); break;
            case "musics/music_all": rows = select("musics", a -> true, "releaseYear"); break;
            case "musics/music_download": rows = select("musics", a -> true, "downloads"); break;
            default: throw new Status(404);
        }
        int size = whole ? Math.max(1, rows.size()) : PAGE, from = (page - 1) * size;
        if (page < 1 || from >= rows.size()) return new JSONArray();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows.subList(from, Math.min(rows.size(), from + size))) out.add(item(r, false));
        for (JSONObject ad : select("ads", a -> !whole && a.optJSONObject("feeds") != null && a.optJSONObject("feeds").has(key), null))
            out.add(Math.min(ad.getJSONObject("feeds").getInt(key), out.size()), item(ad, false));
        return new JSONArray(out);
    }

    /** The §1.1 item for a data row: every key, with its JSON type; comments counted from the comment rows. */
    private JSONObject item(JSONObject s, boolean eventDate) throws JSONException {
        long id = s.getLong("id");
        JSONObject o = new JSONObject().put("id", id);
        for (String k : TEXT) o.put(k, s.optString(k, k.equals("image1") ? s.optString("image") : ""));
        o.put("rating", s.optInt("rating")).put("type", s.optInt("type", 1)).put("vues", s.optInt("vues"))
                .put("comments", String.valueOf(select("comments", c -> c.optLong("id_item") == id && c.optInt("etat_valide") == 1, null).size()))
                .put("imageall", s.has("imageall") ? s.getJSONArray("imageall") : new JSONArray())
                .put("sell", s.optInt("sell")).put("old", s.optInt("old"));
        if (eventDate && s.has("date_evenement")) o.put("date_evenement", s.getString("date_evenement"));
        return o;
    }

    private JSONArray items(List<JSONObject> rows) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) out.put(item(r, false));
        return out;
    }

    /** Rows of a data array that pass f, ordered descending by the given key (releaseYear as text, others as numbers). */
    private List<JSONObject> select(String coll, Predicate<JSONObject> f, String order) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(coll);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null && f.test(a.optJSONObject(i))) out.add(a.optJSONObject(i));
        if (order != null) out.sort((x, y) -> order.equals("releaseYear") ? y.optString(order).compareTo(x.optString(order))
                : Integer.compare(y.optInt(order), x.optInt(order)));
        return out;
    }

    private JSONObject first(String coll, Predicate<JSONObject> f) {
        List<JSONObject> l = select(coll, f, null);
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject anyItem(long id) {
        for (String coll : new String[]{"articles", "videos", "musics", "events"}) {
            JSONObject o = first(coll, x -> x.optLong("id") == id);
            if (o != null) return o;
        }
        return null;
    }

    private long nextId(String coll, String key) {
        long max = 0;
        for (JSONObject o : select(coll, x -> true, null)) max = Math.max(max, o.optLong(key));
        return max + 1;
    }

    private JSONObject byEmail(String email) {
        return email.isEmpty() ? null : first("users", u -> u.optString("email_user").equalsIgnoreCase(email));
    }

    /** The user owning the token of an "X-Authorization: Bearer <token>" header, else 401. */
    private JSONObject user(String auth) {
        Long uid = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer\\s+", "").trim());
        JSONObject u = uid == null ? null : first("users", x -> x.optLong("id_user") == uid);
        if (u == null) throw new Status(401);
        return u;
    }

    private JSONObject subscription(JSONObject u) {
        return first("abonnements", s -> s.optLong("user_id") == u.optLong("id_user"));
    }

    private JSONObject newUser(String nom, String prenom, String pseudo, String email, String password) throws JSONException {
        long uid = nextId("users", "id_user");
        String now = now();
        JSONObject u = new JSONObject().put("id_user", uid).put("uuid", UUID.randomUUID().toString()).put("nom_user", nom)
                .put("prenom_user", prenom).put("pseudo_user", pseudo).put("email_user", email).put("password_user", password)
                .put("image_user", "user-" + uid + ".png").put("etat_valide", 1).put("date_creation", now).put("date_modification", now);
        data.getJSONArray("users").put(u);
        return u;
    }

    /** Validation of register (self == null) and account update (self = the user): field -> [message]. */
    private JSONObject check(JSONObject b, JSONObject self) throws JSONException {
        JSONObject e = new JSONObject();
        String[][] required = {{"nom_user", "Le nom est obligatoire."}, {"prenom_user", "Le prénom est obligatoire."},
                {"pseudo_user", "Le pseudo est obligatoire."}};
        for (String[] r : required) if (b.optString(r[0]).trim().isEmpty()) error(e, r[0], r[1]);
        String email = b.optString("email_user").trim(), pseudo = b.optString("pseudo_user").trim(), pw = b.optString("password_user");
        if (self == null) {
            if (email.isEmpty()) error(e, "email_user", "L'adresse email est obligatoire.");
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error(e, "email_user", "L'adresse email n'est pas valide.");
            else if (byEmail(email) != null) error(e, "email_user", "Cette adresse email est déjà utilisée.");
        }
        if (!pseudo.isEmpty() && first("users", u -> u != self && u.optString("pseudo_user").equalsIgnoreCase(pseudo)) != null)
            error(e, "pseudo_user", "Ce pseudo est déjà utilisé.");
        if (self == null || !pw.isEmpty()) {
            if (pw.length() < 6) error(e, "password_user", "Le mot de passe doit contenir au moins 6 caractères.");
            else if (b.has("password_user_confirmation") && !pw.equals(b.optString("password_user_confirmation")))
                error(e, "password_user", "La confirmation du mot de passe ne correspond pas.");
        }
        return e;
    }

    private static JSONObject error(JSONObject errors, String field, String message) throws JSONException {
        if (!errors.has(field)) errors.put(field, new JSONArray().put(message));
        return errors;
    }

    private static JSONObject failure(JSONObject errors) throws JSONException {
        return new JSONObject().put("success", false).put("errors", errors);
    }

    /** A new token for the user, and the login/register answer. */
    private JSONObject auth(JSONObject u, boolean withSubscription) throws JSONException {
        String token = new BigInteger(160, random).toString(36);
        tokens.put(token, u.getLong("id_user"));
        JSONObject p = pub(u);
        if (withSubscription) p.put("abonnement_actif", subscription(u) == null ? JSONObject.NULL : subscription(u));
        return new JSONObject().put("success", true).put("user", p).put("token", token).put("token_type", "bearer").put("expires_in", 3600);
    }

    private static JSONObject pub(JSONObject u) throws JSONException {
        JSONObject p = new JSONObject(u.toString());
        p.remove("password_user");
        return p;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A 64x48 PNG of one colour derived from the file name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, name.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** About a second of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), or an MP4 ftyp box plus a small mdat. */
    private static byte[] media(boolean mp3) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        if (mp3) for (int i = 0; i < 40; i++) { d.writeInt(0xFFFB90C4); d.write(new byte[413]); }
        else { d.writeInt(24); d.writeBytes("ftypisom"); d.writeInt(512); d.writeBytes("isommp41"); d.writeInt(16); d.writeBytes("mdat"); d.writeLong(0); }
        return out.toByteArray();
    }
}
