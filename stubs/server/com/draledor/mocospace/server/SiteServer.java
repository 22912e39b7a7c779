/*
 * A small working replacement of the site's server, for running and testing the app on this
 * machine. It serves the pages the app's WebView opens and the API calls the app's services make
 * (/servlet/api/<area>/<call>.do), keeping all the site's state in memory. It listens on 127.0.0.1
 * only, on the JDK's own HTTP server.
 *
 * Tests: SiteServer server = SiteServer.start(0); ... server.getPort() ... server.stop();
 */
package com.draledor.mocospace.server;

import com.draledor.mocospace.server.SiteState.Account;
import com.draledor.mocospace.server.SiteState.ApiError;
import com.draledor.mocospace.server.SiteState.Photo;
import com.draledor.mocospace.server.SiteState.Song;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The site's server: start it, seed it, point the app at getBaseUrl(), stop it. */
public final class SiteServer {

    private final SiteState state = new SiteState();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService executor;

    private SiteServer() {
    }

    /** Starts on 127.0.0.1 and a port (0: a free one) with the start-up state. */
    public static SiteServer start(int port) throws IOException {
        SiteServer server = new SiteServer();
        server.configure();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        server.state.baseUrl = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    /** The start-up state: the public chat room and the common properties. */
    private void configure() {
        state.addRoom("Lobby", "General", 50, SiteState.ROOM_PUBLIC, 0);
        state.commonProps.put("ads.android.disabled", "false");
        state.commonProps.put("chatapp.widget.refresh.seconds", "300");
        state.commonProps.put("base.interstitial.delay", "180");
        state.commonProps.put("app.current.version", "1.0");
        state.commonProps.put("app.upgrade.url", "market://details?id=com.draledor.mocospace.android");
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>": the value for the app's Server meta-data. */
    public String getBaseUrl() {
        return state.baseUrl;
    }

    // ---- for tests and the demo: state set up and read back ----

    /** A new account (male, no area code, no birthday); returns its user id. */
    public int addUser(String name, String password) {
        synchronized (state) {
            return state.createAccount(name, password).uid;
        }
    }

    /** A new account with its profile; returns its user id. */
    public int addUser(String name, String password, boolean male, int areaCode, LocalDate birthday) {
        synchronized (state) {
            Account a = state.createAccount(name, password);
            a.male = male;
            a.areacode = areaCode;
            a.birthday = birthday;
            return a.uid;
        }
    }

    /** The user id of a name, or -1. */
    public int getUserId(String name) {
        synchronized (state) {
            Account a = state.accountByName(name);
            return a == null ? -1 : a.uid;
        }
    }

    /** The opaque token the `password` cookie and the stored-credential calls carry for an account. */
    public String getPasswordToken(String name) {
        synchronized (state) {
            return state.accountByName(name).token;
        }
    }

    /** Opens a session for a user as the login page would; returns its `sid`. */
    public String openSession(int userId) {
        synchronized (state) {
            return state.openSession(state.accountOrFail(userId), "web").sid;
        }
    }

    /** Ends every session: the next call that needs one gets LoginRequiredException. */
    public void expireSessions() {
        synchronized (state) {
            for (String sid : new ArrayList<>(state.sessions.keySet())) {
                state.endSession(sid);
            }
        }
    }

    /** Shows a user online (or not) without a session, as if signed in elsewhere. */
    public void setOnline(int userId, boolean online) {
        synchronized (state) {
            state.accountOrFail(userId).present = online;
        }
    }

    public boolean isOnline(int userId) {
        synchronized (state) {
            return state.isOnline(state.accountOrFail(userId));
        }
    }

    public void makeFriends(int userId, int otherUserId) {
        synchronized (state) {
            state.befriend(state.accountOrFail(userId), state.accountOrFail(otherUserId));
        }
    }

    public void setFeatured(int userId, boolean featured) {
        synchronized (state) {
            state.accountOrFail(userId).featured = featured;
        }
    }

    /** Sends an inbox message; returns its id (the id the app's new-message calls report). */
    public int sendOfflineMessage(int fromUserId, int toUserId, String subject, String text) {
        synchronized (state) {
            state.accountOrFail(fromUserId);
            return state.sendOfflineMessage(fromUserId, toUserId, subject, text, "inbox", null).id;
        }
    }

    /** Sends a friend request as the site does; returns the id of the offline message carrying it. */
    public int sendFriendRequest(int fromUserId, int toUserId, String text) {
        synchronized (state) {
            state.accountOrFail(fromUserId);
            return state.sendOfflineMessage(fromUserId, toUserId, "Friend request", text, "friendRequests", null).id;
        }
    }

    /** The ids of a user's unread inbox messages. */
    public List<Integer> getNewMessageIds(int userId) {
        synchronized (state) {
            List<Integer> ids = new ArrayList<>();
            for (SiteState.OfflineMessage m : state.inbox(userId, true)) {
                ids.add(m.id);
            }
            return ids;
        }
    }

    public void sendInstantMessage(int fromUserId, int toUserId, String text) {
        synchronized (state) {
            state.sendIm(state.accountOrFail(fromUserId), state.accountOrFail(toUserId), text);
        }
    }

    /** A public chat room; returns its id. */
    public int addPublicRoom(String name, int capacity) {
        synchronized (state) {
            return state.addRoom(name, "General", capacity, SiteState.ROOM_PUBLIC, 0).id;
        }
    }

    /** A member (user-generated) room owned by a user; returns its id. */
    public int addMemberRoom(int ownerUserId, String name, int capacity, boolean isPrivate) {
        synchronized (state) {
            state.accountOrFail(ownerUserId);
            return state.addRoom(name, "Member Rooms", capacity,
                    isPrivate ? SiteState.ROOM_USER_PRIVATE : SiteState.ROOM_USER_PUBLIC, ownerUserId).id;
        }
    }

    /** Puts a user into a chat room as joining would (throws when it is full). */
    public void joinRoom(int userId, int roomId) {
        synchronized (state) {
            Api.join(state, state.accountOrFail(userId), state.roomOrFail(roomId));
        }
    }

    /** A profile song (a short silent .mp3 the server serves); returns its id. */
    public int addSong(int ownerUserId, String name) {
        synchronized (state) {
            return state.addSong(state.accountOrFail(ownerUserId), name).id;
        }
    }

    public int getSongPlays(int songId) {
        synchronized (state) {
            return state.songs.get(songId).plays;
        }
    }

    /** Stores a photo in a user's album (made if needed); returns its id. */
    public int addPhoto(int ownerUserId, String albumName, byte[] image, boolean profilePicture) {
        synchronized (state) {
            Account owner = state.accountOrFail(ownerUserId);
            Photo p = state.addPhoto(owner, state.albumNamed(owner.uid, albumName), image, null);
            if (profilePicture) {
                owner.profilePhotoId = p.id;
            }
            return p.id;
        }
    }

    /** The ids of a user's photos, oldest first. */
    public List<Integer> getPhotoIds(int userId) {
        synchronized (state) {
            List<Integer> ids = new ArrayList<>();
            for (Photo p : state.photos.values()) {
                if (p.owner == userId) {
                    ids.add(p.id);
                }
            }
            return ids;
        }
    }

    /** The stored bytes of a photo (as uploaded, or as rotated since). */
    public byte[] getPhotoData(int photoId) {
        synchronized (state) {
            return state.photoOrFail(photoId).data.clone();
        }
    }

    /** Gives a user a paid premium feature, such as NO_ADS. */
    public void grantFeature(int userId, String feature) {
        synchronized (state) {
            state.accountOrFail(userId).features.add(feature.toUpperCase(Locale.ROOT));
        }
    }

    public void setCommonProperty(String key, String value) {
        synchronized (state) {
            state.commonProps.put(key, value);
        }
    }

    /** Moves the server's clock; calls signed more than the window away are refused. */
    public void setClockOffset(long millis) {
        synchronized (state) {
            state.clockOffset = millis;
        }
    }

    /** The error reports received (keys errorStr, t, userId, time), oldest first. */
    public List<Map<String, String>> getExceptionReports() {
        synchronized (state) {
            return SiteState.copy(state.exceptionReports);
        }
    }

    /** The reports about users, chat users and photos (keys kind, by, about, item, reason, comment, time). */
    public List<Map<String, String>> getAbuseReports() {
        synchronized (state) {
            return SiteState.copy(state.abuseReports);
        }
    }

    /** The invitations sent (keys from, to, message, time). */
    public List<Map<String, String>> getInvites() {
        synchronized (state) {
            return SiteState.copy(state.invites);
        }
    }

    /** "METHOD path" of every request served so far, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /**
     * The demo's members, for a run by hand: demo/demo1234 with friends alice (online, with a
     * photo and a song) and bob, a message and an IM from alice, and a friend request from carol.
     */
    public void seedDemo() {
        synchronized (state) {
            int demo = addUser("demo", "demo1234", true, 617, LocalDate.of(1990, 5, 1));
            int alice = addUser("alice", "alice1234", false, 617, LocalDate.of(1992, 8, 14));
            int bob = addUser("bob", "bob12345", true, 212, LocalDate.of(1988, 2, 3));
            int carol = addUser("carol", "carol1234", false, 617, LocalDate.of(1995, 11, 30));
            makeFriends(demo, alice);
            makeFriends(demo, bob);
            setOnline(alice, true);
            setFeatured(alice, true);
            state.accountOrFail(alice).status = "At the beach";
            addPhoto(alice, "Mobile Uploads", avatar(new Color(0xCC3366)), true);
            addPhoto(bob, "Mobile Uploads", avatar(new Color(0x3366CC)), true);
            addSong(alice, "Summer Breeze");
            addSong(demo, "Night Drive");
            sendOfflineMessage(alice, demo, "Hi!", "Are you coming to the party on Saturday?");
            sendInstantMessage(alice, demo, "Hey, are you there?");
            sendFriendRequest(carol, demo, "Hi, let's be friends!");
            System.out.println("Demo accounts: demo/demo1234, alice/alice1234, bob/bob12345, carol/carol1234");
        }
    }

    /** A small square PNG of one colour. */
    static byte[] avatar(Color colour) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out.toByteArray();
    }

    // ---- HTTP ----

    /** One request: its parameters (query and body), cookies, file parts, and who is signed in. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<Multipart.Part> files = new ArrayList<>();
        final List<String> setCookies = new ArrayList<>();
        SiteState.Session session;
        Account user;
        int signedUserId;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The last value of a parameter. */
        String str(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        String need(String name) {
            String v = str(name);
            if (v == null || v.isEmpty()) {
                throw SiteState.missing(name);
            }
            return v;
        }

        int needInt(String name) {
            String v = need(name);
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw SiteState.failed("Not a whole number for " + name + ": " + v);
            }
        }

        int integer(String name, int fallback) {
            String v = str(name);
            return v == null || v.isEmpty() ? fallback : needInt(name);
        }

        long lng(String name, long fallback) {
            String v = str(name);
            if (v == null || v.isEmpty()) {
                return fallback;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw SiteState.failed("Not a whole number for " + name + ": " + v);
            }
        }

        boolean bool(String name, boolean fallback) {
            String v = str(name);
            return v == null || v.isEmpty() ? fallback : Boolean.parseBoolean(v.trim());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            requestLog.add(r.method + " " + r.path);
            if (r.path.startsWith("/servlet/api/")) {
                api(ex, r);
            } else if (r.path.startsWith("/photos/")) {
                photo(ex, r.path);
            } else if (r.path.startsWith("/songs/")) {
                song(ex, r.path);
            } else {
                page(ex, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getPath());
        parseForm(r, ex.getRequestURI().getRawQuery());
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length > 0) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = Multipart.boundary(type);
            if (boundary != null) {
                for (Multipart.Part part : Multipart.parse(body, boundary)) {
                    if (part.fileName != null) {
                        r.files.add(part);
                    } else {
                        r.add(part.name, part.text());
                    }
                }
            } else if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(r, new String(body, StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    private static void parseForm(Req r, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange ex, Req r) throws IOException {
        String path = r.path;
        String name = path.endsWith(".do") ? path.substring("/servlet/api/".length(), path.length() - ".do".length()) : null;
        if (name == null || !Api.CALLS.containsKey(name)) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No service matches path: " + path).getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        Object result;
        try {
            synchronized (state) {
                checkSignature(r, "commonProps/getServerTime".equals(name));
                r.session = state.session(r.cookies.get("sid"));
                r.user = r.session == null ? null : state.account(r.session.uid);
                if (r.signedUserId > 0 && (state.account(r.signedUserId) == null
                        || (r.user != null && r.user.uid != r.signedUserId))) {
                    throw SiteState.notAuthorized("Invalid userId (value given: " + r.signedUserId + ")");
                }
                result = Api.call(state, name, r);
            }
        } catch (ApiError e) {
            send(ex, e.status, "application/json; charset=UTF-8", e.body().getBytes(StandardCharsets.UTF_8), r.setCookies);
            return;
        }
        if (result == null) {
            send(ex, 200, "text/plain; charset=UTF-8", new byte[0], r.setCookies);
        } else if (result instanceof Map || result instanceof List) {
            send(ex, 200, "application/json; charset=UTF-8", Json.write(result).getBytes(StandardCharsets.UTF_8), r.setCookies);
        } else {
            send(ex, 200, "text/plain; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8), r.setCookies);
        }
    }

    /** MD5Hash's parameters: ts, hashUserId, apiLevel and hash = md5hex(ts:hashUserId:apiLevel). */
    private void checkSignature(Req r, boolean anyTime) {
        String ts = r.str("ts");
        String userId = r.str("hashUserId");
        String apiLevel = r.str("apiLevel");
        String hash = r.str("hash");
        if (ts == null || userId == null || apiLevel == null || hash == null) {
            throw SiteState.notAuthorized("Unsigned request: ts, userId, apiLevel and hash are required");
        }
        if (!md5(ts + ":" + userId + ":" + apiLevel).equalsIgnoreCase(hash)) {
            throw SiteState.notAuthorized("Invalid hash");
        }
        long time;
        try {
            time = Long.parseLong(ts.trim());
            r.signedUserId = Integer.parseInt(userId.trim());
        } catch (NumberFormatException e) {
            throw SiteState.notAuthorized("Invalid signing parameters");
        }
        // the server time itself is always answered: it is how a client learns the time
        if (!anyTime && Math.abs(time - state.now()) > state.timestampWindowMs) {
            throw SiteState.notAuthorized("Timestamp not within range of " + state.timestampWindowMs
                    + " ms of the server time " + state.now() + " (value given: " + time + ")");
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void page(HttpExchange ex, Req r) throws IOException {
        String html;
        synchronized (state) {
            r.session = state.session(r.cookies.get("sid"));
            if (r.session == null) {
                // the remember-me cookies sign the user in again
                Account a = state.authenticate(r.cookies.get("name"), r.cookies.get("password"));
                if (a != null && r.cookies.get("password").equals(a.token)) {
                    Api.startSession(state, r, a, "web");
                }
            }
            r.user = r.session == null ? null : state.account(r.session.uid);
            try {
                html = Pages.render(state, r);
            } catch (ApiError e) {
                send(ex, 400, "text/html; charset=UTF-8", ("<!DOCTYPE html>\n<html><body><h1>Error</h1><p id=\"error\">"
                        + Pages.esc(e.getMessage()) + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8), r.setCookies);
                return;
            }
        }
        if (html == null) {
            send(ex, 404, "text/html; charset=UTF-8",
                    ("<!DOCTYPE html>\n<html><body><h1>Page not found</h1><p>" + Pages.esc(r.path) + "</p></body></html>\n")
                            .getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), r.setCookies);
    }

    private void photo(HttpExchange ex, String path) throws IOException {
        String file = path.substring("/photos/".length());
        byte[] data = null;
        String type = null;
        synchronized (state) {
            Photo p = state.photos.get(leadingNumber(file));
            if (p != null) {
                data = p.data;
                type = p.contentType;
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No photo " + file).getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        send(ex, 200, type, data, null);
    }

    private void song(HttpExchange ex, String path) throws IOException {
        Song s;
        synchronized (state) {
            s = state.songs.get(leadingNumber(path.substring("/songs/".length())));
        }
        if (s == null) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No song " + path).getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        send(ex, 200, "audio/mpeg", s.data, null);
    }

    private static int leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(s.substring(0, end));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, List<String> cookies) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (cookies != null) {
            for (String c : cookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
