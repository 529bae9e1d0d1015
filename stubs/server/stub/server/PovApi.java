// Stand-in for the app's server (the api_url setting, io.pov.api.API and the photo upload of
// PovUploaderService): users made by login per provider+uid, access tokens checked on every other
// call, follows and friend requests (users are private unless they say otherwise), best friends,
// blocks, pov requests, photos and the image files, feed, likes, comments, notifications made from
// what users did, contact groups, search, profiles, preferences, invites and phone numbers. State is
// in memory; one lock guards it.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PovApi {
    private static final String BASE = "http://" + HostRouting.APP_HOST;
    private static final String[] PREFS = {"notif_friend_request", "notif_ping", "notif_pov", "notif_nice", "notif_comment", "notif_friend_joined"};
    private static final int NEW_FOLLOWER = 1, POV_RECEIVED = 2, POV_LIKED = 4, FRIEND_ACCEPTED = 7, COMMENT = 8, FRIEND_REQUEST = 9, FRIEND_JOINED = 10;
    private static final byte[] AVATAR = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();

    static class User { int id; String name, email, phone, pendingPhone, code; boolean isPrivate = true; long joined; Map<String, Integer> prefs = new LinkedHashMap<>(); }
    static class Photo { int id, author; long ts; String key, location; byte[] jpeg; boolean isPrivate; Set<Integer> audience = new HashSet<>(); List<Integer> askedBy = new ArrayList<>(); Set<Integer> likers = new HashSet<>(); }
    /** A follow request or a pov request: from asks to. */
    static class Ask { int id, from, to; long ts; Ask(int id, int from, int to) { this.id = id; this.from = from; this.to = to; ts = now(); } }
    static class Note { int id, user, type, sender, pov; long ts; String message; }
    static class Fail extends RuntimeException { final int code; final Object body; Fail(int code, Object body) { super(String.valueOf(body)); this.code = code; this.body = body; } }
    static class Call { HttpExchange ex; Matcher m; Map<String, String> q = new HashMap<>(); byte[] raw; JsonObject body; User me; int id(int g) { return Integer.parseInt(m.group(g)); } }
    interface Handler { Object handle(Call c) throws Exception; }

    private static final Object LOCK = new Object();
    private static int nextId = 1;
    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<String, Integer> identities = new HashMap<>(), tokens = new HashMap<>();
    private static final Map<Long, Long> follows = new HashMap<>();
    private static final Set<Long> bests = new HashSet<>(), blocks = new HashSet<>();
    private static final List<Ask> followRequests = new ArrayList<>(), povRequests = new ArrayList<>();
    private static final List<Photo> photos = new ArrayList<>();
    private static final List<Note> notes = new ArrayList<>();
    private static final List<String[]> invites = new ArrayList<>(); // inviter id, then the invitee's emails and phone digits
    private static final List<Object[]> routes = new ArrayList<>();

    static void register(HttpServer server) {
        routes.clear();
        route("POST", "/users", false, PovApi::login);
        route("GET", "/users", true, c -> map("users", contacts(c.me, others(c.me))));
        route("GET", "/users/(\\d+)/contacts", true, PovApi::contactGroups);
        route("POST", "/users/(\\d+)/match", true, PovApi::match);
        route("GET", "/users/(\\d+)/feed", true, PovApi::feed);
        route("GET", "/users/(\\d+)/profile_info", true, PovApi::profileInfo);
        route("GET", "/users/(\\d+)/profile_contacts", true, PovApi::profileContacts);
        route("PUT", "/users/(\\d+)", true, PovApi::updateUser);
        route("GET", "/users/(\\d+)/preferences", true, c -> map("preferences", self(c).prefs));
        route("GET", "/users/(\\d+)/requests", true, c -> map("users_ids", asks(povRequests, self(c).id, 0, false)));
        route("GET", "/users/(\\d+)/notifications", true, PovApi::notifications);
        route("GET", "/users/(\\d+)/follow_requests", true, PovApi::followRequests);
        route("GET", "/users/(\\d+)/follow_requests/(\\d+)/(accept|dismiss)", true, PovApi::answerFollowRequest);
        route("POST", "/pov_requests", true, c -> map("pov_requests", List.of(ask(c.me, c.body))));
        route("POST", "/pov_requests/create_many", true, PovApi::askMany);
        route("POST", "/users/(\\d+)/follows", true, c -> follow(c.me, user(c.id(1))));
        route("POST", "/users/(\\d+)/follows/create_multiple", true, PovApi::followMany);
        route("DELETE", "/users/(\\d+)/follows/(\\d+)", true, PovApi::unfollow);
        route("POST", "/users/(\\d+)/(block|unblock|best|unbest)", true, PovApi::mark);
        route("POST", "/povs/(\\d+)/(like|unlike)", true, PovApi::like);
        route("POST", "/povs/(\\d+)/comments", true, PovApi::comment);
        route("POST", "/povs", true, PovApi::upload);
        route("POST", "/users/(\\d+)/invite", true, PovApi::invite);
        route("GET", "/users/(\\d+)/invite_page", true, c -> map("permalink", BASE + "/invite/" + self(c).id,
                "message", "Join me on Pov: " + BASE + "/invite/" + self(c).id));
        // Invites go out as SMS from the phone (0) until the user's number is verified; then the
        // server sends them (1).
        route("GET", "/users/(\\d+)/invite_mode", true, c -> map("mode", self(c).phone != null ? 1 : 0));
        route("GET", "/search/contacts", true, PovApi::search);
        route("GET", "/images/(\\w+)\\.jpg", false, c -> image(c));
        route("GET", "/avatars/(\\d+)(_large)?\\.png", false, c -> AVATAR);
        route("GET", "/assets/stunt/\\w+\\.jpg", false, c -> AVATAR); // onboarding's sample person and photo
        route("GET", "/invite/(\\d+)", false, c -> "Join " + user(c.id(1)).name + " on Pov.");
        server.createContext("/", PovApi::serve);
    }

    // --- Hooks for tests and the start: read from any class loader (JDK types only) ---

    /** The bodies POST /users received, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> logins() {
        return (List<Map<String, Object>>) shared("logins");
    }

    /** The code sent (here: printed) to a phone number that was submitted, or null. */
    @SuppressWarnings("unchecked")
    public static String phoneCode(String phoneNumber) {
        return ((Map<String, String>) (Map<?, ?>) shared("phoneCodes")).get(phoneNumber);
    }

    private static Object shared(String name) {
        synchronized (System.getProperties()) {
            String key = "pov.stub.api." + name;
            Object o = System.getProperties().get(key);
            if (o == null) {
                o = name.equals("logins") ? Collections.synchronizedList(new ArrayList<>()) : Collections.synchronizedMap(new HashMap<>());
                System.getProperties().put(key, o);
            }
            return o;
        }
    }

    // --- Routing ---

    private static void route(String method, String regex, boolean auth, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(regex), auth, h});
    }

    private static void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        try {
            result = dispatch(ex);
        } catch (Fail f) {
            code = f.code;
            result = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = "server error: " + e;
        }
        byte[] bytes;
        String type;
        if (result instanceof byte[]) {
            bytes = (byte[]) result;
            type = bytes.length > 1 && bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
        } else if (result instanceof String) {
            bytes = ((String) result).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            bytes = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        for (Object[] r : routes) {
            Matcher m = ((Pattern) r[1]).matcher(path);
            if (!r[0].equals(ex.getRequestMethod()) || !m.matches()) continue;
            Call c = new Call();
            c.ex = ex;
            c.m = m;
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) c.q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            c.raw = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/json") && c.raw.length > 0) {
                JsonElement e = new JsonParser().parse(new String(c.raw, StandardCharsets.UTF_8));
                c.body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            if (c.body == null) c.body = new JsonObject();
            synchronized (LOCK) {
                if ((Boolean) r[2]) {
                    Integer id = tokens.get(c.q.get("access_token"));
                    if (id == null) throw new Fail(401, "invalid access token");
                    c.me = users.get(id);
                }
                return ((Handler) r[3]).handle(c);
            }
        }
        throw new Fail(404, "no such endpoint: " + ex.getRequestMethod() + " " + path);
    }

    // --- Users and sessions ---

    private static Object login(Call c) {
        logins().add(GSON.fromJson(c.body, Map.class));
        String provider = str(c.body, "provider"), uid = str(c.body, "uid"), token = str(c.body, "oauth_token");
        if (provider == null || uid == null) throw new Fail(400, map("error", map("type", "InvalidRequest", "message", "provider and uid are required")));
        if (token == null || token.isEmpty()) throw new Fail(401, map("error", map("type", "OAuthException", "message", "Invalid OAuth access token")));
        Integer id = identities.get(provider + ":" + uid);
        JsonObject linked = c.body.has("linked_identity") ? c.body.getAsJsonObject("linked_identity") : null;
        String linkedKey = linked == null ? null : str(linked, "provider") + ":" + str(linked, "uid");
        if (id == null && linkedKey != null) id = identities.get(linkedKey);
        boolean exists = id != null;
        User u;
        if (exists) {
            u = users.get(id);
        } else {
            u = new User();
            u.id = nextId++;
            u.joined = now();
            u.email = str(c.body, "email");
            u.name = str(c.body, "name") != null ? str(c.body, "name") : u.email != null ? u.email.split("@")[0] : "User " + u.id;
            for (String p : PREFS) u.prefs.put(p, 3);
            users.put(u.id, u);
            joined(u, u.email);
        }
        identities.put(provider + ":" + uid, u.id);
        if (linkedKey != null) identities.put(linkedKey, u.id);
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, u.id);
        boolean hasFriends = false;
        for (long k : follows.keySet()) hasFriends |= (int) (k >> 32) == u.id;
        return map("id", u.id, "name", u.name, "avatar_url", avatar(u, false), "access_token", accessToken,
                "exists", exists, "has_friends", hasFriends, "autofriend", false);
    }

    /** Tells inviters that someone they invited (by email or phone) joined. */
    private static void joined(User u, String address) {
        if (address == null) return;
        for (Iterator<String[]> it = invites.iterator(); it.hasNext(); ) {
            String[] inv = it.next();
            int inviter = Integer.parseInt(inv[0]);
            for (int i = 1; i < inv.length; i++) {
                if (inv[i].equalsIgnoreCase(address) && inviter != u.id) {
                    notify(inviter, FRIEND_JOINED, u.id, 0, null);
                    it.remove();
                    break;
                }
            }
        }
    }

    private static Object updateUser(Call c) {
        User u = self(c);
        if (c.body.has("user")) {
            JsonObject s = c.body.getAsJsonObject("user");
            for (String p : PREFS) if (s.has(p)) u.prefs.put(p, s.get(p).getAsInt());
            if (s.has("private")) u.isPrivate = s.get("private").getAsBoolean();
            if (s.has("name")) u.name = s.get("name").getAsString();
        }
        if (c.body.has("phone_number")) {
            u.pendingPhone = c.body.get("phone_number").getAsString();
            u.code = String.format("%04d", RANDOM.nextInt(10000));
            ((Map<String, String>) (Map<?, ?>) shared("phoneCodes")).put(u.pendingPhone, u.code);
            System.out.println("[stub server] SMS to " + u.pendingPhone + ": your Pov code is " + u.code);
        }
        if (c.body.has("phone_conf")) {
            if (u.code == null || !u.code.equals(c.body.get("phone_conf").getAsString())) throw new Fail(422, "wrong verification code");
            u.phone = u.pendingPhone;
            u.code = null;
            joined(u, digits(u.phone));
        }
        return map("success", true, "phone_number", u.phone != null ? u.phone : u.pendingPhone,
                "phone_verified", u.phone != null, "preferences", u.prefs);
    }

    private static Object match(Call c) {
        Set<String> wanted = new HashSet<>();
        self(c);
        strings(c.body, wanted);
        List<User> found = new ArrayList<>();
        for (User u : others(c.me)) {
            if ((u.email != null && wanted.contains(u.email.toLowerCase())) || (u.phone != null && wanted.contains(digits(u.phone)))) found.add(u);
        }
        return map("users", contacts(c.me, found));
    }

    // --- Contacts ---

    private static Object contactGroups(Call c) {
        User me = self(c);
        List<User> following = new ArrayList<>(), best = new ArrayList<>(), recent = new ArrayList<>(), popular = new ArrayList<>(),
                common = new ArrayList<>(), featured = new ArrayList<>();
        Map<Integer, Integer> likes = new HashMap<>();
        for (Photo p : photos) likes.merge(p.author, p.likers.size(), Integer::sum);
        for (User u : others(me)) {
            if (follows(me.id, u.id)) {
                following.add(u);
                if (bests.contains(k(me.id, u.id))) best.add(u);
                if (now() - follows.get(k(me.id, u.id)) < 7 * 24 * 3600) recent.add(u);
                if (likes.getOrDefault(u.id, 0) > 0) popular.add(u);
            } else if (follows(u.id, me.id)) {
                common.add(u);
            } else {
                featured.add(u);
            }
        }
        recent.sort((a, b) -> Long.compare(follows.get(k(me.id, b.id)), follows.get(k(me.id, a.id))));
        popular.sort((a, b) -> likes.get(b.id) - likes.get(a.id));
        Collections.reverse(featured);
        return map("best", contacts(me, best), "popular", contacts(me, head(popular, 5)), "recent", contacts(me, head(recent, 5)),
                "following", contacts(me, following), "common", contacts(me, common), "featured", contacts(me, head(featured, 20)));
    }

    private static Object search(Call c) {
        String q = c.q.getOrDefault("q", "").trim().toLowerCase();
        List<User> found = new ArrayList<>();
        for (User u : others(c.me)) if (!q.isEmpty() && u.name.toLowerCase().contains(q)) found.add(u);
        return map("contacts", contacts(c.me, found));
    }

    private static Object profileInfo(Call c) {
        User me = c.me, u = user(c.id(1));
        Map<String, Object> m = contact(me, u);
        Ask request = find(followRequests, u.id, me.id);
        m.put("follow_requested", request != null);
        if (request != null) m.put("follow_request_id", request.id);
        m.put("blocked", blocks.contains(k(me.id, u.id)));
        Photo last = null;
        for (Photo p : photos) if (p.author == u.id && visible(p, me.id)) last = p;
        if (last != null) {
            m.put("last_pov_id", last.id);
            m.put("last_pov_url", imageUrl(last));
            m.put("last_pov_thumb_url", imageUrl(last));
            m.put("last_pov_location", location(last));
            m.put("last_pov_timestamp", last.ts);
            m.put("last_pov_liked", last.likers.contains(me.id));
        }
        return m;
    }

    private static Object profileContacts(Call c) {
        User u = user(c.id(1));
        List<User> friends = new ArrayList<>();
        for (User f : users.values()) if (follows(u.id, f.id) && !blocked(c.me.id, f.id)) friends.add(f);
        return map("friends", contacts(c.me, friends));
    }

    // --- Follows, friend requests, blocks, best friends ---

    private static Map<String, Object> follow(User me, User u) {
        if (me.id == u.id) throw new Fail(400, "cannot follow yourself");
        if (blocks.contains(k(u.id, me.id))) return map("blocked", true, "follow", false, "follow_request_sent", false);
        if (!follows(me.id, u.id)) {
            if (u.isPrivate) {
                if (find(followRequests, me.id, u.id) == null) {
                    Ask r = new Ask(nextId++, me.id, u.id);
                    followRequests.add(r);
                    notify(u.id, FRIEND_REQUEST, me.id, 0, null);
                }
            } else {
                follows.put(k(me.id, u.id), now());
                notify(u.id, NEW_FOLLOWER, me.id, 0, null);
            }
        }
        return map("id", u.id, "follow", follows(me.id, u.id), "follow_request_sent", find(followRequests, me.id, u.id) != null, "blocked", false);
    }

    private static Object followMany(Call c) {
        List<Object> results = new ArrayList<>();
        for (JsonElement id : array(c.body, "ids")) results.add(follow(self(c), user(id.getAsInt())));
        return map("follows", results);
    }

    private static Object unfollow(Call c) {
        User me = self(c);
        int other = c.id(2);
        follows.remove(k(me.id, other));
        bests.remove(k(me.id, other));
        followRequests.remove(find(followRequests, me.id, other));
        return map("id", other, "follow", false, "follow_request_sent", false);
    }

    private static Object followRequests(Call c) {
        List<Object> list = new ArrayList<>();
        for (Ask r : followRequests) {
            if (r.to != self(c).id) continue;
            list.add(map("id", r.id, "timestamp", r.ts, "sender_id", r.from, "sender", contact(c.me, users.get(r.from))));
        }
        return map("follow_requests", list);
    }

    /** Accepting makes both users friends: each follows the other. */
    private static Object answerFollowRequest(Call c) {
        User me = self(c);
        Ask r = null;
        for (Ask a : followRequests) if (a.id == c.id(2) && a.to == me.id) r = a;
        if (r == null) throw new Fail(404, "no such follow request");
        followRequests.remove(r);
        if (c.m.group(3).equals("accept")) {
            follows.put(k(r.from, me.id), now());
            follows.putIfAbsent(k(me.id, r.from), now());
            followRequests.remove(find(followRequests, me.id, r.from));
            notify(r.from, FRIEND_ACCEPTED, me.id, 0, null);
        }
        return map("success", true, "sender", contact(me, users.get(r.from)));
    }

    private static Object mark(Call c) {
        User me = c.me, u = user(c.id(1));
        long key = k(me.id, u.id);
        switch (c.m.group(2)) {
            case "block":
                blocks.add(key);
                for (long kk : new long[]{key, k(u.id, me.id)}) {
                    follows.remove(kk);
                    bests.remove(kk);
                }
                followRequests.removeIf(r -> (r.from == me.id && r.to == u.id) || (r.from == u.id && r.to == me.id));
                povRequests.removeIf(r -> (r.from == me.id && r.to == u.id) || (r.from == u.id && r.to == me.id));
                break;
            case "unblock":
                blocks.remove(key);
                break;
            case "best":
                if (!follows(me.id, u.id)) return map("success", false);
                bests.add(key);
                break;
            default:
                bests.remove(key);
        }
        return map("success", true);
    }

    // --- Pov requests ---

    private static Object askMany(Call c) {
        List<Object> made = new ArrayList<>();
        for (JsonElement e : array(c.body, "pov_requests")) made.add(ask(c.me, e.getAsJsonObject()));
        return map("pov_requests", made);
    }

    /** The signed-in user asks a friend for a photo; an open request is reused. */
    private static Object ask(User me, JsonObject body) {
        User u = user(body.get("user_id").getAsInt());
        if (body.has("requester_id") && body.get("requester_id").getAsInt() != me.id) throw new Fail(403, "requester must be the signed-in user");
        if (!follows(me.id, u.id) || blocked(me.id, u.id)) throw new Fail(403, "only friends can be asked");
        Ask r = find(povRequests, me.id, u.id);
        if (r == null) povRequests.add(r = new Ask(nextId++, me.id, u.id));
        return map("id", r.id, "requester_id", r.from, "user_id", r.to, "timestamp", r.ts);
    }

    // --- Photos: upload, feed, likes, comments ---

    private static Object upload(Call c) {
        Map<String, byte[]> parts = multipart(c.raw, c.ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] jpeg = parts.get("image");
        if (jpeg == null || jpeg.length == 0) throw new Fail(400, "image part missing");
        Photo p = new Photo();
        p.id = nextId++;
        p.author = c.me.id;
        p.jpeg = jpeg;
        p.key = p.id + "x" + Integer.toHexString(RANDOM.nextInt());
        p.ts = parts.containsKey("timestamp") ? Long.parseLong(text(parts, "timestamp").trim()) : now();
        p.location = text(parts, "location");
        List<Integer> askers = ids(text(parts, "requester_ids")), extras = ids(text(parts, "extra_ids"));
        p.isPrivate = !askers.isEmpty();
        p.audience.addAll(askers);
        p.audience.addAll(extras);
        // A photo to everyone answers every open request; a chosen one answers the chosen askers.
        for (Iterator<Ask> it = povRequests.iterator(); it.hasNext(); ) {
            Ask r = it.next();
            if (r.to == p.author && (!p.isPrivate || askers.contains(r.from))) {
                p.askedBy.add(r.from);
                it.remove();
            }
        }
        photos.add(p);
        Set<Integer> told = new LinkedHashSet<>(p.askedBy);
        told.addAll(extras);
        for (int id : told) if (users.containsKey(id) && id != p.author) notify(id, POV_RECEIVED, p.author, p.id, null);
        return map("pov", pov(p, c.me.id));
    }

    private static Object feed(Call c) {
        User me = self(c);
        int last = c.q.containsKey("last_pov_id") ? Integer.parseInt(c.q.get("last_pov_id")) : Integer.MAX_VALUE;
        int limit = c.q.containsKey("limit") ? Integer.parseInt(c.q.get("limit")) : 10;
        List<Object> page = new ArrayList<>();
        boolean more = false;
        for (int i = photos.size() - 1; i >= 0; i--) {
            Photo p = photos.get(i);
            if (p.id >= last || !visible(p, me.id)) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(pov(p, me.id));
        }
        List<User> askers = new ArrayList<>();
        for (int id : asks(povRequests, 0, me.id, true)) askers.add(users.get(id));
        return map("povs", page, "pov_requests_by", contacts(me, askers), "end_of_feed", !more);
    }

    private static Object like(Call c) {
        Photo p = photo(c, c.id(1));
        if (c.m.group(2).equals("like")) {
            if (p.likers.add(c.me.id) && p.author != c.me.id) notify(p.author, POV_LIKED, c.me.id, p.id, null);
        } else {
            p.likers.remove(c.me.id);
        }
        return map("id", p.id, "likes", p.likers.size(), "liked", p.likers.contains(c.me.id));
    }

    /** A private comment: to the given recipient, else to the photo's author. */
    private static Object comment(Call c) {
        Photo p = photo(c, c.id(1));
        JsonObject comment = c.body.has("comment") ? c.body.getAsJsonObject("comment") : new JsonObject();
        String content = str(comment, "content");
        if (content == null || content.isEmpty()) throw new Fail(400, "comment content missing");
        int to = comment.has("recipient_id") ? comment.get("recipient_id").getAsInt() : p.author;
        if (!users.containsKey(to)) throw new Fail(404, "no such recipient");
        if (to != c.me.id) notify(to, COMMENT, c.me.id, p.id, content);
        return map("comment", map("id", nextId++, "pov_id", p.id, "sender_id", c.me.id, "recipient_id", to, "content", content, "timestamp", now()));
    }

    private static Object image(Call c) {
        for (Photo p : photos) if (p.key.equals(c.m.group(1))) return p.jpeg;
        throw new Fail(404, "no such image");
    }

    // --- Notifications and invites ---

    private static void notify(int userId, int type, int sender, int pov, String message) {
        Note n = new Note();
        n.id = nextId++;
        n.user = userId;
        n.type = type;
        n.sender = sender;
        n.pov = pov;
        n.message = message;
        n.ts = now();
        notes.add(n);
    }

    private static Object notifications(Call c) {
        User me = self(c);
        int from = c.q.containsKey("from_notification_id") ? Integer.parseInt(c.q.get("from_notification_id")) : 0;
        List<Object> list = new ArrayList<>();
        for (Note n : notes) {
            if (n.user != me.id || n.id <= from) continue;
            User s = users.get(n.sender);
            Map<String, Object> m = map("id", n.id, "action_type", n.type, "timestamp", n.ts, "message", n.message,
                    "sender", map("id", s.id, "name", s.name, "avatar_url", avatar(s, false), "avatar_large_url", avatar(s, true)));
            Photo p = null;
            for (Photo x : photos) if (x.id == n.pov) p = x;
            if (p != null) m.put("pov", map("id", p.id, "timestamp", p.ts, "picture_url", imageUrl(p), "picture_thumb_url", imageUrl(p),
                    "location", location(p), "likes", p.likers.size(), "private", p.isPrivate));
            list.add(m);
        }
        return map("notifications", list);
    }

    /** Keeps each recipient's email or phone, so the inviter hears when that person joins. */
    private static Object invite(Call c) {
        User me = self(c);
        int count = 0;
        for (JsonElement e : array(c.body, "recipients")) {
            Set<String> addresses = new LinkedHashSet<>();
            addresses.add(String.valueOf(me.id));
            strings(e, addresses);
            invites.add(addresses.toArray(new String[0]));
            count++;
        }
        return map("success", true, "invited", count);
    }

    // --- JSON shapes ---

    private static Map<String, Object> contact(User viewer, User u) {
        int followers = 0, following = 0;
        for (long key : follows.keySet()) {
            if ((int) key == u.id) followers++;
            if ((int) (key >> 32) == u.id) following++;
        }
        return map("id", u.id, "name", u.name, "avatar_url", avatar(u, false), "avatar_large_url", avatar(u, true),
                "follow", follows(viewer.id, u.id), "private", u.isPrivate, "is_private", u.isPrivate,
                "follow_request_sent", find(followRequests, viewer.id, u.id) != null, "pinged", find(povRequests, viewer.id, u.id) != null,
                "best", bests.contains(k(viewer.id, u.id)), "followers_count", followers, "following_count", following);
    }

    private static List<Object> contacts(User viewer, Collection<User> list) {
        List<Object> out = new ArrayList<>();
        for (User u : list) out.add(contact(viewer, u));
        return out;
    }

    private static Map<String, Object> pov(Photo p, int viewer) {
        User a = users.get(p.author);
        List<User> askers = new ArrayList<>();
        for (int id : p.askedBy) if (users.containsKey(id)) askers.add(users.get(id));
        return map("id", p.id, "author_id", a.id, "author_name", a.name, "author_avatar_url", avatar(a, false),
                "author_avatar_large_url", avatar(a, true), "pov_url", imageUrl(p), "pov_thumb_url", imageUrl(p),
                "pov_location", location(p), "pov_timestamp", p.ts, "likes", p.likers.size(), "liked", p.likers.contains(viewer),
                "private", p.isPrivate, "asked_by", contacts(users.get(viewer), askers));
    }

    // --- Rules and helpers ---

    private static boolean visible(Photo p, int viewer) {
        return !blocked(viewer, p.author) && (viewer == p.author || p.audience.contains(viewer) || (!p.isPrivate && follows(viewer, p.author)));
    }

    private static boolean follows(int a, int b) { return follows.containsKey(k(a, b)); }

    private static boolean blocked(int a, int b) { return blocks.contains(k(a, b)) || blocks.contains(k(b, a)); }

    private static long k(int a, int b) { return ((long) a << 32) | (b & 0xffffffffL); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static Ask find(List<Ask> list, int from, int to) {
        for (Ask r : list) if (r.from == from && r.to == to) return r;
        return null;
    }

    /** Ids of the other side of the requests from (or, with incoming, to) the given user. */
    private static List<Integer> asks(List<Ask> list, int from, int to, boolean incoming) {
        List<Integer> ids = new ArrayList<>();
        for (Ask r : list) if (incoming ? r.to == to : r.from == from) ids.add(incoming ? r.from : r.to);
        return ids;
    }

    private static User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    /** The path's user, who must be the signed-in one. */
    private static User self(Call c) {
        if (c.id(1) != c.me.id) throw new Fail(403, "not your account");
        return c.me;
    }

    private static Photo photo(Call c, int id) {
        for (Photo p : photos) if (p.id == id && visible(p, c.me.id)) return p;
        throw new Fail(404, "no such pov");
    }

    private static List<User> others(User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.id != me.id && !blocked(me.id, u.id)) list.add(u);
        return list;
    }

    private static <T> List<T> head(List<T> list, int n) { return list.subList(0, Math.min(n, list.size())); }

    private static String avatar(User u, boolean large) { return BASE + "/avatars/" + u.id + (large ? "_large" : "") + ".png"; }

    private static String imageUrl(Photo p) { return BASE + "/images/" + p.key + ".jpg"; }

    private static String location(Photo p) { return p.location == null || p.location.isEmpty() ? "Location not shared" : p.location; }

    private static String digits(String s) { return s == null ? null : s.replaceAll("[^0-9]", ""); }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** Emails (lower case) and phone numbers (digits) found anywhere in a JSON value. */
    private static void strings(JsonElement e, Set<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) strings(x, out);
        else if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) strings(x.getValue(), out);
        else if (e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString().trim();
            if (s.contains("@")) out.add(s.toLowerCase());
            else if (digits(s).length() >= 5 && s.matches("[0-9 +()./-]+")) out.add(digits(s));
        }
    }

    private static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) ids.add(Integer.parseInt(s.trim()));
        return ids;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Fail(400, "multipart/form-data expected");
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            pos += delimiter.length - 2;
            if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
