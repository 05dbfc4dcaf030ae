// A stand-in for the app's backend, written from the app's own calls (see stubs/server/README.md).
// This file holds the data (in memory, files in the data folder) and the logic of every endpoint.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import server.Http.Upload;

final class Store {
    /** A failure answered with an HTTP status other than 200 (callers that judge by status only). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String reason) { super(reason); this.code = code; }
    }

    static final class User {
        int id;
        String email, name, md5, gender = "", picture, loginMethod;
        final Set<Integer> following = new LinkedHashSet<Integer>();
    }

    static final class Comment {
        final int user; final String at, text;
        Comment(int user, String at, String text) { this.user = user; this.at = at; this.text = text; }
    }

    static final class Journal {
        int id, owner, views;
        String localId, name = "", about = "", status = "public", createdAt, cover;
        boolean removed;
        List<String> pageOrder;
        final LinkedHashMap<String, JsonObject> pages = new LinkedHashMap<String, JsonObject>();
        final Set<Integer> lovers = new LinkedHashSet<Integer>();
        final Set<Integer> publicFollowers = new LinkedHashSet<Integer>();
        final Set<Integer> privateFollowers = new LinkedHashSet<Integer>();
        final Map<String, Set<Integer>> itemLoves = new HashMap<String, Set<Integer>>();
        final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();

        boolean isPrivate() { return "private".equals(status); }
        boolean follows(int uid) { return publicFollowers.contains(uid) || privateFollowers.contains(uid); }
        boolean readableBy(User u) {
            return !isPrivate() || (u != null && (u.id == owner || follows(u.id)));
        }
        /** Stored pages in the journal's page order (pages not yet uploaded are left out). */
        List<String> pageIds() {
            List<String> ids = new ArrayList<String>();
            for (String id : pageOrder != null ? pageOrder : new ArrayList<String>(pages.keySet())) {
                if (pages.containsKey(id) && !ids.contains(id)) ids.add(id);
            }
            return ids;
        }
        String folder() { return "diary/user" + owner + "/" + id; }
    }

    final File dataDir;
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, Journal> journals = new LinkedHashMap<Integer, Journal>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final List<JsonObject> feedback = new ArrayList<JsonObject>();
    int nextUser = 1, nextJournal = 1;

    Store(File dataDir) { this.dataDir = dataDir; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            String h = new BigInteger(1, d).toString(16);
            while (h.length() < 32) h = "0" + h;
            return h;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("status", "ok"); return o; }

    static JsonObject fail(String reason) {
        JsonObject o = new JsonObject(); o.addProperty("status", "fail"); o.addProperty("reason", reason); return o;
    }

    static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

    /** Absolute URL of a stored file ("/storage/..."), or an outside URL kept as given. */
    static String url(String base, String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("/") ? base + Http.encodePath(path) : path;
    }

    // ---------------------------------------------------------------- users

    User user(String id) {
        try { return users.get(Integer.parseInt(id.trim())); } catch (NumberFormatException e) { return null; }
    }

    User needUser(String id) {
        User u = user(id);
        if (u == null) throw new Fail(404, "unknown user " + id);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    int followerCount(User u) {
        int n = 0;
        for (User o : users.values()) if (o.following.contains(u.id)) n++;
        return n;
    }

    /** DiaryJson.User. */
    JsonObject userJson(String base, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("picture", url(base, u.picture));
        o.addProperty("follower_count", String.valueOf(followerCount(u)));
        o.addProperty("following_user_count", String.valueOf(u.following.size()));
        return o;
    }

    /** api/m/user/{id}: the flat User plus "json", the same User as a string (X1). */
    JsonObject userWithJson(String base, User u) {
        JsonObject o = userJson(base, u);
        o.addProperty("json", o.toString());
        return o;
    }

    JsonArray usersJson(String base, Iterable<Integer> ids) {
        JsonArray a = new JsonArray();
        for (Integer id : ids) if (users.containsKey(id)) a.add(userJson(base, users.get(id)));
        return a;
    }

    JsonObject session(String base, User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(u.id));
        user.addProperty("name", u.name);
        user.addProperty("email", u.email);
        user.addProperty("picture", url(base, u.picture));
        user.addProperty("gender", u.gender);
        user.addProperty("followerCount", String.valueOf(followerCount(u)));
        user.addProperty("followingUserCount", String.valueOf(u.following.size()));
        JsonObject o = ok();
        o.addProperty("session", token);
        o.add("user", user);
        return o;
    }

    User newUser(String email, String name, String method) {
        User u = new User();
        u.id = nextUser++;
        u.email = email.trim();
        u.name = name.isEmpty() ? email.trim() : name;
        u.loginMethod = method;
        users.put(u.id, u);
        return u;
    }

    JsonObject signUp(String base, Map<String, String> p, Upload image) throws IOException {
        String email = str(p, "email"), name = str(p, "name"), password = str(p, "password");
        if (email.isEmpty() || !email.contains("@")) return fail("a valid email is required");
        if (name.isEmpty()) return fail("name is required");
        if (password.isEmpty()) return fail("password is required");
        if (byEmail(email) != null) return fail("email has already been registered");
        User u = newUser(email, name, "email");
        u.md5 = password.toLowerCase(); // the app sends md5(password) at sign-up (X3)
        u.gender = str(p, "gender");
        if (image != null && image.data.length > 0) {
            u.picture = save("profile/user" + u.id, System.currentTimeMillis() + ext(image.filename), image.data);
        } else if (str(p, "picture").startsWith("http")) {
            u.picture = str(p, "picture");
        }
        return session(base, u);
    }

    JsonObject logInEmail(String base, Map<String, String> p) {
        User u = byEmail(str(p, "email"));
        String password = p.get("password") == null ? "" : p.get("password");
        // The app sends the plain password at log-in: compare its md5 with the stored one (X3).
        if (u == null || u.md5 == null || !u.md5.equalsIgnoreCase(md5(password))) {
            return fail("email or password does not match");
        }
        return session(base, u);
    }

    /** Facebook and Google log-in: find the account by email, or create it. */
    JsonObject logInSocial(String base, Map<String, String> p, String method) {
        String email = str(p, "email");
        if (email.isEmpty()) return fail("email is required");
        User u = byEmail(email);
        if (u == null) {
            String name = str(p, "name");
            if (name.isEmpty()) name = (str(p, "first_name") + " " + str(p, "last_name")).trim();
            u = newUser(email, name, method);
            u.gender = str(p, "gender");
        }
        if ((u.picture == null || u.picture.isEmpty()) && str(p, "picture").startsWith("http")) {
            u.picture = str(p, "picture");
        }
        return session(base, u);
    }

    JsonObject verifyEmail(String email) {
        JsonObject o = new JsonObject();
        o.addProperty("status", !email.contains("@") ? "invalid" : byEmail(email) != null ? "taken" : "ok");
        return o;
    }

    JsonObject rename(String base, User u, String name) {
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "name is required");
        u.name = name.trim();
        JsonObject o = ok();
        o.add("user", userJson(base, u));
        return o;
    }

    JsonObject profileImage(String base, String uid, Upload image) throws IOException {
        User u = user(uid);
        if (u == null) return fail("unknown user " + uid);
        if (image == null || image.data.length == 0) return fail("profile_image is missing");
        u.picture = save("profile/user" + u.id, System.currentTimeMillis() + ext(image.filename), image.data);
        JsonObject o = ok();
        o.addProperty("picture", url(base, u.picture));
        return o;
    }

    JsonArray following(String base, String uid) {
        User u = user(uid);
        return u == null ? new JsonArray() : usersJson(base, u.following);
    }

    JsonArray followers(String base, String uid) {
        User u = user(uid);
        List<Integer> ids = new ArrayList<Integer>();
        if (u != null) for (User o : users.values()) if (o.following.contains(u.id)) ids.add(o.id);
        return usersJson(base, ids);
    }

    JsonObject followUser(String uid, String other, String action) {
        User u = user(uid), o = user(other);
        if ("status".equals(action)) {
            JsonObject r = ok();
            r.addProperty("follow_status", u != null && o != null && u.following.contains(o.id) ? "1" : "0");
            return r;
        }
        if (u == null || o == null) throw new Fail(404, "unknown user");
        if ("follow".equals(action)) {
            if (u.id == o.id) throw new Fail(400, "cannot follow oneself");
            u.following.add(o.id);
        } else {
            u.following.remove(o.id);
        }
        JsonObject r = ok();
        r.addProperty("follow_status", u.following.contains(o.id) ? "1" : "0");
        return r;
    }

    JsonObject feedback(String uid, Map<String, String> p) {
        JsonObject f = new JsonObject();
        f.addProperty("user_id", uid);
        f.addProperty("type", str(p, "type"));
        f.addProperty("rating", str(p, "rating"));
        f.addProperty("comment", str(p, "comment"));
        f.addProperty("created_at", now());
        feedback.add(f);
        JsonObject o = ok();
        o.addProperty("feedback_count", feedback.size());
        return o;
    }

    // ---------------------------------------------------------------- journals: reading

    Journal journal(String id) {
        try {
            Journal j = journals.get(Integer.parseInt(id.trim()));
            return j == null || j.removed ? null : j;
        } catch (NumberFormatException e) { return null; }
    }

    Journal needJournal(String id) {
        Journal j = journal(id);
        if (j == null) throw new Fail(404, "journal not found");
        return j;
    }

    List<Journal> journalsOf(int owner) {
        List<Journal> list = new ArrayList<Journal>();
        for (Journal j : journals.values()) if (j.owner == owner && !j.removed) list.add(0, j);
        return list;
    }

    /** DiaryJson: summary with counts computed from the stored pages. */
    JsonObject summary(String base, Journal j, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(j.id));
        o.addProperty("name", j.name);
        o.addProperty("description", j.about);
        if (j.cover != null) o.addProperty("picUri", url(base, j.cover));
        o.addProperty("createDate", j.createdAt);
        o.addProperty("view_count", j.views);
        o.addProperty("status", j.isPrivate() ? "private" : "public");
        o.addProperty("invite_follow", String.valueOf(j.isPrivate() && viewer != null && j.readableBy(viewer)));
        Set<String> days = new LinkedHashSet<String>(), places = new LinkedHashSet<String>();
        int photos = 0;
        for (String pid : j.pageIds()) {
            JsonObject page = j.pages.get(pid);
            String date = s(page, "creationDate");
            if (date.length() >= 10) days.add(date.substring(0, 10));
            addPlace(places, obj(page, "location"));
            for (JsonObject item : items(page)) {
                addPlace(places, obj(item, "location"));
                for (JsonObject sub : subItems(item)) { photos++; addPlace(places, obj(sub, "location")); }
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("day_count", days.size());
        meta.addProperty("location_count", places.size());
        meta.addProperty("photo_count", photos);
        o.add("meta_info", meta);
        o.addProperty("user_id", j.owner);
        User owner = users.get(j.owner);
        if (owner != null) o.add("user", userJson(base, owner));
        return o;
    }

    JsonArray summaries(String base, List<Journal> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Journal j : list) a.add(summary(base, j, viewer));
        return a;
    }

    JsonArray publicIds() {
        JsonArray a = new JsonArray();
        List<Journal> list = new ArrayList<Journal>(journals.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Journal j = list.get(i);
            if (!j.removed && !j.isPrivate() && !j.pages.isEmpty()) a.add(j.id);
        }
        return a;
    }

    /** MobileDiaryJson: the full journal as the readers expect it. */
    JsonObject full(String base, Journal j) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(j.id));
        o.addProperty("name", j.name);
        o.addProperty("about", j.about);
        JsonObject cover = new JsonObject();
        cover.addProperty("local_source", url(base, j.cover));
        o.add("cover", cover);
        o.addProperty("created_at", j.createdAt);
        o.addProperty("user_id", j.owner);
        o.addProperty("view_count", j.views);
        o.addProperty("love_count", j.lovers.size());
        o.add("love_users", usersJson(base, j.lovers));
        JsonArray pages = new JsonArray();
        for (String pid : j.pageIds()) {
            JsonObject page = j.pages.get(pid);
            JsonObject p = new JsonObject();
            p.addProperty("id", pid);
            JsonObject time = new JsonObject();
            time.addProperty("date", s(page, "creationDate").isEmpty() ? j.createdAt : s(page, "creationDate"));
            time.addProperty("timezone_type", 3);
            time.addProperty("timezone", java.util.TimeZone.getDefault().getID());
            p.add("created_time", time);
            JsonObject place = place(obj(page, "location"));
            if (place != null) p.add("place", place);
            JsonArray items = new JsonArray();
            int n = 0;
            for (JsonObject item : items(page)) {
                JsonObject it = new JsonObject();
                String iid = s(item, "id").isEmpty() ? s(item, "itemId") : s(item, "id");
                it.addProperty("id", iid.isEmpty() ? pid + "_" + n : iid);
                n++;
                if ("image".equals(s(item, "type"))) {
                    it.addProperty("type", "image");
                    if (!s(item, "text").isEmpty()) it.addProperty("text", s(item, "text"));
                    JsonArray subs = new JsonArray();
                    for (JsonObject sub : subItems(item)) {
                        String path = "/storage/" + j.folder() + "/page." + pid + "/" + safeName(baseName(s(sub, "uri")));
                        JsonObject img = new JsonObject();
                        img.addProperty("source", url(base, path));
                        int[] size = imageSize(new File(dataDir, path.substring("/storage/".length())));
                        img.addProperty("width", size[0]);
                        img.addProperty("height", size[1]);
                        JsonObject si = new JsonObject();
                        si.add("local_image", img);
                        si.add("text", sub.has("text") ? sub.get("text") : null);
                        JsonObject sp = place(obj(sub, "location"));
                        if (sp != null) si.add("place", sp);
                        subs.add(si);
                    }
                    it.add("sub_items", subs);
                } else {
                    it.addProperty("type", "text");
                    it.addProperty("text", s(item, "text"));
                }
                items.add(it);
            }
            p.add("items", items);
            pages.add(p);
        }
        o.add("pages", pages);
        return o;
    }

    /** api/diary/... reads: the full journal, or [] when it is missing or not visible (X2). */
    JsonElement read(String base, String did, String how, String vid) {
        Journal j = journal(did);
        User viewer = vid == null ? null : user(vid);
        if (j == null) return new JsonArray();
        boolean visible = "bypass".equals(how) || "direct".equals(how) || j.readableBy(viewer);
        if (!visible) return new JsonArray();
        if (!"direct".equals(how) && (viewer == null || viewer.id != j.owner)) j.views++;
        return full(base, j);
    }

    // ---------------------------------------------------------------- love, follow, comments

    JsonObject journalAction(String uid, String did, String action) {
        User u = user(uid);
        Journal j = journal(did);
        JsonObject o = ok();
        if (action.equals("love_status") || action.equals("follow_status")) {
            boolean on = u != null && j != null && (action.startsWith("love") ? j.lovers.contains(u.id) : j.follows(u.id));
            o.addProperty(action, on ? 1 : 0);
            return o;
        }
        if (u == null) throw new Fail(404, "unknown user " + uid);
        if (j == null) throw new Fail(404, "journal not found");
        if (action.equals("love")) j.lovers.add(u.id);
        else if (action.equals("unlove")) j.lovers.remove(u.id);
        else if (action.equals("follow")) { j.privateFollowers.remove(u.id); j.publicFollowers.add(u.id); }
        else if (action.equals("follow_private")) { j.publicFollowers.remove(u.id); j.privateFollowers.add(u.id); }
        else if (action.equals("unfollow")) { j.publicFollowers.remove(u.id); j.privateFollowers.remove(u.id); }
        else throw new Fail(404, "unknown action " + action);
        o.addProperty("love_status", j.lovers.contains(u.id) ? 1 : 0);
        o.addProperty("follow_status", j.follows(u.id) ? 1 : 0);
        o.addProperty("love_count", j.lovers.size());
        return o;
    }

    JsonObject itemLove(String uid, String did, String pid, String iid, boolean love) {
        User u = needUser(uid);
        Journal j = needJournal(did);
        String key = pid + "/" + iid;
        Set<Integer> set = j.itemLoves.get(key);
        if (set == null) j.itemLoves.put(key, set = new LinkedHashSet<Integer>());
        if (love) set.add(u.id); else set.remove(u.id);
        JsonObject o = ok();
        o.addProperty("love_status", love ? 1 : 0);
        o.addProperty("love_count", set.size());
        return o;
    }

    JsonObject comment(String base, String uid, String did, String pid, String iid, String text) {
        User u = needUser(uid);
        Journal j = needJournal(did);
        if (text == null || text.trim().isEmpty()) throw new Fail(400, "comment is empty");
        String key = pid + "/" + iid;
        List<Comment> list = j.comments.get(key);
        if (list == null) j.comments.put(key, list = new ArrayList<Comment>());
        list.add(new Comment(u.id, now(), text));
        return comments(base, did, pid, iid);
    }

    /** MobileCommentJson. */
    JsonObject comments(String base, String did, String pid, String iid) {
        Journal j = needJournal(did);
        JsonArray a = new JsonArray();
        List<Comment> list = j.comments.get(pid + "/" + iid);
        if (list != null) for (Comment c : list) {
            JsonObject o = new JsonObject();
            User u = users.get(c.user);
            if (u != null) o.add("user", userJson(base, u));
            o.addProperty("created_at", c.at);
            o.addProperty("comment", c.text);
            a.add(o);
        }
        JsonObject o = ok();
        o.add("comment", a);
        return o;
    }

    JsonArray journalFollowers(String base, String did, boolean privateOnes) {
        Journal j = journal(did);
        if (j == null) return new JsonArray();
        return usersJson(base, privateOnes ? j.privateFollowers : j.publicFollowers);
    }

    // ---------------------------------------------------------------- journals: the upload zips

    static final Pattern PAGE_ENTRY = Pattern.compile("page\\.([^/]+)/(.+)");

    /**
     * POST api/m/user/{uid}/diary with the zip "uploaded_file". Three kinds: a removed journal
     * (status "removed"), journal info (diary json + cover at the root), a page change (diary json
     * + page.P/page.P.json + page.P/images). Idempotent per (user, local id, page) (X12).
     */
    JsonObject upload(String base, String uid, Map<String, String> p, Upload zip) throws IOException {
        User u = user(uid);
        if (u == null) return fail("unknown user " + uid);
        if (zip == null || zip.data.length == 0) return fail("uploaded_file is missing");
        String diaryText = null, localId = null;
        Map<String, byte[]> rootFiles = new LinkedHashMap<String, byte[]>();
        Map<String, String> pageJson = new LinkedHashMap<String, String>();
        Map<String, Map<String, byte[]>> pageFiles = new LinkedHashMap<String, Map<String, byte[]>>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.data));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName().replace('\\', '/');
                byte[] data = Http.readAll(in);
                Matcher m = PAGE_ENTRY.matcher(name);
                if (m.matches()) {
                    String pid = m.group(1), file = lastSegment(m.group(2));
                    if (file.equals("page." + pid + ".json")) pageJson.put(pid, new String(data, "UTF-8"));
                    else {
                        if (!pageFiles.containsKey(pid)) pageFiles.put(pid, new LinkedHashMap<String, byte[]>());
                        pageFiles.get(pid).put(file, data);
                    }
                } else if (!name.contains("/") && name.startsWith("diary.") && name.endsWith(".json")) {
                    diaryText = new String(data, "UTF-8");
                    localId = name.substring("diary.".length(), name.length() - ".json".length());
                } else if (!name.contains("/")) {
                    rootFiles.put(name, data);
                }
            }
        } catch (IOException e) {
            return fail("uploaded_file is not a readable zip: " + e.getMessage());
        } finally {
            in.close();
        }
        if (diaryText == null) return fail("the zip holds no diary.<id>.json");
        JsonObject diary = null;
        try {
            JsonElement el = new JsonParser().parse(diaryText);
            if (el.isJsonObject()) diary = el.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // the removed-journal json is plain reflective Gson output; only id and status matter
        }
        boolean removed = diary != null ? "removed".equals(s(diary, "status"))
                : diaryText.replace(" ", "").contains("\"status\":\"removed\"");
        if (diary == null && !removed) return fail("diary json cannot be read");

        Journal j = null;
        for (Journal x : journals.values()) if (x.owner == u.id && x.localId.equals(localId)) j = x;
        if (j == null) {
            j = new Journal();
            j.id = nextJournal++;
            j.owner = u.id;
            j.localId = localId;
            j.createdAt = now();
            journals.put(j.id, j);
        }
        if (removed) {
            j.removed = true;
        } else {
            j.removed = false;
            if (diary.has("name")) j.name = s(diary, "name");
            if (diary.has("description")) j.about = s(diary, "description");
            if (diary.has("status")) j.status = "private".equals(s(diary, "status")) ? "private" : "public";
            if (!s(diary, "creationDate").isEmpty()) j.createdAt = s(diary, "creationDate");
            if (diary.has("pages") && diary.get("pages").isJsonArray()) {
                j.pageOrder = new ArrayList<String>();
                for (JsonElement pe : diary.getAsJsonArray("pages")) {
                    if (pe.isJsonObject() && !s(pe.getAsJsonObject(), "id").isEmpty()) {
                        j.pageOrder.add(s(pe.getAsJsonObject(), "id"));
                    }
                }
            }
            String coverName = baseName(s(diary, "coverUri"));
            if (!rootFiles.isEmpty()) {
                String pick = rootFiles.containsKey(coverName) ? coverName : rootFiles.keySet().iterator().next();
                j.cover = save(j.folder(), pick, rootFiles.get(pick));
            } else if (pageJson.isEmpty() && coverName.isEmpty()) {
                j.cover = null; // journal info without any cover
            }
            for (Map.Entry<String, String> e : pageJson.entrySet()) {
                JsonElement el = new JsonParser().parse(e.getValue());
                if (!el.isJsonObject()) continue;
                JsonObject old = j.pages.get(e.getKey());
                JsonObject page = old == null ? new JsonObject() : old;
                for (Map.Entry<String, JsonElement> kv : el.getAsJsonObject().entrySet()) page.add(kv.getKey(), kv.getValue());
                j.pages.put(e.getKey(), page);
                if (j.pageOrder != null && !j.pageOrder.contains(e.getKey())) j.pageOrder.add(e.getKey());
            }
            for (Map.Entry<String, Map<String, byte[]>> e : pageFiles.entrySet()) {
                for (Map.Entry<String, byte[]> f : e.getValue().entrySet()) {
                    save(j.folder() + "/page." + e.getKey(), f.getKey(), f.getValue());
                }
            }
        }
        JsonObject web = new JsonObject();
        web.addProperty("web_diary_id", String.valueOf(j.id));
        web.addProperty("user_id", String.valueOf(u.id));
        web.addProperty("cover_url", j.cover == null ? "" : url(base, j.cover));
        JsonObject o = ok();
        o.add("web_diary", web);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** Writes a file under the data folder and gives its "/storage/..." path. */
    String save(String folder, String name, byte[] data) throws IOException {
        String safe = safeName(name);
        File dir = new File(dataDir, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        OutputStream out = new FileOutputStream(new File(dir, safe));
        try { out.write(data); } finally { out.close(); }
        return "/storage/" + folder + "/" + safe;
    }

    /** The name a stored file gets (also used to build its URL again). */
    static String safeName(String name) {
        String safe = lastSegment(name).replaceAll("[\\\\:*?\"<>|]", "_");
        return safe.isEmpty() || safe.startsWith(".") ? "file" + safe : safe;
    }

    static String lastSegment(String path) {
        return path == null ? "" : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** File name of a uri, like new File(Uri.parse(uri).getPath()).getName() (decoded). */
    static String baseName(String uri) {
        if (uri == null) return "";
        String s = uri;
        int cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        return Http.decode(lastSegment(s), false);
    }

    static String ext(String filename) {
        String n = lastSegment(filename);
        int dot = n.lastIndexOf('.');
        String e = dot < 0 ? "" : n.substring(dot).toLowerCase();
        return e.matches("\\.[a-z0-9]{1,5}") ? e : ".jpg";
    }

    static int[] imageSize(File f) {
        if (!f.isFile()) return new int[] {0, 0};
        try {
            ImageInputStream in = ImageIO.createImageInputStream(f);
            try {
                java.util.Iterator<ImageReader> it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) return new int[] {0, 0};
                ImageReader r = it.next();
                r.setInput(in);
                int[] size = {r.getWidth(0), r.getHeight(0)};
                r.dispose();
                return size;
            } finally { in.close(); }
        } catch (Exception e) {
            return new int[] {0, 0};
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static double d(JsonObject o, String k) {
        try { return o.get(k).getAsDouble(); } catch (RuntimeException e) { return 0; }
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static List<JsonObject> list(JsonObject o, String... keys) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || !e.isJsonArray()) continue;
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
            break;
        }
        return out;
    }

    static List<JsonObject> items(JsonObject page) { return list(page, "itemList", "items"); }

    static List<JsonObject> subItems(JsonObject item) {
        return "image".equals(s(item, "type")) ? list(item, "subItem", "sub_items") : new ArrayList<JsonObject>();
    }

    /** The app's Location {lat,lng,name} as MobileDiaryJson.Place, or null when it is empty. */
    static JsonObject place(JsonObject loc) {
        if (loc == null) return null;
        double lat = d(loc, "lat"), lng = d(loc, "lng");
        String name = s(loc, "name");
        if (lat == 0 && lng == 0 && name.isEmpty()) return null;
        JsonObject l = new JsonObject();
        l.addProperty("city", "");
        l.addProperty("country", "");
        l.addProperty("latitude", lat);
        l.addProperty("longitude", lng);
        l.addProperty("zip", "");
        JsonObject p = new JsonObject();
        p.addProperty("id", lat + "," + lng);
        p.addProperty("name", name);
        p.add("location", l);
        return p;
    }

    static void addPlace(Set<String> places, JsonObject loc) {
        JsonObject p = place(loc);
        if (p != null) places.add(s(p, "name").isEmpty() ? s(p, "id") : s(p, "name"));
    }

    /** Plain text lines of a journal (web page, travelbook, PDF). */
    List<String[]> textLines(Journal j) {
        List<String[]> out = new ArrayList<String[]>();
        for (String pid : j.pageIds()) {
            JsonObject page = j.pages.get(pid);
            JsonObject pl = place(obj(page, "location"));
            String head = s(page, "creationDate") + (pl != null && !s(pl, "name").isEmpty() ? "  " + s(pl, "name") : "");
            out.add(new String[] {"h", head.trim(), pid});
            for (JsonObject item : items(page)) {
                if (!s(item, "text").isEmpty()) out.add(new String[] {"t", s(item, "text"), pid});
                for (JsonObject sub : subItems(item)) {
                    out.add(new String[] {"i", Http.encodePath("/storage/" + j.folder() + "/page." + pid + "/" + safeName(baseName(s(sub, "uri")))), pid});
                }
            }
        }
        return out;
    }
}
