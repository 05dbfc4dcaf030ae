// A stand-in for the app's backend, written from the app's own calls (see stubs/server/README.md).
// This file starts and stops the server, reads each request and routes it to Store and Pages.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Http.Upload;

public final class ReplacementServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private Store store;

    private ReplacementServer(HttpServer http, File dataDir) {
        this.http = http;
        this.dataDir = dataDir;
        this.store = new Store(dataDir);
        this.pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
    }

    /** Usage: ReplacementServer [port] [data folder]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ReplacementServer s = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Replacement server listening on " + s.baseUrl() + "/ (files in " + s.getDataDir() + ")");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); dataDir null means a new temp folder. */
    public static ReplacementServer start(int port, File dataDir) throws IOException {
        File dir = dataDir != null ? dataDir : Files.createTempDirectory("trav-server").toFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ReplacementServer s = new ReplacementServer(http, dir.getCanonicalFile());
        http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every account, journal and file. */
    public synchronized void reset() {
        delete(new File(dataDir, "profile"));
        delete(new File(dataDir, "diary"));
        store = new Store(dataDir);
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public File getDataDir() { return dataDir; }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    // ---------------------------------------------------------------- one request

    static final class Req {
        String method, base;
        String[] seg;
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, Upload> files = new HashMap<String, Upload>();
    }

    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(read(ex));
        } catch (Store.Fail f) {
            reply = json(f.code, Store.fail(f.getMessage()));
        } catch (Exception e) {
            reply = json(500, Store.fail(String.valueOf(e)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
            if (!head) {
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + getPort());
        String path = ex.getRequestURI().getRawPath();
        String[] raw = (path == null ? "" : path).replaceAll("^/+|/+$", "").split("/+");
        r.seg = new String[raw.length];
        for (int i = 0; i < raw.length; i++) r.seg[i] = Http.decode(raw[i], false);
        Http.parseForm(ex.getRequestURI().getRawQuery(), r.p);
        InputStream in = ex.getRequestBody();
        byte[] body = Http.readAll(in);
        in.close();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) Http.parseMultipart(body, m.group(1), r.p, r.files);
        } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            Http.parseForm(new String(body, "ISO-8859-1"), r.p);
        }
        return r;
    }

    static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", (GSON.toJson(e) + "\n").getBytes(Http.utf8()));
    }

    static Reply html(int code, String page) {
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(Http.utf8()));
    }

    /** Segments match a pattern of the same length; "*" matches any one segment. */
    static boolean is(String[] s, String... pattern) {
        if (s.length != pattern.length) return false;
        for (int i = 0; i < s.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        return true;
    }

    private Reply route(Req r) throws IOException {
        String[] s = r.seg;
        if (s.length > 0 && s[0].equals("storage")) return file(s);
        Store st;
        synchronized (this) { st = store; }
        synchronized (st) {
            if (s.length > 0 && s[0].equals("api")) {
                JsonElement e = api(st, r);
                if (e != null) return json(200, e);
                if (is(s, "api", "travelbook", "editor", "*") || is(s, "api", "travelbook", "pdf", "*")) {
                    Store.Journal j = st.journal(s[3]);
                    if (j == null) return html(404, Pages.message("Not found", "This journal does not exist."));
                    if (s[2].equals("editor")) return html(200, Pages.travelbook(st, j, r.base));
                    return new Reply(200, "application/pdf", Pages.pdf(st, j));
                }
                return json(404, Store.fail("no such endpoint: " + r.method + " /" + join(s)));
            }
            if (s.length == 1 && s[0].isEmpty()) return html(200, Pages.index());
            if (is(s, "terms")) return html(200, Pages.terms());
            if (is(s, "faq")) return html(200, Pages.faq());
            if (is(s, "diary", "*") || is(s, "journal", "*", "invite_follow")) {
                Store.Journal j = st.journal(s[1]);
                if (j == null) return html(404, Pages.message("Not found", "This journal does not exist."));
                return html(200, s[0].equals("diary") ? Pages.diary(st, j, r.base) : Pages.invite(st, j, r.base));
            }
            if (is(s, "traveller", "*", "follow")) {
                Store.User u = st.user(s[1]);
                if (u == null) return html(404, Pages.message("Not found", "This traveller does not exist."));
                return html(200, Pages.traveller(st, u, r.base));
            }
        }
        return html(404, Pages.message("Not found", "There is nothing at this address."));
    }

    /** Every api/... JSON endpoint; null when the path is not one of them. */
    private JsonElement api(Store st, Req r) throws IOException {
        String[] s = r.seg;
        String b = r.base;
        boolean post = r.method.equals("POST") || r.method.equals("PUT");
        // accounts
        if (is(s, "api", "signup")) return st.signUp(b, r.p, r.files.get("profile_image"));
        if (is(s, "api", "login_username")) return st.logInEmail(b, r.p);
        if (is(s, "api", "login")) return st.logInSocial(b, r.p, "facebook");
        if (is(s, "api", "login_google")) return st.logInSocial(b, r.p, "google");
        if (is(s, "api", "verify_new_email", "*")) return st.verifyEmail(s[2]);
        // users
        if (is(s, "api", "user", "*")) return st.userJson(b, st.needUser(s[2]));
        if (is(s, "api", "user", "*", "diary")) {
            Store.User u = st.user(s[2]);
            return u == null ? new com.google.gson.JsonArray() : st.summaries(b, st.journalsOf(u.id), null);
        }
        if (is(s, "api", "m", "user", "*")) {
            Store.User u = st.needUser(s[3]);
            return post ? st.rename(b, u, r.p.get("name")) : st.userWithJson(b, u);
        }
        if (is(s, "api", "m", "user", "*", "profile_image")) return st.profileImage(b, s[3], r.files.get("profile_image"));
        if (is(s, "api", "m", "user", "*", "following")) return st.following(b, s[3]);
        if (is(s, "api", "m", "user", "*", "follower")) return st.followers(b, s[3]);
        if (is(s, "api", "m", "user", "*", "visitor", "*", "diaries")) {
            Store.User u = st.user(s[3]);
            return u == null ? new com.google.gson.JsonArray() : st.summaries(b, st.journalsOf(u.id), st.user(s[5]));
        }
        if (is(s, "api", "m", "user", "*", "follow", "*", "status")) return st.followUser(s[3], s[5], "status");
        if (is(s, "api", "m", "user", "*", "follow", "*")) return st.followUser(s[3], s[5], "follow");
        if (is(s, "api", "m", "user", "*", "unfollow", "*")) return st.followUser(s[3], s[5], "unfollow");
        if (is(s, "api", "m", "user", "*", "feedback")) return st.feedback(s[3], r.p);
        // journals: upload, love, follow, items, comments, followers
        if (is(s, "api", "m", "user", "*", "diary") && post) return st.upload(b, s[3], r.p, r.files.get("uploaded_file"));
        if (is(s, "api", "m", "user", "*", "diary", "*", "*")) return st.journalAction(s[3], s[5], s[6]);
        if (is(s, "api", "m", "user", "*", "diary", "*", "page", "*", "love", "*")) return st.itemLove(s[3], s[5], s[7], s[9], true);
        if (is(s, "api", "m", "user", "*", "diary", "*", "page", "*", "unlove", "*")) return st.itemLove(s[3], s[5], s[7], s[9], false);
        if (is(s, "api", "m", "user", "*", "diary", "*", "page", "*", "comment", "*")) {
            return st.comment(b, s[3], s[5], s[7], s[9], r.p.get("comment"));
        }
        if (is(s, "api", "m", "diary", "*", "page", "*", "item", "*", "comment")) return st.comments(b, s[3], s[5], s[7]);
        if (is(s, "api", "m", "diary", "*", "public_follower")) return st.journalFollowers(b, s[3], false);
        if (is(s, "api", "m", "diary", "*", "private_follower")) return st.journalFollowers(b, s[3], true);
        // journal reads
        if (is(s, "api", "diary", "*")) return st.read(b, s[2], "anonymous", null);
        if (is(s, "api", "diary", "*", "visitor", "*")) return st.read(b, s[2], "visitor", s[4]);
        if (is(s, "api", "diary", "*", "bypass_privacy_check")) return st.read(b, s[2], "bypass", null);
        if (is(s, "api", "direct_diary", "*")) return st.read(b, s[2], "direct", null);
        if (is(s, "api", "v2", "public_diary")) return st.publicIds();
        if (is(s, "api", "v2", "diary", "*")) {
            Store.Journal j = st.journal(s[3]);
            return j == null || j.isPrivate() ? new com.google.gson.JsonArray() : st.summary(b, j, null);
        }
        return null;
    }

    /** GET /storage/...: a file from the data folder. */
    private Reply file(String[] s) throws IOException {
        File f = dataDir;
        for (int i = 1; i < s.length; i++) {
            if (s[i].isEmpty() || s[i].equals(".") || s[i].equals("..") || s[i].contains("\\")) f = null;
            if (f != null) f = new File(f, s[i]);
        }
        if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getPath() + File.separator)) {
            return html(404, Pages.message("Not found", "No such file."));
        }
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        InputStream in = new FileInputStream(f);
        try { return new Reply(200, type, Http.readAll(in)); } finally { in.close(); }
    }

    private static String join(String[] s) {
        StringBuilder b = new StringBuilder();
        for (String x : s) b.append(b.length() > 0 ? "/" : "").append(x);
        return b.toString();
    }

    /** For tests: the stored feedback, as JSON text. */
    public synchronized String feedbackJson() {
        synchronized (store) { return GSON.toJson(store.feedback); }
    }
}
