// Stand-in for a Freebox (the device the app drives over the Freebox HTTP API v3). A plain HTTP server on
// the JDK's com.sun.net.httpserver, on a free loopback port. The app reaches it through the JVM proxy
// setting (http.proxyHost=127.0.0.1, http.proxyPort=port(); see useAsHttpProxy()): requests arrive in
// absolute form (http://mafreebox.freebox.fr/api/v3/...), the path is read and the host ignored. Distant
// mode reaches it directly, at the ipv4 127.0.0.1 and remote_access_port = port() that it reports.
//
// Every answer comes from its state, held in memory; its disk is a real temporary folder (made at start()
// with a few folders, two PNG images, a small video and a text file, plus the data of the first downloads),
// on which file operations do the real work. Sessions: every protected call needs a live X-Fbx-App-Auth
// session token, otherwise HTTP 403 auth_required with the current challenge; the session password is the
// lowercase hex HMAC-SHA1(app_token, challenge). An app's authorization is "pending" once, then granted
// (or denied when denyAuthorizations is set), as a box's owner pressing its button. Paths to and from the
// box are Base64 (URL-safe, padded) of absolute clear paths such as "/Disque dur/Téléchargements".
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the box's API from one object: handle() parses each request, then route() runs under the
 * object's lock, checks the /api/vN prefix and the session, and passes the remaining path segments
 * to one handler per area (login, connection, downloads, fs, storage, dl, share_link, airmedia).
 * Handlers read and change the in-memory apps, sessions, tasks, feeds and configuration, and
 * answer a JSON envelope with success and result; a Disk.Failure becomes success false with its
 * code under HTTP 200, malformed input becomes invalid_request, and any other throwable becomes
 * HTTP 500. Most public methods take the same lock on the same state, so a test can seed
 * downloads, move time with advance() or expire sessions between the app's calls, then check
 * airMediaPlays and servedFiles. start() has to run before any state is read, since it makes the
 * disk, the port and the first state.
 */
public class FreeboxStandIn {

    /** One play request received by an AirMedia receiver. */
    public static final class AirMediaPlay {
        public final String receiver, mediaType, media;

        AirMediaPlay(String receiver, String mediaType, String media) {
            this.receiver = receiver;
            this.mediaType = mediaType;
            this.media = media;
        }
    }

    /** When true, the box's owner refuses new authorizations: their track status becomes "denied". */
    public volatile boolean denyAuthorizations;
    /** The play requests the AirMedia receivers got, in order. */
    public final List<AirMediaPlay> airMediaPlays = new CopyOnWriteArrayList<>();
    /** The files served through dl/, in order: clear path, then the query if any ("/Disque dur/a.png?inline=1"). */
    public final List<String> servedFiles = new CopyOnWriteArrayList<>();
    /** This box's unique id, as /api_version reports it. */
    public final String uid = UUID.randomUUID().toString().replace("-", "");

    /**
     * Transfer speeds here come from these fixed line rates, split evenly among the active tasks
     * and capped by the throttling mode's limits, rather than from real traffic as on a box.
     */
    private static final long LINE_RX = 1024 * 1024, LINE_TX = 128 * 1024; // per-task speeds, bytes/s
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;
    private Disk disk;
    private int port;

    // login
    private static final class App {
        String appId, token, status = "pending";
        int trackId;
        boolean seenPending;
    }

    private final List<App> apps = new ArrayList<>();
    private final Map<String, App> sessions = new HashMap<>();
    private final Deque<String> challenges = new ArrayDeque<>();
    private final String passwordSalt = token(32);
    private int nextTrackId = 1;

    // connection, download config
    private JsonObject connectionConfig, downloadConfig;
    private long baseBytesDown = 18_452_199_001L, baseBytesUp = 2_310_554_120L;

    // downloads
    private static final class TaskFile {
        final String name; // path inside the torrent's folder, or the download's name
        final long size;
        String priority = "normal";

        TaskFile(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    private static final class Task {
        int id, queuePos, stopRatio;
        String type, name, dir, status = "downloading", error = "none", ioPriority = "normal";
        long size, rx, tx, createdTs;
        boolean multiFile;
        final List<TaskFile> files = new ArrayList<>();
        final List<String> trackers = new ArrayList<>();
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextTaskId = 1;

    // feeds
    private static final class FeedItem {
        int id;
        Rss.Item rss; // its fields as last read
        long fetchTs;
        boolean read, downloaded;
    }

    private static final class Feed {
        int id;
        String url, title = "", desc = "", imageUrl = "", status = "ready", error = "none";
        long pubTs, fetchTs;
        final List<FeedItem> items = new ArrayList<>();
    }

    private final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    private int nextFeedId = 1, nextItemId = 1;

    // files, share links, AirMedia receivers
    private int nextFileTaskId = 1;
    private final List<JsonObject> shares = new ArrayList<>(), receivers = new ArrayList<>();

    // ------------------------------------------------------------------------------------------------
    // Life cycle and test switches

    /** Starts the box on a free loopback port, with its disk in a new temporary folder; returns the port. */
    public synchronized int start() throws IOException {
        if (server != null) {
            return port;
        }
        File root = Files.createTempDirectory("freebox-standin").toFile();
        disk = new Disk(root, 1_000_204_886_016L);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        port = server.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "freebox-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        initState();
        server.start();
        return port;
    }

    /** Stops the server, deletes its disk folder and clears the proxy setting if it pointed here. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        pool.shutdownNow();
        server = null;
        if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Disk.delete(disk.root);
    }

    public int port() {
        return port;
    }

    /** Points this JVM's HTTP proxy setting at the box, so http://mafreebox.freebox.fr/... reaches it. */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Makes every open session stale and issues a new challenge: the next protected call gets 403 auth_required. */
    public synchronized void expireSessions() {
        sessions.clear();
        newChallenge();
    }

    /** The real file behind a clear box path such as "/Disque dur/Photos/plage.png". */
    public File file(String clearPath) {
        try {
            return disk.file(clearPath);
        } catch (Disk.Failure e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static String encodePath(String clearPath) {
        return Disk.encode(clearPath);
    }

    /** The downloads as GET /downloads/ gives them. */
    public synchronized JsonArray downloads() {
        JsonArray a = new JsonArray();
        for (Task t : tasks.values()) {
            a.add(json(t));
        }
        return a;
    }

    /** One download as GET /downloads/{id} gives it, or null. */
    public synchronized JsonObject download(int id) {
        Task t = tasks.get(id);
        return t == null ? null : json(t);
    }

    /** The id of the download of that name, or -1. */
    public synchronized int downloadId(String name) {
        for (Task t : tasks.values()) {
            if (t.name.equals(name)) {
                return t.id;
            }
        }
        return -1;
    }

    /** Adds a download of type "bt" or "http" in the given status (received in full unless downloading, queued,
     * stopped or in error), its files of the given sizes made in clearDir (one file: named after the download;
     * several: in a folder of that name). Returns its id. */
    public synchronized int seedDownload(String type, String name, String clearDir, String status, long[] fileSizes, String... fileNames) {
        Task t = newTask(type, name, clearDir);
        t.multiFile = fileNames.length > 1;
        for (int i = 0; i < fileNames.length; i++) {
            t.files.add(new TaskFile(fileNames[i], fileSizes[i]));
            t.size += fileSizes[i];
        }
        t.status = status;
        t.rx = status.equals("downloading") || status.equals("stopped") || status.equals("queued") || status.equals("error") ? 0 : t.size;
        t.error = status.equals("error") ? "internal" : "none";
        allocate(t);
        return t.id;
    }

    /** Puts a download in error with that error code, as a box does when a download fails. */
    public synchronized void failDownload(int id, String errorCode) {
        Task t = tasks.get(id);
        t.status = "error";
        t.error = errorCode;
    }

    /** Lets time pass: active downloads receive and send at their current speeds; finished ones seed or end. */
    public synchronized void advance(long seconds) {
        // Unlike a box, whose transfers move on with wall time, downloads here gain bytes, change
        // speed effects and change status only when this method is called.
        Map<Task, long[]> rates = new HashMap<>();
        for (Task t : tasks.values()) {
            rates.put(t, new long[]{rxRate(t), txRate(t)});
        }
        for (Task t : tasks.values()) {
            long[] r = rates.get(t);
            baseBytesDown += Math.min(t.size - t.rx, r[0] * seconds);
            baseBytesUp += r[1] * seconds;
            t.rx = Math.min(t.size, t.rx + r[0] * seconds);
            t.tx += r[1] * seconds;
            if (t.status.equals("downloading") && t.size > 0 && t.rx >= t.size) {
                t.status = t.type.equals("bt") ? "seeding" : "done";
            }
            if (t.status.equals("seeding") && t.stopRatio > 0 && t.tx * 100 >= t.size * t.stopRatio) {
                t.status = "done";
            }
        }
    }

    /** Adds a feed by its URL and reads it, as POST /downloads/feeds/ does; returns its id. */
    public synchronized int addFeed(String url) throws IOException {
        try {
            return addFeedInternal(url).id;
        } catch (Disk.Failure e) {
            throw new IOException(e.code + ": " + e.getMessage());
        }
    }

    /** The feeds as GET /downloads/feeds/ gives them. */
    public synchronized JsonArray feeds() {
        JsonArray a = new JsonArray();
        for (Feed f : feeds.values()) {
            a.add(json(f));
        }
        return a;
    }

    /** A feed's items as GET /downloads/feeds/{id}/items gives them. */
    public synchronized JsonArray feedItems(int feedId) {
        JsonArray a = new JsonArray();
        for (FeedItem it : feeds.get(feedId).items) {
            a.add(json(feedId, it));
        }
        return a;
    }

    /** Marks a feed's item read, as another client of the box (its web interface) does. */
    public synchronized void readFeedItem(int feedId, int itemId) {
        for (FeedItem it : feeds.get(feedId).items) {
            it.read |= it.id == itemId;
        }
    }

    /** The connection configuration as GET /connection/config gives it. */
    public synchronized JsonObject connectionConfig() {
        return connectionConfig.deepCopy();
    }

    /** The download configuration as GET /downloads/config/ gives it (throttling.mode is the turtle state). */
    public synchronized JsonObject downloadConfig() {
        return downloadConfig.deepCopy();
    }

    /** The share links made by POST /share_link/, as it answered them. */
    public synchronized JsonArray shareLinks() {
        JsonArray a = new JsonArray();
        shares.forEach(x -> a.add(x.deepCopy()));
        return a;
    }

    /** Adds an AirMedia receiver with its capabilities. */
    private void addAirMediaReceiver(String name, boolean audio, boolean photo, boolean screen, boolean video) {
        receivers.add(obj("name", name, "capabilities", obj("audio", audio, "photo", photo, "screen", screen, "video", video)));
    }

    // ------------------------------------------------------------------------------------------------
    // First state

    private void initState() throws IOException {
        newChallenge();
        String dl = Disk.VOLUME + "/Téléchargements";
        for (String d : new String[]{dl, Disk.VOLUME + "/Torrents", Disk.VOLUME + "/Vidéos", Disk.VOLUME + "/Photos", Disk.VOLUME + "/Documents"}) {
            file(d).mkdirs();
        }
        Disk.write(file(Disk.VOLUME + "/Photos/plage.png"), Disk.png(64, 48, 0x1e88e5, 0xffeb3b));
        Disk.write(file(Disk.VOLUME + "/Photos/montagne.png"), Disk.png(48, 64, 0x2e7d32, 0xfafafa));
        Disk.write(file(Disk.VOLUME + "/Vidéos/bande-annonce.mp4"), Disk.mp4());
        Disk.write(file(Disk.VOLUME + "/Documents/notes.txt"), "Penser à sauvegarder les photos.\n".getBytes(StandardCharsets.UTF_8));

        connectionConfig = obj("ping", true, "is_secure_pass", false, "remote_access", false, "remote_access_port", port,
                "remote_access_ip", "127.0.0.1", "api_remote_access", true, "wol", false, "adblock", false,
                "adblock_not_set", false, "allow_token_request", true);
        downloadConfig = obj("download_dir", Disk.encode(dl), "watch_dir", Disk.encode(Disk.VOLUME + "/Torrents"),
                "use_watch_dir", false, "max_downloading_tasks", 5,
                "news", obj("server", "", "port", 119, "ssl", false, "user", "", "password", "", "nthreads", 4,
                        "auto_repair", true, "lazy_par2", true, "auto_extract", true, "erase_tmp", true),
                "feed", obj("fetch_interval", 60, "max_items", 100),
                "bt", obj("max_peers", 50, "stop_ratio", 150, "crypto_support", "allowed", "enable_dht", true, "enable_pex", true,
                        "announce_timeout", 30, "main_port", 51413, "dht_port", 51414),
                "throttling", obj("normal", obj("rx_rate", 10 * 1024 * 1024, "tx_rate", 1024 * 1024),
                        "slow", obj("rx_rate", 200 * 1024, "tx_rate", 50 * 1024), "mode", "normal"));

        String[] trk = {"http://tracker.example.org:6969/announce", "udp://tracker.example.net:1337/announce"};
        long now = now();
        int a = seedDownload("bt", "Big.Buck.Bunny.1080p.x264", dl, "downloading", new long[]{12 << 20, 2048},
                "Big.Buck.Bunny.1080p.x264.mkv", "Big.Buck.Bunny.1080p.x264.nfo");
        tasks.get(a).rx = tasks.get(a).size * 45 / 100;
        int b = seedDownload("bt", "ubuntu-24.04-desktop-amd64.iso", dl, "seeding", new long[]{6 << 20}, "ubuntu-24.04-desktop-amd64.iso");
        tasks.get(b).tx = tasks.get(b).size * 12 / 10;
        tasks.get(b).stopRatio = 200;
        seedDownload("http", "debian-12.5.0-amd64-netinst.iso", dl, "done", new long[]{4 << 20}, "debian-12.5.0-amd64-netinst.iso");
        int e = seedDownload("bt", "Sintel.2010.720p.XviD.avi", dl, "error", new long[]{8 << 20}, "Sintel.2010.720p.XviD.avi");
        tasks.get(e).rx = tasks.get(e).size / 10;
        tasks.get(e).error = "bt_tracker_error";
        int s = seedDownload("bt", "Tears.of.Steel.2012.HDTV", dl, "stopped", new long[]{10 << 20, 40_000},
                "Tears.of.Steel.2012.HDTV.mkv", "Tears.of.Steel.2012.HDTV.srt");
        tasks.get(s).rx = tasks.get(s).size * 7 / 10;
        int age = tasks.size();
        for (Task t : tasks.values()) {
            t.createdTs = now - 3600L * 24 * age--;
            if (t.type.equals("bt")) {
                t.trackers.addAll(Arrays.asList(trk));
            }
        }

        addAirMediaReceiver("Freebox Player", true, true, true, true);
        addAirMediaReceiver("Enceinte salon", true, false, false, false);
    }

    // ------------------------------------------------------------------------------------------------
    // HTTP

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Throwable t) {
            reply = json(500, fail("internal_error", "Erreur interne : " + t));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Reply json(int code, JsonObject o) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement result) {
        return json(200, obj("success", true, "result", result));
    }

    private static Reply ok() {
        return ok(null);
    }

    private static JsonObject fail(String code, String msg) {
        return obj("success", false, "error_code", code, "msg", msg);
    }

    private static Reply notFound(Request r) {
        return json(404, fail("invalid_request", "Requête invalide : " + r.method + " " + r.path()));
    }

    private Reply route(Request r) throws IOException {
        List<String> s = r.segments;
        if (s.size() == 1 && s.get(0).equals("api_version")) {
            return json(200, obj("uid", uid, "device_name", "Freebox Server", "api_version", "3.0", "api_base_url", "/api/",
                    "device_type", "FreeboxServer1,1"));
        }
        if (s.size() < 2 || !s.get(0).equals("api") || !s.get(1).matches("v\\d+")) {
            return notFound(r);
        }
        List<String> p = s.subList(2, s.size());
        String area = p.isEmpty() ? "" : p.get(0);
        try {
            if (area.equals("login") && !(p.size() > 1 && p.get(1).equals("request_perms"))) {
                return login(r, p);
            }
            String token = r.header("X-Fbx-App-Auth");
            App app = token == null ? null : sessions.get(token);
            if (app == null || !app.status.equals("granted")) {
                JsonObject o = fail("auth_required", "Invalid session token, or no session token sent");
                o.add("result", obj("challenge", challenges.peekFirst(), "password_salt", passwordSalt));
                return json(403, o);
            }
            switch (area) {
                case "login":
                    return ok(); // request_perms: the app reads nothing of it
                case "connection":
                    return connection(r, p);
                case "downloads":
                    return downloads(r, p);
                case "fs":
                    return fs(r, p);
                case "storage":
                    return storage(r, p);
                case "dl":
                    return serveFile(r, p);
                case "share_link":
                    return shareLink(r, p);
                case "airmedia":
                    return airMedia(r, p);
                default:
                    return notFound(r);
            }
        } catch (Disk.Failure f) {
            return json(200, fail(f.code, f.getMessage()));
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | ClassCastException
                | JsonParseException e) {
            return json(200, fail("invalid_request", "Requête invalide : " + e.getMessage()));
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Login

    private Reply login(Request r, List<String> p) throws Disk.Failure {
        String m = r.method;
        if (p.size() == 1 && m.equals("GET")) {
            String token = r.header("X-Fbx-App-Auth");
            boolean logged = token != null && sessions.containsKey(token);
            return ok(obj("logged_in", logged, "challenge", challenges.peekFirst(), "password_salt", passwordSalt));
        }
        String what = p.size() > 1 ? p.get(1) : "";
        if (what.equals("authorize") && p.size() == 2 && m.equals("POST")) {
            JsonObject b = r.json();
            App app = new App();
            app.appId = Request.str(b, "app_id");
            if (empty(app.appId) || empty(Request.str(b, "app_name")) || empty(Request.str(b, "app_version"))
                    || empty(Request.str(b, "device_name"))) {
                throw new Disk.Failure("invalid_request", "Requête invalide : app_id, app_name, app_version et device_name sont requis");
            }
            if (!connectionConfig.get("allow_token_request").getAsBoolean()) {
                return json(403, fail("new_apps_denied", "La création de nouvelles applications est désactivée"));
            }
            app.token = token(64);
            app.trackId = nextTrackId++;
            apps.add(app);
            return ok(obj("app_token", app.token, "track_id", app.trackId));
        }
        if (what.equals("authorize") && p.size() == 3 && m.equals("GET")) {
            App app = null;
            for (App a : apps) {
                if (String.valueOf(a.trackId).equals(p.get(2))) {
                    app = a;
                }
            }
            if (app == null) {
                return ok(obj("status", "unknown", "challenge", challenges.peekFirst(), "password_salt", passwordSalt));
            }
            if (app.status.equals("pending")) {
                if (!app.seenPending) {
                    app.seenPending = true; // the request shows on the box's display; the owner answers next
                } else {
                    app.status = denyAuthorizations ? "denied" : "granted";
                }
            }
            return ok(obj("status", app.status, "challenge", challenges.peekFirst(), "password_salt", passwordSalt));
        }
        if (what.equals("session") && m.equals("POST")) {
            JsonObject b = r.json();
            String appId = Request.str(b, "app_id"), password = Request.str(b, "password");
            String refusal = "invalid_token";
            for (App a : apps) {
                if (!a.appId.equals(appId)) {
                    continue;
                }
                if (!a.status.equals("granted")) {
                    refusal = a.status.equals("pending") && refusal.equals("invalid_token") ? "pending_token" : refusal;
                    continue;
                }
                refusal = "invalid_password";
                for (String ch : challenges) {
                    if (hmacSha1(a.token, ch).equals(password)) {
                        String session = token(32);
                        sessions.put(session, a);
                        return ok(obj("session_token", session, "challenge", challenges.peekFirst(), "password_salt", passwordSalt));
                    }
                }
            }
            JsonObject o = fail(refusal, refusal.equals("invalid_password") ? "Mot de passe de session invalide"
                    : refusal.equals("pending_token") ? "L'application n'a pas encore été validée" : "Application inconnue ou révoquée");
            o.add("result", obj("challenge", challenges.peekFirst(), "password_salt", passwordSalt));
            return json(403, o);
        }
        return notFound(r);
    }

    private void newChallenge() {
        challenges.addFirst(token(32));
        while (challenges.size() > 4) {
            challenges.removeLast();
        }
    }

    static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------------
    // Connection

    private Reply connection(Request r, List<String> p) {
        if (p.size() == 1 && r.method.equals("GET")) {
            long rx = 0, tx = 0;
            for (Task t : tasks.values()) {
                rx += rxRate(t);
                tx += txRate(t);
            }
            return ok(obj("state", "up", "type", "ethernet", "media", "ftth", "ipv4", "127.0.0.1", "ipv6", "::1",
                    "rate_down", rx, "rate_up", tx, "rate_down_priv", 0, "rate_up_priv", 0,
                    "bandwidth_down", 1_000_000_000L, "bandwidth_up", 700_000_000L,
                    "bytes_down", baseBytesDown, "bytes_up", baseBytesUp, "bytes_down_priv", 0, "bytes_up_priv", 0));
        }
        if (p.size() == 2 && p.get(1).equals("config")) {
            if (r.method.equals("PUT")) {
                JsonObject b = r.json();
                for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                    String k = e.getKey();
                    JsonElement old = connectionConfig.get(k);
                    // the remote access address and port are this server's own; they do not change
                    if (old != null && !k.equals("remote_access_port") && !k.equals("remote_access_ip")
                            && e.getValue().isJsonPrimitive() && old.getAsJsonPrimitive().isBoolean() == e.getValue().getAsJsonPrimitive().isBoolean()) {
                        connectionConfig.add(k, e.getValue());
                    }
                }
            } else if (!r.method.equals("GET")) {
                return notFound(r);
            }
            return ok(connectionConfig.deepCopy());
        }
        return notFound(r);
    }

    // ------------------------------------------------------------------------------------------------
    // Downloads

    private Reply downloads(Request r, List<String> p) throws Disk.Failure, IOException {
        String m = r.method;
        if (p.size() == 1) {
            return m.equals("GET") ? ok(downloads()) : notFound(r);
        }
        String sub = p.get(1);
        switch (sub) {
            case "stats":
                return m.equals("GET") ? ok(stats()) : notFound(r);
            case "add":
                return m.equals("POST") ? add(r) : notFound(r);
            case "throttling":
                if (!m.equals("PUT")) {
                    return notFound(r);
                }
                String mode = Request.str(r.json(), "throttling");
                if (!Arrays.asList("normal", "slow", "hibernate", "schedule").contains(mode)) {
                    throw new Disk.Failure("invalid_request", "Mode de limitation invalide : " + mode);
                }
                downloadConfig.getAsJsonObject("throttling").addProperty("mode", mode);
                return ok(obj("throttling", mode));
            case "config":
                return m.equals("GET") ? ok(downloadConfig.deepCopy()) : notFound(r);
            case "feeds":
                return feeds(r, p);
            default:
                break;
        }
        Task t = tasks.get(Integer.parseInt(sub));
        if (t == null) {
            throw new Disk.Failure("task_not_found", "Pas de téléchargement avec l'id " + sub);
        }
        if (p.size() == 2) {
            if (m.equals("GET")) {
                return ok(json(t));
            }
            if (m.equals("PUT")) {
                update(t, r.json());
                return ok(json(t));
            }
            if (m.equals("DELETE")) {
                delete(t, false);
                return ok();
            }
            return notFound(r);
        }
        String what = p.get(2);
        if (what.equals("erase") && p.size() == 3 && m.equals("DELETE")) {
            delete(t, true);
            return ok();
        }
        if (what.equals("files") && p.size() == 3 && m.equals("GET")) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < t.files.size(); i++) {
                a.add(json(t, i));
            }
            return ok(a);
        }
        if (what.equals("files") && p.size() == 4 && m.equals("PUT")) {
            String prio = Request.str(r.json(), "priority");
            if (!Arrays.asList("high", "normal", "low", "no_dl").contains(prio)) {
                throw new Disk.Failure("invalid_request", "Priorité invalide : " + prio);
            }
            for (int i = 0; i < t.files.size(); i++) {
                if ((t.id + "-" + i).equals(p.get(3))) {
                    t.files.get(i).priority = prio;
                    return ok();
                }
            }
            throw new Disk.Failure("invalid_request", "Pas de fichier " + p.get(3));
        }
        if (what.equals("trackers") && p.size() == 3 && m.equals("GET")) {
            JsonArray a = new JsonArray();
            boolean active = t.status.equals("downloading") || t.status.equals("seeding");
            long age = Math.max(0, now() - t.createdTs);
            for (String url : t.trackers) {
                String st = t.status.equals("error") && t.error.equals("bt_tracker_error") ? "error" : active ? "announced" : "unannounced";
                a.add(obj("announce", url, "status", st, "interval", 1800, "min_interval", 60,
                        "reannounce_in", active ? 1800 - age % 1800 : 0, "nseeders", 0, "nleechers", 0,
                        "is_backup", false, "is_enabled", true));
            }
            return ok(a);
        }
        return notFound(r);
    }

    private String throttlingMode() {
        return downloadConfig.getAsJsonObject("throttling").get("mode").getAsString();
    }

    /** The totals the app shows: speeds and unread feed items. */
    private JsonObject stats() {
        long rx = 0, tx = 0;
        for (Task t : tasks.values()) {
            rx += rxRate(t);
            tx += txRate(t);
        }
        int unread = 0;
        for (Feed f : feeds.values()) {
            for (FeedItem it : f.items) {
                unread += it.read ? 0 : 1;
            }
        }
        return obj("rx_rate", rx, "tx_rate", tx, "nb_rss_items_unread", unread);
    }

    /** The current mode's limit in bytes/s; -1 when nothing may pass (hibernate), 0 for none. */
    private long limit(String key) {
        String mode = throttlingMode();
        if (mode.equals("hibernate")) {
            return -1;
        }
        JsonObject rates = downloadConfig.getAsJsonObject("throttling").getAsJsonObject(mode.equals("slow") ? "slow" : "normal");
        return rates.get(key).getAsLong();
    }

    private long rxRate(Task t) {
        if (!t.status.equals("downloading") || t.size == 0 || t.rx >= t.size) {
            return 0;
        }
        int n = 0;
        for (Task o : tasks.values()) {
            n += o.status.equals("downloading") && o.size > 0 && o.rx < o.size ? 1 : 0;
        }
        return share(LINE_RX, limit("rx_rate"), n);
    }

    private long txRate(Task t) {
        if (!t.status.equals("seeding")) {
            return 0;
        }
        int n = 0;
        for (Task o : tasks.values()) {
            n += o.status.equals("seeding") ? 1 : 0;
        }
        return share(LINE_TX, limit("tx_rate"), n);
    }

    private static long share(long line, long limit, int n) {
        if (limit < 0) {
            return 0;
        }
        return limit == 0 ? line : Math.min(line, limit / Math.max(1, n));
    }

    private Task newTask(String type, String name, String clearDir) {
        Task t = new Task();
        t.id = nextTaskId++;
        t.type = type;
        t.name = name;
        t.dir = clearDir;
        t.queuePos = tasks.size() + 1;
        t.createdTs = now();
        t.stopRatio = downloadConfig.getAsJsonObject("bt").get("stop_ratio").getAsInt();
        tasks.put(t.id, t);
        return t;
    }

    private String dataPath(Task t) {
        return t.dir + "/" + t.name;
    }

    private String filePath(Task t, int i) {
        return t.multiFile ? dataPath(t) + "/" + t.files.get(i).name : dataPath(t);
    }

    /** Preallocates the download's files on the disk, as the box does; existing files are left as they are. */
    private void allocate(Task t) {
        try {
            for (int i = 0; i < t.files.size(); i++) {
                File f = disk.file(filePath(t, i));
                if (!f.exists()) {
                    Disk.allocate(f, t.files.get(i).size);
                }
            }
        } catch (IOException | Disk.Failure e) {
            t.status = "error";
            t.error = "disk_full";
        }
    }

    private Reply add(Request r) throws Disk.Failure, IOException {
        String url = null, dir = null;
        Request.Part torrent = null;
        if (r.isMultipart()) {
            for (Request.Part part : r.parts()) {
                if ("download_dir".equals(part.name)) {
                    dir = part.text();
                } else if ("download_url".equals(part.name)) {
                    url = part.text();
                } else if ("download_file".equals(part.name)) {
                    torrent = part;
                }
            }
        } else {
            Map<String, String> form = r.form();
            url = form.get("download_url");
            dir = form.get("download_dir");
        }
        String clearDir = empty(dir) ? defaultDir() : Disk.normalize(Disk.decode(dir));
        disk.dir(clearDir);
        if (torrent != null) {
            addTorrent(Torrent.parse(torrent.data), clearDir);
        } else if (!empty(url)) {
            addUrl(url.trim(), clearDir);
        } else {
            throw new Disk.Failure("invalid_request", "Aucun lien ni fichier à télécharger");
        }
        return ok();
    }

    /** The download folder set in the download configuration, in clear. */
    private String defaultDir() throws Disk.Failure {
        return Disk.normalize(Disk.decode(Request.str(downloadConfig, "download_dir")));
    }

    private Task addTorrent(Torrent tor, String clearDir) {
        Task t = newTask("bt", tor.name, clearDir);
        t.multiFile = tor.multiFile;
        for (int i = 0; i < tor.files.size(); i++) {
            t.files.add(new TaskFile(tor.files.get(i), tor.sizes.get(i)));
            t.size += tor.sizes.get(i);
        }
        t.trackers.addAll(tor.trackers);
        allocate(t);
        return t;
    }

    /** Adds a download from a link, as the box would: magnet, http(s) or ftp. The stand-in only fetches
     * links on this machine; others stay waiting for their first byte. */
    private Task addUrl(String url, String clearDir) throws Disk.Failure {
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("magnet:")) {
            Map<String, String> q = new HashMap<>();
            List<String> trackers = new ArrayList<>();
            int qm = url.indexOf('?');
            for (String pair : (qm < 0 ? "" : url.substring(qm + 1)).split("&")) {
                Map<String, String> one = new HashMap<>();
                Request.parseForm(pair, one);
                for (Map.Entry<String, String> e : one.entrySet()) {
                    if (e.getKey().equals("tr")) {
                        trackers.add(e.getValue());
                    } else {
                        q.put(e.getKey(), e.getValue());
                    }
                }
            }
            String xt = q.get("xt");
            if (xt == null || !xt.startsWith("urn:btih:")) {
                throw new Disk.Failure("invalid_request", "Lien magnet invalide");
            }
            Task t = newTask("bt", empty(q.get("dn")) ? xt.substring(9) : q.get("dn").replace("/", "_"), clearDir);
            t.trackers.addAll(trackers);
            return t; // no metadata yet: no files, size unknown
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new Disk.Failure("invalid_request", "Lien invalide : " + url);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ftp")) {
            throw new Disk.Failure("invalid_request", "Lien non pris en charge : " + url);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.startsWith(".")) {
            name = uri.getHost() == null ? "download" : uri.getHost();
        }
        if (!scheme.equals("ftp") && Rss.isLoopback(uri.getHost())) {
            try {
                byte[] data = Rss.fetch(url);
                if (name.toLowerCase(Locale.ROOT).endsWith(".torrent")) {
                    try {
                        return addTorrent(Torrent.parse(data), clearDir);
                    } catch (Disk.Failure notATorrent) {
                        // kept as a plain file below
                    }
                }
                Task t = newTask("http", name, clearDir);
                t.files.add(new TaskFile(name, data.length));
                t.size = t.rx = data.length;
                t.status = "done";
                File f = disk.file(dataPath(t));
                if (!f.exists()) {
                    Disk.write(f, data);
                }
                return t;
            } catch (IOException e) {
                Task t = newTask("http", name, clearDir);
                t.status = "error";
                t.error = String.valueOf(e.getMessage()).startsWith("HTTP ") ? "not_found" : "connection_refused";
                return t;
            }
        }
        return newTask(scheme.equals("ftp") ? "ftp" : "http", name, clearDir);
    }

    private void update(Task t, JsonObject b) throws Disk.Failure {
        String prio = Request.str(b, "io_priority");
        if (prio != null && !Arrays.asList("high", "normal", "low").contains(prio)) {
            throw new Disk.Failure("invalid_request", "Priorité invalide : " + prio);
        }
        // The app sends the whole download back: stopped, downloading (resume) and retry change its status; any
        // other status is the box's own (maybe a stale copy) and changes nothing, nor does downloading on an error.
        String st = Request.str(b, "status");
        if ("retry".equals(st) && !t.status.equals("error")) {
            throw new Disk.Failure("invalid_request", "Seul un téléchargement en erreur peut être relancé");
        }
        if ("stopped".equals(st)) {
            t.status = "stopped";
        } else if ("retry".equals(st) || "downloading".equals(st) && !t.status.equals("error")) {
            t.error = "none";
            t.status = t.size > 0 && t.rx >= t.size ? (t.type.equals("bt") ? "seeding" : "done") : "downloading";
        }
        if (prio != null) {
            t.ioPriority = prio;
        }
        if (b.has("stop_ratio") && b.get("stop_ratio").isJsonPrimitive()) {
            t.stopRatio = Math.max(0, b.get("stop_ratio").getAsInt());
        }
    }

    private void delete(Task t, boolean erase) throws Disk.Failure {
        tasks.remove(t.id);
        int pos = 1;
        for (Task o : tasks.values()) {
            o.queuePos = pos++;
        }
        if (erase) {
            File f = disk.file(dataPath(t));
            if (f.exists()) {
                Disk.delete(f);
            }
        }
    }

    private JsonObject json(Task t) {
        long rx = rxRate(t), tx = txRate(t);
        return obj("id", t.id, "type", t.type, "name", t.name, "status", t.status, "size", t.size,
                "queue_pos", t.queuePos, "io_priority", t.ioPriority, "tx_bytes", t.tx, "rx_bytes", t.rx,
                "tx_rate", tx, "rx_rate", rx, "tx_pct", t.size > 0 ? (int) Math.min(Integer.MAX_VALUE, t.tx * 10000 / t.size) : 0,
                "rx_pct", t.size > 0 ? (int) (t.rx * 10000 / t.size) : 0, "error", t.error, "created_ts", t.createdTs,
                "eta", rx > 0 ? (t.size - t.rx) / rx : 0, "download_dir", Disk.encode(t.dir + "/"),
                "stop_ratio", t.stopRatio, "archive_password", "");
    }

    private JsonObject json(Task t, int i) {
        TaskFile f = t.files.get(i);
        long rx = f.priority.equals("no_dl") ? 0 : t.size == 0 ? 0 : f.size * t.rx / t.size;
        if (t.size > 0 && t.rx >= t.size) {
            rx = f.size;
        }
        String status = rx >= f.size ? "done" : t.status.equals("error") ? "error"
                : t.status.equals("downloading") && !f.priority.equals("no_dl") ? "downloading" : "queued";
        String b64 = Disk.encode(filePath(t, i));
        return obj("id", t.id + "-" + i, "taskId", String.valueOf(t.id), "path", b64, "filepath", b64,
                "name", f.name, "mimetype", Disk.mimeType(new File(f.name)), "size", f.size, "rx", rx,
                "priority", f.priority, "status", status);
    }

    // ------------------------------------------------------------------------------------------------
    // Feeds

    private Reply feeds(Request r, List<String> p) throws Disk.Failure {
        String m = r.method;
        if (p.size() == 2) {
            if (m.equals("GET")) {
                return ok(feeds());
            }
            if (m.equals("POST")) {
                return ok(json(addFeedInternal(Request.str(r.json(), "url"))));
            }
            return notFound(r);
        }
        if (p.size() == 3 && p.get(2).equals("fetch") && m.equals("POST")) {
            for (Feed f : feeds.values()) {
                fetch(f);
            }
            return ok();
        }
        Feed f = feeds.get(Integer.parseInt(p.get(2)));
        if (f == null) {
            throw new Disk.Failure("invalid_request", "Pas de flux avec l'id " + p.get(2));
        }
        if (p.size() == 3) {
            if (m.equals("DELETE")) {
                feeds.remove(f.id);
                return ok();
            }
            return notFound(r);
        }
        String what = p.get(3);
        if (what.equals("fetch") && p.size() == 4 && m.equals("POST")) {
            fetch(f);
            return ok();
        }
        if (what.equals("items") && p.size() == 4 && m.equals("GET")) {
            return ok(feedItems(f.id));
        }
        if (what.equals("items") && p.size() == 5 && p.get(4).equals("mark_all_as_read") && m.equals("POST")) {
            for (FeedItem it : f.items) {
                it.read = true;
            }
            return ok();
        }
        if (what.equals("items") && p.size() >= 5) {
            FeedItem item = null;
            for (FeedItem it : f.items) {
                if (String.valueOf(it.id).equals(p.get(4))) {
                    item = it;
                }
            }
            if (item == null) {
                throw new Disk.Failure("invalid_request", "Pas d'élément " + p.get(4) + " dans ce flux");
            }
            if (p.size() == 5 && m.equals("PUT")) {
                JsonObject b = r.json();
                if (b.has("is_read")) {
                    item.read = b.get("is_read").getAsBoolean();
                }
                return ok(json(f.id, item));
            }
            if (p.size() == 6 && p.get(5).equals("download") && m.equals("POST")) {
                String url = !empty(item.rss.enclosureUrl) ? item.rss.enclosureUrl : item.rss.link;
                if (empty(url)) {
                    throw new Disk.Failure("invalid_request", "Cet élément n'a pas de lien à télécharger");
                }
                addUrl(url, defaultDir());
                item.downloaded = true;
                return ok();
            }
        }
        return notFound(r);
    }

    private Feed addFeedInternal(String url) throws Disk.Failure {
        if (empty(url)) {
            throw new Disk.Failure("invalid_request", "Adresse du flux manquante");
        }
        for (Feed f : feeds.values()) {
            if (f.url.equals(url.trim())) {
                throw new Disk.Failure("exists", "Ce flux existe déjà");
            }
        }
        Feed f = new Feed();
        f.id = nextFeedId++;
        f.url = url.trim();
        feeds.put(f.id, f);
        fetch(f);
        return f;
    }

    /** Reads the feed's document again: new items are added unread, known ones keep their flags. */
    private void fetch(Feed f) {
        long now = now();
        f.fetchTs = now;
        Rss rss;
        try {
            rss = Rss.parse(Rss.fetch(f.url), now);
        } catch (IOException e) {
            f.status = "error";
            f.error = "parse_error".equals(e.getMessage()) ? "parse_error" : "fetch_failed";
            return;
        }
        f.status = "ready";
        f.error = "none";
        f.title = rss.title;
        f.desc = rss.desc;
        f.imageUrl = rss.imageUrl;
        f.pubTs = rss.pubTs;
        for (Rss.Item ri : rss.items) {
            FeedItem item = null;
            for (FeedItem it : f.items) {
                if (it.rss.key.equals(ri.key)) {
                    item = it;
                }
            }
            if (item == null) {
                item = new FeedItem();
                item.id = nextItemId++;
                item.fetchTs = now;
                f.items.add(item);
            }
            item.rss = ri;
        }
        int max = downloadConfig.getAsJsonObject("feed").get("max_items").getAsInt();
        if (f.items.size() > max) {
            List<FeedItem> sorted = new ArrayList<>(f.items);
            sorted.sort((a, b) -> Long.compare(b.rss.pubTs, a.rss.pubTs));
            f.items.retainAll(sorted.subList(0, max));
        }
    }

    private JsonObject json(Feed f) {
        int read = 0;
        for (FeedItem it : f.items) {
            read += it.read ? 1 : 0;
        }
        return obj("id", f.id, "status", f.status, "url", f.url, "title", f.title, "desc", f.desc, "image_url", f.imageUrl,
                "pub_ts", f.pubTs, "fetch_ts", f.fetchTs, "error", f.error, "nb_read", read,
                "nb_unread", f.items.size() - read);
    }

    private static JsonObject json(int feedId, FeedItem it) {
        Rss.Item ri = it.rss;
        return obj("id", it.id, "feed_id", feedId, "title", ri.title, "link", ri.link, "desc", ri.desc, "author", ri.author,
                "is_read", it.read, "is_downloaded", it.downloaded, "enclosure_url", ri.enclosureUrl,
                "enclosure_type", ri.enclosureType, "enclosure_length", ri.enclosureLength, "pub_ts", ri.pubTs, "fetch_ts", it.fetchTs);
    }

    // ------------------------------------------------------------------------------------------------
    // Files and storage

    private Reply fs(Request r, List<String> p) throws Disk.Failure, IOException {
        String m = r.method, op = p.size() > 1 ? p.get(1) : "";
        if (op.equals("ls") && m.equals("GET")) {
            String clear = p.size() > 2 ? Disk.decode(p.get(2)) : "/";
            File f = disk.existing(clear);
            boolean hidden = "1".equals(r.query.get("removeHidden"));
            boolean count = "1".equals(r.query.get("countSubFolder"));
            if (!f.isDirectory()) {
                throw new Disk.Failure("not_a_dir", "Ce n'est pas un dossier : " + clear);
            }
            JsonArray a = new JsonArray();
            int index = 0;
            for (File c : disk.children(f, hidden)) {
                JsonObject o = disk.info(c, count, hidden);
                o.addProperty("order", index++);
                a.add(o);
            }
            return ok(a);
        }
        if (!m.equals("POST") || p.size() != 2) {
            return notFound(r);
        }
        JsonObject b = r.json();
        switch (op) {
            case "mkdir": {
                File d = disk.mkdir(Disk.decode(Request.str(b, "parent")), Request.str(b, "dirname"));
                JsonArray a = new JsonArray();
                a.add(disk.info(d, true, true));
                return ok(a);
            }
            case "rename": {
                File f = disk.rename(Disk.decode(Request.str(b, "src")), Request.str(b, "dst"));
                return ok(new JsonPrimitive(Disk.encode(disk.clearPath(f))));
            }
            case "mv": { // the app moves with conflict mode "overwrite" only
                List<File> srcs = sources(b);
                File dst = disk.dir(Disk.decode(Request.str(b, "dst")));
                JsonObject task = fileTask(op, srcs, disk.clearPath(dst));
                disk.move(srcs, dst);
                return ok(task);
            }
            case "rm": {
                List<File> srcs = sources(b);
                JsonObject task = fileTask(op, srcs, null);
                for (File s : srcs) {
                    disk.remove(s);
                }
                return ok(task);
            }
            case "archive": {
                List<File> srcs = sources(b);
                String dst = Disk.normalize(Disk.decode(Request.str(b, "dst")));
                JsonObject task = fileTask(op, srcs, dst);
                disk.zip(srcs, disk.file(dst));
                return ok(task);
            }
            default:
                return notFound(r);
        }
    }

    private List<File> sources(JsonObject b) throws Disk.Failure {
        List<File> out = new ArrayList<>();
        JsonArray files = b.has("files") && b.get("files").isJsonArray() ? b.getAsJsonArray("files") : new JsonArray();
        for (JsonElement e : files) {
            out.add(disk.existing(Disk.decode(e.getAsString())));
        }
        if (out.isEmpty()) {
            throw new Disk.Failure("invalid_request", "Aucun fichier indiqué");
        }
        return out;
    }

    /** The task a file operation on srcs answers, done at once (made before the sources change). */
    private JsonObject fileTask(String type, List<File> srcs, String to) {
        long bytes = 0;
        for (File s : srcs) {
            bytes += disk.size(s);
        }
        return obj("id", nextFileTaskId++, "type", type, "state", "done", "error", "none", "from", disk.clearPath(srcs.get(0)),
                "to", to, "total_bytes", bytes, "total_bytes_done", bytes);
    }

    private Reply storage(Request r, List<String> p) throws Disk.Failure {
        if (p.size() == 2 && p.get(1).equals("partition") && r.method.equals("GET")) {
            long used = disk.size(disk.dir(Disk.VOLUME));
            JsonArray a = new JsonArray();
            a.add(obj("id", 1000, "state", "mounted", "label", "Disque dur", "path", Disk.encode(Disk.VOLUME),
                    "total_bytes", disk.capacity, "used_bytes", used, "free_bytes", disk.capacity - used, "fsck_result", "no_run_yet"));
            return ok(a);
        }
        return notFound(r);
    }

    /** GET dl/{b64 path}: the file's bytes (with inline=1&thumbnail=..., the image as it is). */
    private Reply serveFile(Request r, List<String> p) throws IOException {
        try {
            File f = p.size() == 2 ? disk.existing(Disk.decode(p.get(1))) : null;
            if (f == null || f.isDirectory()) {
                return json(404, fail("invalid_request", "Pas de fichier à télécharger"));
            }
            String query = r.exchange.getRequestURI().getRawQuery();
            servedFiles.add(disk.clearPath(f) + (query == null ? "" : "?" + query));
            return new Reply(200, Disk.mimeType(f), Files.readAllBytes(f.toPath()));
        } catch (Disk.Failure e) {
            return json(404, fail(e.code, e.getMessage()));
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Share links and AirMedia

    /** POST share_link/: a link to a file of the disk, as the app gives it to an AirMedia receiver (nothing fetches it here). */
    private Reply shareLink(Request r, List<String> p) throws Disk.Failure {
        if (p.size() != 1 || !r.method.equals("POST")) {
            return notFound(r);
        }
        String clear = Disk.normalize(Disk.decode(Request.str(r.json(), "path")));
        disk.existing(clear);
        String token = token(16);
        JsonObject s = obj("token", token, "path", Disk.encode(clear), "fullurl", "http://127.0.0.1:" + port + "/share/" + token);
        shares.add(s);
        return ok(s.deepCopy());
    }

    private Reply airMedia(Request r, List<String> p) throws Disk.Failure {
        if (p.size() < 2 || !p.get(1).equals("receivers")) {
            return notFound(r);
        }
        if (p.size() == 2 && r.method.equals("GET")) {
            JsonArray a = new JsonArray();
            receivers.forEach(x -> a.add(x.deepCopy()));
            return ok(a);
        }
        if (p.size() == 3 && r.method.equals("POST")) {
            boolean known = false;
            for (JsonObject x : receivers) {
                known |= x.get("name").getAsString().equals(p.get(2));
            }
            if (!known) {
                throw new Disk.Failure("invalid_request", "Pas d'afficheur « " + p.get(2) + " »");
            }
            JsonObject b = r.json(); // the app only asks to start playing
            String action = Request.str(b, "action"), media = Request.str(b, "media"), type = Request.str(b, "media_type");
            if (!"start".equals(action) || empty(media) || empty(type)) {
                throw new Disk.Failure("invalid_request", "Action ou média invalide : " + action + " " + type + " " + media);
            }
            airMediaPlays.add(new AirMediaPlay(p.get(2), type, media));
            return ok();
        }
        return notFound(r);
    }

    // ------------------------------------------------------------------------------------------------
    // Helpers

    /** Wall-clock seconds (through java.time: Robolectric rewrites System.currentTimeMillis() to its own clock). */
    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    @Override
    public String toString() {
        return "FreeboxStandIn[port=" + port + ", disk=" + (disk == null ? null : disk.root) + "]";
    }

}
