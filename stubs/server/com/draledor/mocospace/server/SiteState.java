/*
 * A small working replacement of the site's server, for running and testing the app on this
 * machine: this file holds the site's state in memory and writes its entities in the JSON form the
 * app's entity classes read.
 */
package com.draledor.mocospace.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Everything the site knows. Callers hold the instance's monitor while they read or change it. */
final class SiteState {

    // ---- failures, answered as {"<type>":[{"message":"..."}]} ----

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String type;
        final int status;

        ApiError(String type, int status, String message) {
            super(message);
            this.type = type;
            this.status = status;
        }

        String body() {
            return Json.write(Json.obj(type, Collections.singletonList(Json.obj("message", getMessage()))));
        }
    }

    static ApiError loginRequired() {
        return new ApiError("LoginRequiredException", 401, "Login required");
    }

    static ApiError notAuthorized(String message) {
        return new ApiError("NotAuthorizedException", 403, message);
    }

    static ApiError missing(String param) {
        return new ApiError("RequiredParamMissingException", 400, "Required parameter missing: " + param);
    }

    static ApiError failed(String message) {
        return new ApiError("ApiServiceException", 400, message);
    }

    // ---- the model ----

    static final class Account {
        int uid;
        String name;
        String password;
        /** The opaque remember-me token: the `password` cookie and the stored-credential calls carry it. */
        String token;
        boolean male = true;
        int areacode;
        LocalDate birthday;
        String about;
        String status;
        int profilePhotoId;
        String chatColor = "000000";
        String emoticonPath;
        String imFontColor = "000000";
        String imBackgroundColor = "FFFFFF";
        boolean featured;
        /** Shown as online though no session is open (set by tests and the demo seed). */
        boolean present;
        int currentRoomId;
        int previousRoomId;
        final Set<Integer> friends = new LinkedHashSet<>();
        final Set<Integer> ignored = new LinkedHashSet<>();
        final Set<String> features = new LinkedHashSet<>();
        final Map<String, String> socialIds = new HashMap<>();
    }

    static final class Session {
        String sid;
        int uid;
        String source;
    }

    static final class OfflineMessage {
        int id;
        int from;
        int to;
        String subject;
        String message;
        /** "inbox" or "friendRequests". */
        String folder;
        String url;
        long created;
        boolean read;
    }

    static final class Im {
        long timestamp;
        int from;
        int to;
        String content;
        boolean read;
        String textColor;
        String bgColor;
    }

    static final class Conversation {
        int initiator;
        int responder;
        final List<Im> messages = new ArrayList<>();
    }

    static final class ChatLine {
        long timestamp;
        int from;
        int to;
        String message;
        int type;
        String color;
        String emoticonPath;
        boolean leave;
    }

    static final class Room {
        int id;
        String name;
        String category;
        int capacity;
        int type;
        boolean isPublic = true;
        int owner;
        /** For near-me rooms: the area code and the index inside it. */
        String area;
        int nearIndex = -1;
        long lastActivity;
        final LinkedHashMap<Integer, Long> members = new LinkedHashMap<>();
        final List<ChatLine> lines = new ArrayList<>();
        final Set<Integer> moderators = new LinkedHashSet<>();
        /** Users invited to a private room. */
        final Set<Integer> invited = new LinkedHashSet<>();
    }

    static final class Album {
        int id;
        int owner;
        String name;
        int privacy = 1;
        long created;
    }

    static final class Photo {
        int id;
        int owner;
        int albumId;
        byte[] data;
        String contentType;
        String caption;
        String tags;
        int privacy = 1;
        int views;
        int rotation;
        long created;
        long lastUpdate;
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        int id;
        int author;
        String message;
        long created;
    }

    static final class Song {
        int id;
        int artist;
        String name;
        byte[] data;
        int plays;
    }

    // privacy keys as PhotoPost.Privacy reads them
    static final int PRIVACY_PUBLIC = 1;
    static final int PRIVACY_FRIENDS = 2;
    static final int PRIVACY_PRIVATE = 3;

    // ChatRoom.ROOM_TYPE ordinals
    static final int ROOM_PUBLIC = 0;
    static final int ROOM_USER_PUBLIC = 2;
    static final int ROOM_USER_PRIVATE = 3;

    // ChatEntry.MESSAGE_TYPE ordinals
    static final int MSG_USER = 0;
    static final int MSG_PRIVATE = 2;
    static final int MSG_ACTION = 3;

    private final SecureRandom random = new SecureRandom();

    String baseUrl = "http://127.0.0.1";
    long clockOffset;
    long timestampWindowMs = 5L * 60 * 1000;
    int nearMeRoomsPerArea = 3;
    int nearMeRoomCapacity = 50;

    final Map<String, String> commonProps = new LinkedHashMap<>();
    /** The colours offered. */
    final List<String> chatColors = Arrays.asList("000000", "FF0000", "0000FF", "008000", "800080", "FF6600");
    final List<String> imFontColors = Arrays.asList("000000", "FF0000", "0000FF", "008000");
    final List<String> imBackgroundColors = Arrays.asList("FFFFFF", "FFFFCC", "CCFFFF", "FFCCFF");

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<OfflineMessage> offlineMessages = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, Song> songs = new LinkedHashMap<>();
    final Map<Integer, List<Integer>> profileSongs = new HashMap<>();
    final List<Map<String, String>> invites = new ArrayList<>();
    final List<Map<String, String>> abuseReports = new ArrayList<>();
    final List<Map<String, String>> exceptionReports = new ArrayList<>();

    int nextUserId = 1001;
    int nextMessageId = 501;
    int nextRoomId = 1;
    int nextAlbumId = 1;
    int nextPhotoId = 1;
    int nextCommentId = 1;
    int nextSongId = 1;
    long lastChatTimestamp;

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- accounts and sessions ----

    Account accountByName(String name) {
        if (name == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.name.equalsIgnoreCase(name.trim())) {
                return a;
            }
        }
        return null;
    }

    Account account(int uid) {
        return accounts.get(uid);
    }

    Account accountOrFail(int uid) {
        Account a = accounts.get(uid);
        if (a == null) {
            throw failed("No user with id " + uid);
        }
        return a;
    }

    /** The account for a name and its password, or its remember-me token; null when they do not match. */
    Account authenticate(String name, String secret) {
        Account a = accountByName(name);
        if (a == null || secret == null) {
            return null;
        }
        return secret.equals(a.password) || secret.equals(a.token) ? a : null;
    }

    Account createAccount(String name, String password) {
        if (accountByName(name) != null) {
            throw failed("User name already taken: " + name);
        }
        Account a = new Account();
        a.uid = nextUserId++;
        a.name = name;
        a.password = password;
        a.token = randomHex(16);
        accounts.put(a.uid, a);
        return a;
    }

    Session openSession(Account a, String source) {
        Session s = new Session();
        s.sid = randomHex(16);
        s.uid = a.uid;
        s.source = source;
        sessions.put(s.sid, s);
        return s;
    }

    /** The open session for a sid, or null. */
    Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    void endSession(String sid) {
        Session s = sessions.remove(sid);
        if (s != null) {
            Account a = accounts.get(s.uid);
            if (a != null && onlineSource(a) == null) {
                leaveRoom(a);
            }
        }
    }

    /** How the user is online ("web", "android", "site"), or null when offline. */
    String onlineSource(Account a) {
        String source = null;
        for (Session s : sessions.values()) {
            if (s.uid == a.uid) {
                source = s.source;
            }
        }
        if (source == null && a.present) {
            source = "site";
        }
        return source;
    }

    boolean isOnline(Account a) {
        return onlineSource(a) != null;
    }

    List<Account> onlineAccounts() {
        List<Account> result = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (isOnline(a)) {
                result.add(a);
            }
        }
        return result;
    }

    int age(Account a) {
        if (a.birthday == null) {
            return 0;
        }
        LocalDate today = Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate();
        return Period.between(a.birthday, today).getYears();
    }

    boolean areFriends(int a, int b) {
        Account x = accounts.get(a);
        return x != null && x.friends.contains(b);
    }

    void befriend(Account a, Account b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
    }

    List<Account> friendsOf(Account a, boolean onlineFirst) {
        List<Account> result = new ArrayList<>();
        for (int id : a.friends) {
            Account f = accounts.get(id);
            if (f != null) {
                result.add(f);
            }
        }
        if (onlineFirst) {
            sortOnlineFirst(result);
        } else {
            result.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        }
        return result;
    }

    /** Online users first, each part by name. */
    void sortOnlineFirst(List<Account> list) {
        list.sort((x, y) -> isOnline(x) != isOnline(y) ? (isOnline(x) ? -1 : 1) : x.name.compareToIgnoreCase(y.name));
    }

    int onlineFriendCount(Account a) {
        int n = 0;
        for (Account f : friendsOf(a, false)) {
            if (isOnline(f)) {
                n++;
            }
        }
        return n;
    }

    // ---- messages ----

    OfflineMessage sendOfflineMessage(int from, int to, String subject, String text, String folder, String url) {
        accountOrFail(to);
        OfflineMessage m = new OfflineMessage();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.subject = subject;
        m.message = text == null ? "" : text;
        m.folder = folder;
        m.url = url;
        m.created = now();
        offlineMessages.add(m);
        return m;
    }

    OfflineMessage offlineMessage(int id) {
        for (OfflineMessage m : offlineMessages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    List<OfflineMessage> inbox(int uid, boolean unreadOnly) {
        List<OfflineMessage> result = new ArrayList<>();
        for (OfflineMessage m : offlineMessages) {
            if (m.to == uid && (!unreadOnly || !m.read)) {
                result.add(m);
            }
        }
        return result;
    }

    Conversation conversation(int a, int b) {
        for (Conversation c : conversations) {
            if ((c.initiator == a && c.responder == b) || (c.initiator == b && c.responder == a)) {
                return c;
            }
        }
        return null;
    }

    Im sendIm(Account from, Account to, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw missing("message");
        }
        Conversation c = conversation(from.uid, to.uid);
        if (c == null) {
            c = new Conversation();
            c.initiator = from.uid;
            c.responder = to.uid;
            conversations.add(c);
        }
        Im im = new Im();
        im.timestamp = nextTimestamp();
        im.from = from.uid;
        im.to = to.uid;
        im.content = text;
        im.textColor = from.imFontColor;
        im.bgColor = from.imBackgroundColor;
        c.messages.add(im);
        return im;
    }

    long nextTimestamp() {
        long t = Math.max(now(), lastChatTimestamp + 1);
        lastChatTimestamp = t;
        return t;
    }

    // ---- chat ----

    Room addRoom(String name, String category, int capacity, int type, int owner) {
        Room r = new Room();
        r.id = nextRoomId++;
        r.name = name;
        r.category = category;
        r.capacity = capacity;
        r.type = type;
        r.isPublic = type != ROOM_USER_PRIVATE;
        r.owner = owner;
        if (owner > 0) {
            r.moderators.add(owner);
        }
        r.lastActivity = now();
        rooms.put(r.id, r);
        return r;
    }

    /** The near-me room with an index in the user's area, made on first use. */
    Room nearMeRoom(Account a, int index) {
        if (index < 0 || index >= nearMeRoomsPerArea) {
            throw failed("No near-me room with index " + index);
        }
        String area = a.areacode > 0 ? Integer.toString(a.areacode) : "none";
        for (Room r : rooms.values()) {
            if (area.equals(r.area) && r.nearIndex == index) {
                return r;
            }
        }
        String name = (a.areacode > 0 ? "Near " + a.areacode : "Near you") + " #" + (index + 1);
        Room r = addRoom(name, "Near Me", nearMeRoomCapacity, ROOM_PUBLIC, 0);
        r.area = area;
        r.nearIndex = index;
        return r;
    }

    Room roomOrFail(int id) {
        Room r = rooms.get(id);
        if (r == null) {
            throw failed("No chat room with id " + id);
        }
        return r;
    }

    ChatLine addLine(Room r, int from, int to, String text, int type, boolean leave) {
        ChatLine l = new ChatLine();
        l.timestamp = nextTimestamp();
        l.from = from;
        l.to = to;
        l.message = text;
        l.type = type;
        l.leave = leave;
        Account a = accounts.get(from);
        if (a != null) {
            l.color = a.chatColor;
            l.emoticonPath = a.emoticonPath;
        }
        r.lines.add(l);
        r.lastActivity = l.timestamp;
        return l;
    }

    void leaveRoom(Account a) {
        Room r = rooms.get(a.currentRoomId);
        a.currentRoomId = 0;
        if (r != null && r.members.remove(a.uid) != null) {
            addLine(r, a.uid, 0, a.name + " has left the room", MSG_ACTION, true);
        }
    }

    int usersInRooms(int type) {
        int n = 0;
        for (Room r : rooms.values()) {
            if (type < 0 || (type == ROOM_PUBLIC ? r.type == ROOM_PUBLIC : r.type != ROOM_PUBLIC)) {
                n += r.members.size();
            }
        }
        return n;
    }

    // ---- albums ----

    boolean canSee(int viewer, int owner, int privacy) {
        if (viewer == owner || privacy == PRIVACY_PUBLIC || privacy == 0) {
            return true;
        }
        return privacy == PRIVACY_FRIENDS && areFriends(viewer, owner);
    }

    boolean canSee(int viewer, Photo p) {
        Album album = albums.get(p.albumId);
        return canSee(viewer, p.owner, p.privacy) && (album == null || canSee(viewer, album.owner, album.privacy));
    }

    Photo photoOrFail(int id) {
        Photo p = photos.get(id);
        if (p == null) {
            throw failed("No photo with id " + id);
        }
        return p;
    }

    Album albumByName(int owner, String name) {
        for (Album al : albums.values()) {
            if (al.owner == owner && al.name.equalsIgnoreCase(name.trim())) {
                return al;
            }
        }
        return null;
    }

    Album albumNamed(int owner, String name) {
        Album al = albumByName(owner, name);
        if (al == null) {
            al = new Album();
            al.id = nextAlbumId++;
            al.owner = owner;
            al.name = name.trim();
            al.created = now();
            albums.put(al.id, al);
        }
        return al;
    }

    List<Photo> photosIn(int albumId) {
        List<Photo> result = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.albumId == albumId) {
                result.add(p);
            }
        }
        return result;
    }

    Photo addPhoto(Account owner, Album album, byte[] data, String contentType) {
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.owner = owner.uid;
        p.albumId = album.id;
        p.data = data;
        p.contentType = contentType == null ? "image/png" : contentType;
        p.created = now();
        p.lastUpdate = p.created;
        photos.put(p.id, p);
        return p;
    }

    String photoUrl(Photo p) {
        return baseUrl + "/photos/" + p.id + (p.rotation == 0 ? "" : "?r=" + p.rotation);
    }

    // ---- songs ----

    /** A song of the owner's own, on the owner's profile. */
    Song addSong(Account owner, String name) {
        Song s = new Song();
        s.id = nextSongId++;
        s.artist = owner.uid;
        s.name = name;
        s.data = new byte[0];
        songs.put(s.id, s);
        profileSongs.computeIfAbsent(owner.uid, k -> new ArrayList<>()).add(s.id);
        return s;
    }

    String songUrl(Song s) {
        return baseUrl + "/songs/" + s.id + ".mp3";
    }

    // ---- entities as the app's (JSONObject) constructors read them ----

    Map<String, Object> userJson(Account a, boolean avatars) {
        Photo pic = photos.get(a.profilePhotoId);
        String source = onlineSource(a);
        return Json.obj("uid", a.uid,
                "name", a.name,
                "image1", avatars && pic != null ? photoUrl(pic) : null,
                "age", age(a),
                "gender", a.male ? "m" : "f",
                "onlineSource", source,
                "onlineStatus", source == null ? "offline" : "online",
                "onlineStatusMessage", a.status,
                "about", a.about,
                "status", a.status,
                "areacode", a.areacode > 0 ? Integer.toString(a.areacode) : null);
    }

    Map<String, Object> userJson(int uid, boolean avatars) {
        return userJson(accounts.get(uid), avatars);
    }

    List<Object> usersJson(List<Account> list, boolean avatars) {
        List<Object> result = new ArrayList<>();
        for (Account a : list) {
            result.add(userJson(a, avatars));
        }
        return result;
    }

    static Map<String, Object> searchResult(String type, List<?> page, int total) {
        return Json.obj("totalNumberResults", total, "type", type, "searchResults", page);
    }

    /** One page (1-based; a page below 1 reads as 1; a limit of 0 or less means all) of a list. */
    static <T> List<T> page(List<T> all, int page, int limit) {
        if (limit <= 0) {
            return all;
        }
        int from = (Math.max(page, 1) - 1) * limit;
        return slice(all, from, limit);
    }

    static <T> List<T> slice(List<T> all, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), all.size());
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    Map<String, Object> albumJson(Album al, int viewer) {
        List<Photo> visible = new ArrayList<>();
        for (Photo p : photosIn(al.id)) {
            if (canSee(viewer, p)) {
                visible.add(p);
            }
        }
        return Json.obj("id", al.id, "name", al.name,
                "coverImagePath", visible.isEmpty() ? null : photoUrl(visible.get(0)),
                "size", visible.size(), "privacy", al.privacy);
    }

    Map<String, Object> photoJson(Photo p) {
        Album al = albums.get(p.albumId);
        int total = 0;
        for (int r : p.ratings.values()) {
            total += r;
        }
        return Json.obj("uid", p.id,
                "adminFlag", false,
                "reviewed", false,
                "albumId", p.albumId,
                "commentCount", p.comments.size(),
                "ratingCount", p.ratings.size(),
                "ratingTotal", total,
                "viewCount", p.views,
                "image1Size", p.data.length,
                "albumPrivacy", al == null ? PRIVACY_PUBLIC : al.privacy,
                "privacy", p.privacy,
                "albumCreationTime", al == null ? null : al.created,
                "creationTime", p.created,
                "lastUpdate", p.lastUpdate,
                "albumName", al == null ? null : al.name,
                "image1", photoUrl(p),
                "message", p.caption,
                "tags", p.tags,
                "ownerUser", userJson(p.owner, true),
                "authorUser", userJson(p.owner, true));
    }

    Map<String, Object> commentJson(Photo p, Comment c) {
        return Json.obj("uid", c.id, "author", userJson(c.author, true), "message", c.message,
                "albumId", p.albumId, "creationtime", c.created);
    }

    Map<String, Object> songJson(Song s, int position) {
        return Json.obj("artist", userJson(s.artist, true), "name", s.name, "id", s.id,
                "position", position, "url", songUrl(s));
    }

    Map<String, Object> roomJson(Room r) {
        List<Object> mods = new ArrayList<>();
        for (int m : r.moderators) {
            mods.add(userJson(m, false));
        }
        return Json.obj("id", r.id, "maxUsers", r.capacity, "usersCount", r.members.size(),
                "public", r.isPublic, "displayName", r.name, "categoryName", r.category,
                "roomType", r.type, "moderators", mods);
    }

    Map<String, Object> chatLineJson(ChatLine l) {
        return Json.obj("user", userJson(l.from, true),
                "destinationUser", l.to > 0 ? userJson(l.to, true) : null,
                "timestamp", l.timestamp, "color", l.color, "message", l.message,
                "emoticonPath", l.emoticonPath, "isGag", false, "messageType", l.type);
    }

    Map<String, Object> offlineMessageJson(OfflineMessage m) {
        return Json.obj("uid", m.id, "creationTime", m.created, "user", userJson(m.from, true),
                "message", m.message, "subject", m.subject, "url", m.url, "folder", m.folder);
    }

    Map<String, Object> buddyRequestJson(OfflineMessage m) {
        return Json.obj("offlineMessageId", m.id, "creationtime", m.created,
                "requestingUser", userJson(m.from, true), "message", m.message);
    }

    Map<String, Object> imJson(Im im, boolean avatars) {
        return Json.obj("timestamp", im.timestamp, "content", im.content,
                "toUser", userJson(im.to, avatars), "fromUser", userJson(im.from, avatars),
                "isRead", im.read, "textColor", im.textColor, "bgColor", im.bgColor);
    }

    Map<String, Object> conversationJson(Conversation c, int viewer, boolean avatars) {
        int unreadForInitiator = 0;
        int unreadForResponder = 0;
        for (Im im : c.messages) {
            if (!im.read && im.to == c.initiator) {
                unreadForInitiator++;
            }
            if (!im.read && im.to == c.responder) {
                unreadForResponder++;
            }
        }
        return Json.obj("initiator", userJson(c.initiator, avatars),
                "responder", userJson(c.responder, avatars),
                "unreadMessagesForInitiator", unreadForInitiator > 0,
                "unreadMessagesForResponder", unreadForResponder > 0,
                "unreadMessageCount", viewer == c.initiator ? unreadForInitiator : unreadForResponder,
                "messageCount", c.messages.size());
    }

    /** A plain copy of a report map for callers outside the lock. */
    static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> m : list) {
            result.add(Collections.unmodifiableMap(new TreeMap<>(m)));
        }
        return result;
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}
