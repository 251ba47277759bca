/*
 * Stands in for the app's REST server (the backend behind ApiFactory's base URL, "…/sis/"), which
 * can't be had: an okhttp3 MockWebServer whose Dispatcher serves every method of the Retrofit
 * interfaces in com.dormetro.android.network.service, plus the two token refresh calls, from data
 * kept in memory. Answers are BaseResponse envelopes (resultCode "0000" = success) in the shapes
 * the response classes read with Gson. start() returns the base URL and points the app's setting,
 * the system property "dormetro.api.url", at it. Tokens are JWTs (jti = user id, exp), signed
 * with a constant HMAC key (the app does not verify them).
 */
package stubserver;

import com.dormetro.android.enumtype.BodyType;
import com.dormetro.android.enumtype.Drinking;
import com.dormetro.android.enumtype.Position;
import com.dormetro.android.enumtype.Smoking;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer extends Dispatcher {
    public static final String URL_PROPERTY = "dormetro.api.url";
    static final long MIN = 60_000L, DAY = 24 * 60 * MIN;
    static final int VERSION_CODE = 77;
    static final String VERSION_NAME = "1.8.10", PRODUCT = "membership.plus";
    static final List<String[]> CATEGORIES = List.of(new String[]{"DIARY", "Diary"},
            new String[]{"GROUP", "Group"}, new String[]{"ADULT", "Adult"}, new String[]{"NOTICE", "Notice"});
    /** The home feed's category bar leads with the lists no post is written into: the liked posts and the meets. */
    static final List<String> FEED_LISTS = List.of("HOT", "Hot", "MEET", "Meet");

    static class Account {
        String uid, email, password, passcode, vph, nickname = "", chatVerify, profileImage;
        boolean tempPwd, registered, paid, pushOn = true, preview = true, pushAgree;
        long createOn = System.currentTimeMillis(), pushAgreeDate, tryOnTime, blockedFrom, blockedUntil, lastLogin = createOn;
        int failCount;
        Double lat, lon;
        Map<String, Object> detail = new HashMap<>();
        Set<String> pushTypes = new HashSet<>(List.of("CHAT", "MEET", "BOARD")), blocked = new HashSet<>(),
                favorites = new LinkedHashSet<>(), liked = new HashSet<>(), readPush = new HashSet<>();
        Set<Long> bookmarks = new LinkedHashSet<>();
        List<String> covers = new ArrayList<>();
        List<Map<String, Object>> invites = new ArrayList<>(), activity = new ArrayList<>();
    }

    static class Post {
        long id, createOn = System.currentTimeMillis();
        String uid, title, contents, category;
        int views;
        Set<String> likes = new HashSet<>(), reports = new HashSet<>();
        List<Object> images = new ArrayList<>();
    }

    static class Reply {
        long id, boardId, createOn = System.currentTimeMillis();
        Long parentId;
        String uid, contents;
        Set<String> likes = new HashSet<>(), reports = new HashSet<>();
    }

    static class Meet {
        long id, createOn = System.currentTimeMillis();
        String uid;
        Map<String, Object> fields;
    }

    /** Thrown by a handler to answer with an HTTP status other than 200. */
    static class Status extends RuntimeException {
        final int code;
        final Object body;
        Status(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    /** One request: path segments, query and form fields, JSON body, the caller's account. */
    class Req {
        final RecordedRequest raw;
        final String[] seg;
        final Map<String, String> params = new HashMap<>();
        final String body;
        Account me;

        Req(RecordedRequest raw, String path) {
            this.raw = raw;
            String[] pq = path.split("\\?", 2);
            seg = pq[0].split("/");
            body = raw.getBody().clone().readUtf8();
            if (pq.length > 1) parse(pq[1]);
            String type = raw.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        void parse(String s) {
            for (String kv : s.split("&")) {
                String[] p = kv.split("=", 2);
                if (!p[0].isEmpty()) params.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
            }
        }

        String p(String k) { return params.get(k); }
        long n(String k) { String v = p(k); return v == null || v.isEmpty() ? 0 : Long.parseLong(v); }
        long id(int i) { return Long.parseLong(seg[i]); }
        /** The JSON body, whole numbers as longs. */
        @SuppressWarnings("unchecked") Map<String, Object> json() {
            Map<String, Object> m = gson.fromJson(body, Map.class);
            m.replaceAll((k, v) -> v instanceof Double && (Double) v % 1 == 0 ? (Object) ((Double) v).longValue() : v);
            return m;
        }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {uid, kind, exp}
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> pending = new HashMap<>(), devices = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final Map<Long, Post> posts = new TreeMap<>(Comparator.reverseOrder());
    private final Map<Long, Reply> replies = new TreeMap<>();
    private final Map<Long, Meet> meets = new TreeMap<>(Comparator.reverseOrder());
    private final List<Map<String, Object>> notices = new ArrayList<>(), popups = new ArrayList<>(), logs = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> acceptedPurchases = new HashSet<>();
    private final List<Map<String, Object>> bannerEvents = new ArrayList<>();
    private Map<String, Object> banner;
    private String recentName = VERSION_NAME;
    private int recentCode = VERSION_CODE, requiredCode = VERSION_CODE;
    private long seq = 1;
    /** One port for the whole test run: the app keeps its Retrofit services (and their base URL) across tests. */
    private static int port;
    /** User ids stay unique across the servers of a test run, as the chat's sign-in (Firebase Auth) outlives each. */
    private static long users;

    /** Starts the server on 127.0.0.1 (once; a later start keeps it and its data) and points the app's server setting at it. */
    public String start() throws IOException {
        if (routes.isEmpty()) {
            routes();
            server.setDispatcher(this);
            if (port == 0) try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
            server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
        }
        String url = server.url("/sis/").toString();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    public void stop() throws IOException { server.shutdown(); }

    /** The last code mailed to this address, as the user's inbox would show it. */
    public synchronized String lastMailedCode(String email) { return inbox.get(email); }


    /** The operator makes an account with a passcode, a profile (registered when it has details) and a location; returns its uid. */
    @SuppressWarnings("unchecked") public synchronized String addUser(String email, String password, String passcode, double lat, double lon, Object... details) {
        Account a = new Account();
        a.uid = "u" + ++users;
        a.email = email;
        a.password = password;
        a.passcode = passcode;
        a.chatVerify = UUID.randomUUID().toString();
        a.lat = lat;
        a.lon = lon;
        a.detail.putAll(obj(details));
        if (a.detail.get("covers") != null) a.covers.addAll((List<String>) a.detail.remove("covers"));
        a.nickname = String.valueOf(a.detail.getOrDefault("nickname", ""));
        a.registered = details.length > 0;
        accounts.put(a.uid, a);
        return a.uid;
    }

    /** What the identity-check page does for a forgotten password: a temporary password is set and mailed. */
    public synchronized void mailTempPassword(String email) {
        Account a = byEmail(email);
        a.password = Long.toString(Math.abs(new Random().nextLong()), 36) + "Aa1";
        a.tempPwd = true;
        inbox.put(email, a.password);
    }

    /** A test's own call: Play accepts this purchase token (the stand-in billing never completes one). */
    public synchronized void acceptPurchase(String purchaseToken) { acceptedPurchases.add(purchaseToken); }

    /** An operator's call: the account of this e-mail has not logged in for over a year, so it is dormant. */
    public synchronized void markDormant(String email) { byEmail(email).lastLogin = System.currentTimeMillis() - 366 * DAY; }

    /** An operator's call: the account of this e-mail is blocked from the service for some days. */
    public synchronized void block(String email, int days) { Account a = byEmail(email); a.blockedFrom = System.currentTimeMillis(); a.blockedUntil = a.blockedFrom + days * DAY; }

    /** An operator's call, as an admin posts a notice: it heads the notice list. Returns its id. */
    public synchronized long postNotice(String title, String contents, String eventType) {
        long id = seq++;
        notices.add(0, obj("id", id, "noticeType", "NOTICE", "eventType", eventType, "title", title, "contents", contents,
                "createOn", System.currentTimeMillis()));
        return id;
    }

    /** An operator's call: a popup shown on Android's main screen (closeType ONCE/TODAY/WEEK; eventType as notices) with its picture. */
    public synchronized long postPopup(String closeType, String eventType, String rurl, byte[] picture) {
        long id = seq++;
        images.put("popup-" + id, picture);
        popups.add(obj("idx", id, "popupCloseType", closeType, "eventType", eventType, "rurl", rurl, "imageUrl", "popup-" + id));
        return id;
    }

    /** An operator's call: the versions init answers (the latest release's name and code, the lowest code allowed to run). */
    public synchronized void setVersions(String recentName, int recentCode, int requiredCode) {
        this.recentName = recentName;
        this.recentCode = recentCode;
        this.requiredCode = requiredCode;
    }

    /** An operator's call: a banner (eventType NONE/INLINK/OUTLINK/BOARD, eventValue a URL or a post id) for the home, category and meet lists. Returns its key. */
    public synchronized String postBanner(String eventType, String eventValue) {
        banner = obj("key", "banner" + seq++, "eventType", eventType, "eventValue", eventValue, "altText", "Banner");
        return (String) banner.get("key");
    }

    /** The banner taps the app logged, each its key and category. */
    public synchronized List<Map<String, Object>> bannerEvents() { return new ArrayList<>(bannerEvents); }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceFirst("^/(sis|api|app)/", "");
        Req r = new Req(request, path);
        try {
            // an image it holds, at the app's image paths (.../images/<kind>/[<board id>/]<name>)
            byte[] image = request.getMethod().equals("GET") && path.contains("images/") ? images.get(r.seg[r.seg.length - 1]) : null;
            if (image != null) return new MockResponse().setBody(new okio.Buffer().write(image));
            for (boolean wild : new boolean[]{false, true}) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    String[] k = e.getKey().split(" ");
                    if (k[1].contains("*") == wild && k[0].equals(request.getMethod()) && matches(k[1].split("/"), r.seg)) {
                        return json(200, e.getValue().handle(r));
                    }
                }
            }
            return json(404, fail("E0404", "no such method"));
        } catch (Status s) {
            return json(s.code, s.body);
        } catch (Exception e) {
            return json(500, fail("E0500", String.valueOf(e)));
        }
    }

    // ---- helpers ----

    static boolean matches(String[] pattern, String[] seg) {
        if (pattern.length != seg.length) return false;
        for (int i = 0; i < seg.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) return false;
        return true;
    }

    MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A success envelope; result holds the string items, extra the typed top-level fields. */
    static Map<String, Object> ok(Map<String, ?> result, Object... extra) {
        Map<String, Object> m = obj("resultCode", "0000", "resultMessage", "");
        if (result != null) {
            Map<String, String> res = new LinkedHashMap<>();
            result.forEach((k, v) -> res.put(k, v == null ? null : String.valueOf(v)));
            m.put("result", res);
        }
        m.putAll(obj(extra));
        return m;
    }

    static Map<String, Object> ok() { return ok(null); }

    static Map<String, Object> fail(String code, String message, Object... extra) {
        Map<String, Object> m = obj("resultCode", code, "resultMessage", message);
        m.putAll(obj(extra));
        return m;
    }

    static String date(long millis) { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis)); }

    static String yn(boolean b) { return b ? "Y" : "N"; }

    static <T> List<T> page(Stream<T> s, int page, int size) { return s.skip((long) page * size).limit(size).collect(Collectors.toList()); }

    static <T> List<T> after(Stream<T> s, Function<T, Long> id, long lastId, int size) {
        return s.filter(x -> lastId <= 0 || id.apply(x) < lastId).limit(size).collect(Collectors.toList());
    }

    String jwt(String uid, String kind, long ttl) throws Exception {
        long exp = (System.currentTimeMillis() + ttl) / 1000;
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String head = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b.encodeToString(gson.toJson(obj("jti", uid, "sub", kind, "exp", exp, "n", seq++)).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stub-server-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String token = head + "." + claims + "." + b.encodeToString(mac.doFinal((head + "." + claims).getBytes(StandardCharsets.UTF_8)));
        tokens.put(token, new Object[]{uid, kind, exp * 1000});
        return token;
    }

    /** Issues a token pair: "login" (e-mail login) or "access" (passcode). */
    Map<String, String> pair(Account a, String kind) throws Exception {
        return new LinkedHashMap<>(Map.of("token", jwt(a.uid, kind, kind.equals("login") ? DAY : 60 * MIN),
                "refreshToken", jwt(a.uid, kind + "Refresh", 30 * DAY)));
    }

    /** The account of the caller's bearer token of one of the kinds; else 401. */
    Account auth(Req r, String... kinds) {
        String h = r.raw.getHeader("Authorization");
        Object[] t = h == null ? null : tokens.get(h.replaceFirst("^Bearer ", ""));
        if (t == null || (long) t[2] < System.currentTimeMillis() || !Arrays.asList(kinds).contains(t[1])
                || !accounts.containsKey(t[0])) throw new Status(401, fail("E0401", "unauthorized"));
        return r.me = accounts.get(t[0]);
    }

    Account user(Req r) { return auth(r, "access"); }

    Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    static Status bad(String code, String message) { return new Status(400, fail(code, message)); }

    /** The picture of an upload: the bytes of its multipart part "file". */
    static byte[] upload(Req r) throws IOException {
        okio.Buffer body = r.raw.getBody().clone();
        String boundary = "\r\n--" + r.raw.getHeader("Content-Type").split("boundary=")[1];
        long start = body.indexOf(okio.ByteString.encodeUtf8("\r\n\r\n")) + 4;
        long end = body.indexOf(okio.ByteString.encodeUtf8(boundary), start);
        body.skip(start);
        return body.readByteArray(end - start);
    }

    Map<String, Object> profile(Account a) {
        return obj("uid", a.uid, "profileImage", a.profileImage, "profileImageFileName", a.profileImage,
                "coverMainImage", a.covers.isEmpty() ? null : a.covers.get(0), "userInfo", detail(a));
    }

    Map<String, Object> detail(Account a) {
        Map<String, Object> d = new LinkedHashMap<>(a.detail);
        d.put("nickname", a.nickname);
        return d;
    }

    Map<String, Object> person(Account a, Account me) {
        Double km = me == null || me.lat == null || a.lat == null ? null : km(me, a);
        return obj("uid", a.uid, "nickname", a.nickname, "location", km == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.round(km * 10) / 10.0),
                "profileImageUrl", a.profileImage, "profileImage", a.profileImage, "isOnline", a.lastLogin > System.currentTimeMillis() - 10 * MIN,
                "isHeart", me != null && me.favorites.contains(a.uid), "age", a.detail.getOrDefault("age", 0),
                "live", a.detail.get("live"), "relationship", a.detail.get("relationship"),
                "coverMainImage", a.covers.isEmpty() ? null : a.covers.get(0));
    }

    static double km(Account a, Account b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    Map<String, Object> category(String code) {
        return CATEGORIES.stream().filter(c -> c[0].equals(code)).findFirst()
                .map(c -> obj("code", c[0], "name", c[1], "new", false, "nickname", c[0].equals("ADULT"))).orElse(null);
    }

    Map<String, Object> board(Post p, Account me, List<Reply> comments) {
        Account w = accounts.get(p.uid);
        return obj("id", p.id, "categoryData", category(p.category), "nickname", w == null ? null : w.nickname,
                "uid", p.uid, "title", p.title, "contents", p.contents, "recommendCount", p.likes.size(),
                "commentCount", replies.values().stream().filter(c -> c.boardId == p.id).count(), "viewCount", p.views,
                "createOn", p.createOn, "isReport", p.reports.contains(me.uid), "isMine", p.uid.equals(me.uid),
                "isBookmarks", me.bookmarks.contains(p.id), "hasImage", !p.images.isEmpty(), "images", p.images,
                "comments", comments == null ? null : comments.stream().map(c -> comment(c, me, p)).collect(Collectors.toList()));
    }

    Map<String, Object> comment(Reply c, Account me, Post p) {
        Account w = accounts.get(c.uid);
        return obj("id", c.id, "boardId", c.boardId, "parentId", c.parentId, "contents", c.contents, "uid", c.uid,
                "nickname", w == null ? null : w.nickname, "recommendCount", c.likes.size(), "createOn", c.createOn,
                "isMine", c.uid.equals(me.uid), "isWriter", c.uid.equals(p.uid), "isReport", c.reports.contains(me.uid),
                "isBlock", me.blocked.contains(c.uid));
    }

    List<Reply> thread(long commentId) {
        Reply c = replies.get(commentId);
        long top = c.parentId == null ? c.id : c.parentId;
        return replies.values().stream().filter(x -> x.id == top || Objects.equals(x.parentId, top)).collect(Collectors.toList());
    }

    Map<String, Object> boards(List<Post> list, Account me) {
        return ok(null, "list", list.stream().map(p -> board(p, me, null)).collect(Collectors.toList()));
    }

    /** A list answer with the posted banner, if any. */
    @SuppressWarnings("unchecked") Map<String, Object> withBanner(Map<String, Object> list) {
        if (banner != null) {
            list.put("banner", new LinkedHashMap<>(banner));
            ((Map<String, Object>) list.get("banner")).put("imageUrl", server.url("/api/v1/images/banner/" + banner.get("key") + ".png").toString());
        }
        return list;
    }

    Map<String, Object> one(Post p, Account me, List<Reply> comments) {
        return ok(null, "list", List.of(board(p, me, comments)));
    }

    Stream<Post> visible(Account me) { return posts.values().stream().filter(p -> !me.blocked.contains(p.uid)); }

    Post post(long id) {
        Post p = posts.get(id);
        if (p == null) throw bad("E1404", "no such post");
        return p;
    }

    Post mine(long id, Account me) {
        Post p = post(id);
        if (!p.uid.equals(me.uid)) throw new Status(403, fail("E0403", "not yours"));
        return p;
    }

    Reply myReply(long id, Account me) {
        Reply c = replies.get(id);
        if (c == null || !c.uid.equals(me.uid)) throw new Status(403, fail("E0403", "not yours"));
        return c;
    }

    Map<String, Object> act(long id, long bid, String type, String contents, long createOn) {
        Post p = posts.get(bid);
        return obj("id", id, "bid", bid, "itemType", type, "contents", contents, "boardTitle", p == null ? null : p.title,
                "createOn", createOn, "categoryData", p == null ? null : category(p.category));
    }

    /** An activity row for the owner of a post or comment: what happened on which post. */
    void notify(String uid, long bid, String itemType, String text) {
        Account a = accounts.get(uid);
        if (a != null) a.activity.add(0, act(seq++, bid, itemType, text, System.currentTimeMillis()));
    }

    Map<String, Object> meet(Meet m, Account me) {
        Map<String, Object> j = new LinkedHashMap<>(m.fields);
        j.putAll(obj("id", m.id, "createOn", m.createOn, "user", person(accounts.get(m.uid), me)));
        return j;
    }

    Map<String, Object> meets(Stream<Meet> s, Account me) {
        return ok(null, "list", s.filter(m -> !me.blocked.contains(m.uid)).map(m -> meet(m, me)).collect(Collectors.toList()));
    }

    Map<String, Object> pushInfo(Account a) {
        Map<String, Object> m = obj("pushYn", yn(a.pushOn), "previewYn", yn(a.preview), "pushAgreeYn", yn(a.pushAgree),
                "pushAgreeDate", a.pushAgreeDate);
        for (String t : List.of("CHAT", "MEET", "BOARD")) m.put(t, yn(a.pushTypes.contains(t)));
        return m;
    }

    static boolean in(Object v, double min, double max) { return v == null || (((Number) v).doubleValue() >= min && ((Number) v).doubleValue() <= max); }

    /** Whether an enum value (by name) is among the filter's ordinals; an empty filter takes all. */
    static <E extends Enum<E>> boolean listed(Object list, Object value, Class<E> type) {
        List<?> l = (List<?>) list;
        return l == null || l.isEmpty() || value == null || l.stream().anyMatch(i -> ((Number) i).intValue() == Enum.valueOf(type, (String) value).ordinal());
    }

    // ---- the methods ----

    void routes() {
        Handler refresh = r -> { Account a = auth(r, "accessRefresh"); Map<String, String> t = pair(a, "access"); return ok(null, "token", t.get("token"), "refreshToken", t.get("refreshToken")); };
        routes.put("POST v1/user/refresh", refresh);
        routes.put("POST v1/user/refresh/login", r -> ok(pair(auth(r, "loginRefresh"), "login")));

        // AppService
        routes.put("GET v1/app/init", r -> ok(obj("recentVerName", recentName, "recentVerCode", recentCode, "requireVerCode", requiredCode,
                "lastNotiIdx", notices.isEmpty() ? 0 : notices.get(0).get("id"))));
        routes.put("POST v1/app/push/read", r -> { user(r).readPush.add(r.p("pushIdx")); return ok(); });
        routes.put("GET v1/app/version", r -> ok(obj("recentVerName", recentName, "recentVerCode", recentCode)));
        routes.put("GET v1/app/notice", r -> ok(null, "list", after(notices.stream(), n -> ((Number) n.get("id")).longValue(), r.n("lastId"), (int) r.n("size"))));
        routes.put("GET v1/app/activity", r -> ok(null, "list", after(user(r).activity.stream(), n -> ((Number) n.get("id")).longValue(), r.n("lastId"), (int) r.n("size"))));

        // SignupService: the code mailed to an address verifies the device that asked for it
        routes.put("POST v1/signup/email", r -> {
            String email = r.p("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("E1000", "invalid e-mail");
            if (byEmail(email) != null) return fail("E1001", "This e-mail is already registered.");
            String code = String.format("%06d", new Random().nextInt(1_000_000));
            pending.put(r.p("deviceUuid"), new HashMap<>(Map.of("email", email, "code", code)));
            inbox.put(email, code);
            return ok();
        });
        routes.put("POST v1/signup/email/validate", r -> {
            Map<String, String> p = pending.get(r.p("deviceUuid"));
            if (p == null || !p.get("code").equals(r.p("code"))) return fail("E1003", "The code does not match.");
            p.put("verified", "Y");
            return ok();
        });
        routes.put("POST v1/signup", r -> {
            Map<String, String> p = pending.get(r.p("deviceUuid"));
            if (p == null || !"Y".equals(p.get("verified"))) return fail("E1004", "The e-mail is not verified.");
            if (r.p("pw") == null || r.p("pw").length() < 8 || !r.p("pw").equals(r.p("pwRe"))) return fail("E1005", "Check the password.");
            Account a = new Account();
            a.uid = "u" + ++users;
            a.email = p.get("email");
            a.password = r.p("pw");
            a.chatVerify = UUID.randomUUID().toString();
            a.pushAgree = Boolean.parseBoolean(r.p("optionalAgree"));
            for (int i = 0; i < 3; i++) a.invites.add(obj("id", seq++, "code", null, "expireOn", null, "state", "AVAILABLE"));
            accounts.put(a.uid, a);
            pending.remove(r.p("deviceUuid"));
            Map<String, Object> res = new LinkedHashMap<>(pair(a, "login"));
            res.putAll(obj("uid", a.uid, "phone", "", "chatId", a.uid + "@chat.stub", "verify", a.chatVerify));
            return ok(res);
        });

        // UserInfoService: device, login, passcode, password
        routes.put("POST v1/device", r -> {
            String uuid = UUID.randomUUID().toString();
            devices.put(uuid, new HashMap<>(r.params));
            return ok(null, "uuid", uuid);
        });
        routes.put("POST v1/device/info", r -> {
            Map<String, String> d = devices.get(r.p("uuid"));
            if (d == null) return fail("E0404", "unknown device");
            d.putAll(r.params);
            return ok();
        });
        routes.put("POST v1/user/login", r -> {
            Account a = byEmail(String.valueOf(r.p("email")));
            if (a == null || !a.password.equals(r.p("password"))) return fail("E2001", "Check your e-mail or password.");
            if (a.lastLogin < System.currentTimeMillis() - 365 * DAY) return fail("E2004", "dormant account", "result", Map.of("uid", a.uid));
            a.lastLogin = System.currentTimeMillis();
            Map<String, Object> res = new LinkedHashMap<>(pair(a, "login"));
            res.putAll(obj("email", a.email, "phone", "", "chatId", a.uid + "@chat.stub", "verify", a.chatVerify,
                    "isTempPwd", yn(a.tempPwd), "isProfileRegistered", a.registered));
            res.putAll(pushInfo(a));
            return ok(res, "user", profile(a), "coverImages", a.covers, "favList", a.favorites, "blockList", a.blocked);
        });
        routes.put("GET v1/user/detail", r -> { Account a = user(r); return ok(null, "user", profile(a), "coverImages", a.covers); });
        routes.put("GET v1/user/me", r -> { Account a = user(r); return ok(obj("isProfileRegistered", a.registered), "user", profile(a), "coverImages", a.covers); });
        routes.put("GET v1/user/profile", r -> {
            user(r);
            Account a = accounts.get(r.p("uid"));
            return a == null ? fail("E0404", "no such user") : ok(null, "user", profile(a));
        });
        routes.put("POST v1/user/passcode/login", r -> {
            Account a = auth(r, "login");
            long now = System.currentTimeMillis();
            if (a.passcode == null) return fail("E1007", "No passcode is registered.");
            if (a.tryOnTime > now) return fail("E1005", "Try again later.", "failCount", a.failCount, "tryOnTime", a.tryOnTime);
            if (!a.passcode.equals(r.p("code"))) {
                if (++a.failCount >= 10) { tokens.values().removeIf(t -> t[0].equals(a.uid)); return fail("E1006", "Too many wrong passcodes. Please log in again."); }
                if (a.failCount >= 5) a.tryOnTime = now + 5 * MIN;
                return fail("E1005", "The passcode does not match.", "failCount", a.failCount, "tryOnTime", a.tryOnTime);
            }
            a.failCount = 0;
            Map<String, String> t = pair(a, "access");
            return a.blockedUntil > now ? fail("E9001", "blocked", "token", t.get("token"), "refreshToken", t.get("refreshToken"))
                    : ok(null, "token", t.get("token"), "refreshToken", t.get("refreshToken"));
        });
        routes.put("POST v1/user/lock", r -> {
            Account a = auth(r, "login");
            String code = r.p("code");
            if (code == null || !code.matches("\\d{4}") || !code.equals(r.p("codeConfirm"))) return fail("E1008", "The passcodes do not match.");
            a.passcode = code;
            a.failCount = 0;
            Map<String, String> t = pair(a, "access");
            return ok(null, "token", t.get("token"), "refreshToken", t.get("refreshToken"));
        });
        routes.put("POST v1/user/passcode/confirm", r -> {
            Account a = auth(r, "login");
            return a.passcode != null && a.passcode.equals(r.p("code")) ? ok() : fail("E1005", "The passcode does not match.");
        });
        routes.put("POST v1/user/pwd/confirm", r -> {
            Account a = user(r);
            if (!a.password.equals(r.p("password"))) return fail("E2001", "The password does not match.");
            a.vph = UUID.randomUUID().toString();
            return ok(obj("vph", a.vph));
        });
        routes.put("POST v1/user/change/pwd", r -> {
            Account a = auth(r, "access", "login");
            boolean allowed = "tmp".equals(r.p("vph")) ? a.tempPwd : Objects.equals(a.vph, r.p("vph"));
            if (!allowed) return fail("E2002", "Confirm your password first.");
            if (r.p("pwd") == null || r.p("pwd").length() < 8 || !r.p("pwd").equals(r.p("pwdRe"))) return fail("E1005", "Check the password.");
            a.password = r.p("pwd");
            a.tempPwd = false;
            a.vph = null;
            return ok();
        });
        routes.put("POST v1/user/logout", r -> { Account a = user(r); tokens.values().removeIf(t -> t[0].equals(a.uid)); return ok(); });
        routes.put("GET v1/user/service/state", r -> {
            Account a = user(r);
            return a.blockedUntil > System.currentTimeMillis() ? ok(obj("begin_tme", date(a.blockedFrom), "end_tme", date(a.blockedUntil),
                    "reason", "report", "message", "")) : fail("E0001", "The block has ended.");
        });
        routes.put("POST v1/user/leave", r -> {
            Account a = user(r);
            logs.add(obj("leave", a.uid, "type", r.p("type"), "text", r.p("text")));
            accounts.remove(a.uid);
            tokens.values().removeIf(t -> t[0].equals(a.uid));
            return ok();
        });
        routes.put("GET v1/user/popup", r -> { user(r); return ok(null, "list", popups); });
        routes.put("GET v1/user/home", r -> {
            Account a = user(r);
            return ok(null, "state", obj("notice", obj("lastNotiIdx", notices.isEmpty() ? 0 : notices.get(0).get("id"),
                    "lastActIdx", a.activity.isEmpty() ? 0 : a.activity.get(0).get("id"))));
        });

        // push settings
        routes.put("POST v1/user/push/state", r -> { user(r).pushOn = Boolean.parseBoolean(r.p("state")); return ok(); });
        routes.put("GET v1/user/push", r -> ok(pushInfo(user(r))));
        routes.put("POST v1/user/push/on", r -> { user(r).pushTypes.add(r.p("type")); return ok(); });
        routes.put("POST v1/user/push/off", r -> { Account a = user(r); a.pushTypes.remove(r.p("type")); return ok(obj("push_yn", yn(a.pushOn))); });
        routes.put("POST v1/user/push/preview", r -> { user(r).preview = Boolean.parseBoolean(r.p("preview")); return ok(); });
        routes.put("POST v1/user/terms", r -> {
            Account a = user(r);
            if (!"PUSH".equals(r.p("type"))) return fail("E0400", "unknown terms");
            a.pushAgree = Boolean.parseBoolean(r.p("agree"));
            a.pushAgreeDate = System.currentTimeMillis();
            return ok(obj("pushAgreeYn", yn(a.pushAgree), "pushAgreeDate", a.pushAgreeDate));
        });

        // invites (an issued code is redeemed by another user as a coupon), help, profile, blocks
        routes.put("GET v1/user/invite", r -> {
            Account a = user(r);
            a.invites.stream().filter(i -> i.get("expireOn") != null && (long) i.get("expireOn") < System.currentTimeMillis()).forEach(i -> i.put("state", "EXPIRED"));
            return ok(null, "list", a.invites);
        });
        routes.put("POST v1/user/invite", r -> {
            Map<String, Object> i = user(r).invites.stream().filter(x -> x.get("id").equals(r.n("id"))).findFirst().orElse(null);
            if (i == null || !"AVAILABLE".equals(i.get("state"))) return fail("E3001", "This invite cannot be issued.");
            i.putAll(obj("code", Long.toString(Math.abs(new Random().nextLong()), 36).substring(0, 8).toUpperCase(), "expireOn", System.currentTimeMillis() + 7 * DAY, "state", "OPEN"));
            return ok();
        });
        routes.put("POST v1/user/coupon", r -> {
            Account me = user(r);
            for (Account a : accounts.values()) for (Map<String, Object> i : a.invites) {
                if (a != me && "OPEN".equals(i.get("state")) && String.valueOf(r.p("code")).equalsIgnoreCase((String) i.get("code"))) {
                    i.put("state", "EXPIRED");
                    i.put("usedBy", me.uid);
                    return ok(obj("message", "The coupon is registered."));
                }
            }
            return fail("E3002", "This coupon is not valid.");
        });
        routes.put("POST v1/user/help", r -> { logs.add(obj("help", user(r).uid, "type", r.p("type"), "content", r.p("content"), "reference", r.p("referenceInfo"))); return ok(); });
        Handler setDetail = r -> {
            Account a = user(r);
            Map<String, Object> d = r.json();
            a.nickname = String.valueOf(d.getOrDefault("nickname", a.nickname));
            a.detail.putAll(d);
            if (r.seg[3].equals("first")) a.registered = true;
            return ok();
        };
        routes.put("POST v1/user/profile/detail", setDetail);
        routes.put("POST v1/user/profile/first", setDetail);
        routes.put("POST v1/user/block", r -> { user(r).blocked.add(r.p("uid")); return ok(); });
        routes.put("GET v1/user/block", r -> {
            Account me = user(r), other = accounts.get(r.p("uid"));
            return ok(obj("isBlock", me.blocked.contains(r.p("uid")) || (other != null && other.blocked.contains(me.uid))));
        });

        // BoardService
        routes.put("GET v1/board/category", r -> ok(null, "feedCategory", Stream.concat(Stream.of(0, 2).map(i -> obj("code", FEED_LISTS.get(i), "name", FEED_LISTS.get(i + 1))),
                CATEGORIES.stream().map(c -> category(c[0]))).collect(Collectors.toList())));
        routes.put("GET v1/board/home", r -> { Account me = user(r); return withBanner(boards(after(visible(me), p -> p.id, r.n("lastId"), (int) r.n("size")), me)); });
        routes.put("GET v1/board/hot", r -> { Account me = user(r); return withBanner(boards(after(visible(me).filter(p -> !p.likes.isEmpty()), p -> p.id, r.n("lastId"), (int) r.n("size")), me)); });
        routes.put("GET v1/board/list", r -> { Account me = user(r); return withBanner(boards(after(visible(me).filter(p -> p.category.equals(r.p("category"))), p -> p.id, r.n("lastId"), (int) r.n("size")), me)); });
        routes.put("GET v1/board/*", r -> {
            Account me = user(r);
            Post p = post(r.id(2));
            p.views++;
            return one(p, me, replies.values().stream().filter(c -> c.boardId == p.id).collect(Collectors.toList()));
        });
        routes.put("POST v1/board", r -> {
            Account me = user(r);
            Map<String, Object> b = r.json();
            Post p = new Post();
            p.id = seq++;
            p.uid = me.uid;
            p.title = (String) b.get("title");
            p.contents = (String) b.get("contents");
            Object cat = b.get("categoryData");
            p.category = cat instanceof Map ? (String) ((Map<?, ?>) cat).get("code") : "DIARY";
            if (category(p.category) == null || p.title == null || p.title.isBlank()) throw bad("E1400", "Check the category and title.");
            if (b.get("images") != null) p.images.addAll((List<?>) b.get("images"));
            posts.put(p.id, p);
            return one(p, me, List.of());
        });
        routes.put("PUT v1/board", r -> {
            Account me = user(r);
            Map<String, Object> b = r.json();
            Post p = mine(((Number) b.get("id")).longValue(), me);
            if (b.get("title") != null) p.title = (String) b.get("title");
            if (b.get("contents") != null) p.contents = (String) b.get("contents");
            return one(p, me, null);
        });
        routes.put("DELETE v1/board/*", r -> {
            Post p = mine(r.id(2), user(r));
            posts.remove(p.id);
            replies.values().removeIf(c -> c.boardId == p.id);
            return ok();
        });
        routes.put("POST v1/board/*/bookmark", r -> { user(r).bookmarks.add(post(r.id(2)).id); return ok(); });
        routes.put("DELETE v1/board/*/bookmark", r -> { user(r).bookmarks.remove(r.id(2)); return ok(); });
        routes.put("GET v1/board/bookmarks", r -> {
            Account me = user(r);
            List<Long> ids = new ArrayList<>(me.bookmarks);
            Collections.reverse(ids);
            return boards(page(ids.stream().filter(posts::containsKey).map(posts::get), (int) r.n("page"), (int) r.n("size")), me);
        });
        routes.put("POST v1/board/activity", r -> {
            Account me = user(r);
            boolean onBoard = "BOARD".equals(r.p("itemType"));
            Post p = onBoard ? post(r.n("id")) : null;
            Reply c = onBoard ? null : replies.get(r.n("id"));
            if (!onBoard && c == null) throw bad("E1404", "no such comment");
            Set<String> likes = onBoard ? p.likes : c.likes, reports = onBoard ? p.reports : c.reports;
            if ("RECOMMEND".equals(r.p("type"))) {
                if (!likes.add(me.uid)) return fail("E1002", "Already liked.");
                notify(onBoard ? p.uid : c.uid, onBoard ? p.id : c.boardId, onBoard ? "BOARD" : "COMMENT", "Someone liked your " + (onBoard ? "post." : "comment."));
            } else if ("REPORT".equals(r.p("type"))) {
                reports.add(me.uid);
                logs.add(obj("report", me.uid, "itemType", r.p("itemType"), "id", r.n("id"), "helpType", r.p("helpType"), "content", r.p("content")));
            } else return fail("E0400", "unknown activity");
            return ok();
        });
        Handler writeComment = r -> {
            Account me = user(r);
            Map<String, Object> j = r.json();
            Reply c = new Reply();
            c.id = seq++;
            c.uid = me.uid;
            c.boardId = ((Number) j.get("boardId")).longValue();
            c.parentId = j.get("parentId") == null ? null : ((Number) j.get("parentId")).longValue();
            c.contents = (String) j.get("contents");
            Post p = post(c.boardId);
            if (c.contents == null || c.contents.isBlank()) throw bad("E1401", "Write a comment.");
            replies.put(c.id, c);
            notify(c.parentId == null ? p.uid : replies.get(c.parentId).uid, p.id, c.parentId == null ? "COMMENT" : "RECOMMENT", "New comment: " + c.contents);
            return one(p, me, c.parentId == null ? replies.values().stream().filter(x -> x.boardId == p.id).collect(Collectors.toList()) : thread(c.id));
        };
        routes.put("POST v1/board/comment", writeComment);
        routes.put("POST v1/board/recomment", writeComment);
        Handler updateComment = r -> {
            Account me = user(r);
            Map<String, Object> j = r.json();
            Reply c = myReply(((Number) j.get("id")).longValue(), me);
            c.contents = (String) j.get("contents");
            Post p = post(c.boardId);
            return one(p, me, r.n("view") == 1 ? thread(c.id) : replies.values().stream().filter(x -> x.boardId == p.id).collect(Collectors.toList()));
        };
        routes.put("PUT v1/board/comment", updateComment);
        routes.put("PUT v1/board/recomment", updateComment);
        routes.put("DELETE v1/board/comment/*", r -> {
            Reply c = myReply(r.id(3), user(r));
            replies.values().removeIf(x -> x.id == c.id || Objects.equals(x.parentId, c.id));
            return ok();
        });
        routes.put("GET v1/board/comment/*", r -> {
            Account me = user(r);
            Reply c = replies.get(r.id(3));
            if (c == null) throw bad("E1404", "no such comment");
            return one(post(c.boardId), me, thread(c.id));
        });
        routes.put("GET v1/board/search", r -> {
            Account me = user(r);
            String q = String.valueOf(r.p("text")).toLowerCase();
            Predicate<Post> hit = p -> (p.title + " " + p.contents).toLowerCase().contains(q);
            return ok(null, "list", page(visible(me).filter(hit), (int) r.n("page"), (int) r.n("size")).stream().map(p -> board(p, me, null)).collect(Collectors.toList()),
                    "totalCount", visible(me).filter(hit).count());
        });
        routes.put("GET v1/board/my", r -> {
            Account me = user(r);
            return ok(null, "list", after(posts.values().stream().filter(p -> p.uid.equals(me.uid)), p -> p.id, r.n("lastId"), (int) r.n("size"))
                    .stream().map(p -> act(p.id, p.id, "BOARD", p.title, p.createOn)).collect(Collectors.toList()));
        });
        routes.put("GET v1/board/my/comments", r -> {
            Account me = user(r);
            List<Reply> mine = replies.values().stream().filter(c -> c.uid.equals(me.uid)).collect(Collectors.toList());
            Collections.reverse(mine);
            return ok(null, "list", after(mine.stream(), c -> c.id, r.n("lastId"), (int) r.n("size")).stream()
                    .map(c -> act(c.id, c.boardId, c.parentId == null ? "COMMENT" : "RECOMMENT", c.contents, c.createOn)).collect(Collectors.toList()));
        });

        // MeetService
        routes.put("GET v1/meet/today", r -> { Account me = user(r); return meets(meets.values().stream().filter(m -> m.createOn > System.currentTimeMillis() - DAY), me); });
        routes.put("GET v1/meet", r -> { Account me = user(r); return withBanner(meets(meets.values().stream(), me)); });
        routes.put("GET v1/meet/*", r -> {
            Account me = user(r);
            Meet m = meets.get(r.id(2));
            return m == null || me.blocked.contains(m.uid) ? fail("E1404", "This meet is gone.") : meets(Stream.of(m), me);
        });
        routes.put("POST v1/meet", r -> {
            Account me = user(r);
            Meet m = new Meet();
            m.id = seq++;
            m.uid = me.uid;
            m.fields = r.json();
            if (m.fields.get("category") == null || m.fields.get("time") == null) throw bad("E1400", "Pick a category and a time.");
            meets.put(m.id, m);
            return meets(Stream.of(m), me);
        });
        routes.put("PUT v1/meet", r -> {
            Account me = user(r);
            Map<String, Object> j = r.json();
            Meet m = meets.get(((Number) j.get("id")).longValue());
            if (m == null || !m.uid.equals(me.uid)) throw new Status(403, fail("E0403", "not yours"));
            for (String k : List.of("category", "time", "place", "contents", "isClose")) if (j.containsKey(k)) m.fields.put(k, j.get(k));
            return meets(Stream.of(m), me);
        });

        // PeopleService: the filter's fields against the other accounts' profiles and locations
        routes.put("POST v1/people/near", r -> {
            Account me = user(r);
            Map<String, Object> f = r.json();
            boolean premium = Stream.of("drinkings", "smokings", "bodyTypeList").anyMatch(k -> f.get(k) != null && !((List<?>) f.get(k)).isEmpty());
            if (premium && !me.paid) return fail("E6100", "This filter needs the subscription.");
            if (f.get("lat") != null) { me.lat = ((Number) f.get("lat")).doubleValue(); me.lon = ((Number) f.get("lon")).doubleValue(); }
            Predicate<Account> match = a -> {
                Map<String, Object> d = a.detail;
                Object relation = d.get("relationship");
                boolean relOk = relation == null || relation.equals("NO_COMMENT") || Boolean.TRUE.equals(f.get("is" + ((String) relation).charAt(0) + ((String) relation).substring(1).toLowerCase()));
                int pos = d.get("position") == null ? 0 : Position.valueOf((String) d.get("position")).ordinal();
                return a != me && a.registered && !me.blocked.contains(a.uid) && !a.blocked.contains(me.uid) && relOk
                        && in(d.get("age"), ((Number) f.get("ageMin")).doubleValue(), ((Number) f.get("ageMax")).doubleValue())
                        && in(d.get("height"), ((Number) f.get("heightMin")).doubleValue(), ((Number) f.get("heightMax")).doubleValue())
                        && (pos == 0 || in(pos, ((Number) f.get("positionMin")).doubleValue(), ((Number) f.get("positionMax")).doubleValue()))
                        && listed(f.get("drinkings"), d.get("drinking"), Drinking.class)
                        && listed(f.get("smokings"), d.get("smoking"), Smoking.class)
                        && listed(f.get("bodyTypeList"), d.get("bodyType"), BodyType.class)
                        && (!Boolean.TRUE.equals(f.get("isOnline")) || a.lastLogin > System.currentTimeMillis() - 10 * MIN)
                        && (me.lat == null || a.lat == null || ((Number) f.get("distance")).intValue() >= 170 // 170: the app's no limit
                            || km(me, a) <= ((Number) f.get("distance")).doubleValue());
            };
            List<Account> found = accounts.values().stream().filter(match)
                    .sorted(Comparator.comparingDouble(a -> me.lat == null || a.lat == null ? Double.MAX_VALUE : km(me, a))).collect(Collectors.toList());
            return ok(null, "list", page(found.stream(), ((Number) f.get("page")).intValue(), ((Number) f.get("size")).intValue())
                    .stream().map(a -> person(a, me)).collect(Collectors.toList()), "subscriptions", me.paid);
        });
        routes.put("GET v1/people/likeme", r -> {
            Account me = user(r);
            List<Account> fans = accounts.values().stream().filter(a -> a.favorites.contains(me.uid)).collect(Collectors.toList());
            // a non-subscriber learns neither who nor where: the rows come without uid, nickname and area
            Function<Account, Map<String, Object>> row = a -> { Map<String, Object> p = person(a, me); if (!me.paid) p.putAll(obj("uid", "", "nickname", "", "live", null)); return p; };
            return ok(null, "count", fans.size(), "list", page(fans.stream(), (int) r.n("page"), (int) r.n("size")).stream().map(row).collect(Collectors.toList()), "subscriptions", me.paid);
        });
        routes.put("POST v1/people/favorites", r -> {
            Account me = user(r);
            if (!accounts.containsKey(r.p("uid")) || me.uid.equals(r.p("uid"))) return fail("E0404", "no such user");
            me.favorites.add(r.p("uid"));
            return ok();
        });
        routes.put("DELETE v1/people/favorites/*", r -> { user(r).favorites.remove(r.seg[3]); return ok(); });
        routes.put("GET v1/people/favorites", r -> {
            Account me = user(r);
            return ok(null, "list", me.favorites.stream().filter(accounts::containsKey).map(u -> person(accounts.get(u), me)).collect(Collectors.toList()));
        });
        routes.put("GET v1/people/list", r -> {
            Account me = user(r);
            Comparator<Account> order = "hot".equals(r.p("type"))
                    ? Comparator.comparingLong(a -> -accounts.values().stream().filter(x -> x.favorites.contains(a.uid)).count())
                    : Comparator.comparingLong(a -> -a.createOn);
            return ok(null, "list", page(accounts.values().stream().filter(a -> a != me && a.registered && !me.blocked.contains(a.uid)).sorted(order),
                    (int) r.n("page"), (int) r.n("size")).stream().map(a -> person(a, me)).collect(Collectors.toList()));
        });

        // ChatService, DormantService, LogService
        routes.put("POST v1/chat/message", r -> {
            Account me = user(r), to = accounts.get(r.p("toUid"));
            if (to == null || to.blocked.contains(me.uid)) return fail("E4001", "The message cannot be delivered.");
            logs.add(obj("push", to.uid, "from", me.uid, "room", r.p("roomId"), "text", to.preview ? r.p("text") : ""));
            return ok();
        });
        routes.put("GET v1/dormant/state", r -> {
            Account a = accounts.get(r.p("uid"));
            if (a == null) return fail("E0404", "no such user");
            return ok(obj("dormant_date", date(a.lastLogin + 365 * DAY), "info_message", "The account is dormant after a year without login."));
        });
        routes.put("POST v1/dormant/return", r -> {
            Account a = accounts.get(r.p("uid"));
            if (a == null) return fail("E0404", "no such user");
            a.lastLogin = System.currentTimeMillis();
            return fail("0000", "The account is active again. Please log in.");
        });
        routes.put("POST v1/log/banner", r -> { bannerEvents.add(r.json()); return ok(); });
        routes.put("POST v1/log/link", r -> { logs.add(new HashMap<>(r.params)); return ok(); });

        // SubscriptionsService: unpaid unless a test's own call accepted the purchase token
        routes.put("GET v1/subscriptions/status", r -> ok(obj("status", yn(user(r).paid))));
        routes.put("GET v1/subscriptions/detail", r -> {
            Account me = user(r);
            return ok(null, "productName", me.paid ? PRODUCT : null, "status", yn(me.paid), "paymentName", null,
                    "store", me.paid ? "GOOGLE" : null, "storeLink", null);
        });
        routes.put("GET v1/subscriptions/product", r -> { user(r); return ok(obj("productKey", PRODUCT, "planId", "monthly")); });
        Handler receipt = r -> {
            Account me = user(r);
            Map<String, Object> dto = r.json();
            if (!acceptedPurchases.contains(dto.get("purchaseToken"))) return fail("E0102", "The purchase is not verified.",
                    "result", Map.of("title", "Restore", "msg", "No purchase was found.", "code", "E0102"));
            me.paid = true;
            return ok(obj("title", "Restore", "msg", "The subscription is active.", "code", "0000"));
        };
        routes.put("POST v1/subscriptions/receipt", receipt);
        routes.put("POST v1/subscriptions/restore", receipt);

        // ImagesService
        routes.put("POST v1/images/profile", r -> {
            Account me = user(r);
            String name = me.uid + "-" + seq++ + ".jpg";
            images.put(name, upload(r));
            me.profileImage = name;
            return ok(obj("filename", name));
        });
        routes.put("POST v1/images/cover", r -> {
            Account me = user(r);
            String name = me.uid + "-" + seq++ + ".jpg";
            images.put(name, upload(r));
            me.covers.add(name);
            return ok(null, "coverImages", me.covers);
        });
        routes.put("DELETE v1/images/cover/*", r -> {
            Account me = user(r);
            if (me.covers.remove(r.seg[3])) images.remove(r.seg[3]);
            return ok(null, "coverImages", me.covers);
        });
        routes.put("GET v1/images/cover/*", r -> {
            user(r);
            Account a = accounts.get(r.seg[3]);
            return a == null ? fail("E0404", "no such user") : ok(null, "coverImages", a.covers);
        });
    }
}
