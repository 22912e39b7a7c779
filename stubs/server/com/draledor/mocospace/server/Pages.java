/*
 * A small working replacement of the site's server, for running and testing the app on this
 * machine: this file writes the site's plain HTML pages that the app's WebView opens.
 */
package com.draledor.mocospace.server;

import com.draledor.mocospace.server.SiteState.Account;
import com.draledor.mocospace.server.SiteState.Album;
import com.draledor.mocospace.server.SiteState.Conversation;
import com.draledor.mocospace.server.SiteState.Im;
import com.draledor.mocospace.server.SiteState.OfflineMessage;
import com.draledor.mocospace.server.SiteState.Photo;
import com.draledor.mocospace.server.SiteState.Song;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The pages. Each is written from the state for the signed-in user of the request, if any. */
final class Pages {

    static final String LANDING = "/wap2/native/index.jsp";
    static final String LOGIN = "/wap2/login.jsp";
    static final String INBOX = "/wap2/offline/offline-inbox.jsp";
    static final String IM = "/wap2/online/online-view.jsp";
    static final String BROWSE = "/wap2/profile-browse.jsp";
    static final String ALBUMS = "/wap2/album/photoalbum-list.jsp";

    private Pages() {
    }

    /** The page for a path, or null when there is none; the caller holds the state's monitor. */
    static String render(SiteState st, SiteServer.Req r) {
        switch (r.path) {
        case "/":
        case LANDING:
            return landing(st, r);
        case LOGIN:
            return login(st, r);
        case INBOX:
            return r.user == null ? signInFirst(st, "Inbox") : inbox(st, r);
        case IM:
            return r.user == null ? signInFirst(st, "Instant messages") : im(st, r);
        case BROWSE:
            return r.user == null ? signInFirst(st, "Find friends") : browse(st, r);
        case ALBUMS:
            return r.user == null ? signInFirst(st, "Photos") : albums(st, r);
        default:
            return null;
        }
    }

    // ---- the pages ----

    private static String landing(SiteState st, SiteServer.Req r) {
        String locale = r.str("locale");
        StringBuilder b = start(st, r, "Moco");
        b.append("<h2 id=\"greeting\">Welcome to Moco!</h2>\n");
        b.append("<p id=\"client\">Source: <span id=\"so\">").append(esc(or(r.str("so"), "(none)")))
                .append("</span>, app version: <span id=\"v\">").append(esc(or(r.str("v"), "(none)")))
                .append("</span>, locale: <span id=\"locale\">").append(esc(or(locale, "(default)"))).append("</span></p>\n");
        String current = st.commonProps.get("app.current.version");
        if (r.str("v") != null && current != null && compareVersions(r.str("v"), current) < 0) {
            String store = st.commonProps.get("app.upgrade.url");
            b.append("<p id=\"upgrade\">Version ").append(esc(current)).append(" of the app is out: <a href=\"")
                    .append(esc("mocospace://upgrade?url=" + enc(store))).append("\">upgrade now</a></p>\n");
        }
        Account me = r.user;
        if (me == null) {
            b.append("<p id=\"user\">You are not signed in. <a href=\"").append(st.baseUrl).append(LOGIN)
                    .append("\">Sign in</a></p>\n");
        } else {
            b.append("<p id=\"user\">Signed in as <b id=\"username\">").append(esc(me.name)).append("</b></p>\n");
            b.append("<ul>\n");
            b.append("<li><a href=\"mocospace://uploadPhoto\">Upload a photo</a></li>\n");
            Song song = firstSong(st, me);
            if (song != null) {
                b.append("<li>Song: <a href=\"").append(st.songUrl(song)).append("\">").append(esc(song.name)).append("</a></li>\n");
            }
            b.append("</ul>\n");
        }
        return end(b);
    }

    private static String login(SiteState st, SiteServer.Req r) {
        if (r.has("logout")) {
            if (r.session != null) {
                st.endSession(r.session.sid);
            }
            r.session = null;
            r.user = null;
            for (String cookie : new String[] {"name", "password", "uid", "sid"}) {
                r.setCookies.add(cookie + "=empty; Path=/");
            }
            StringBuilder b = start(st, r, "Signed out");
            b.append("<p id=\"message\">You are signed out.</p>\n");
            return end(form(st, b, null));
        }
        String name = r.str("name");
        String password = r.str("password");
        if (name != null && password != null) {
            Account a = st.accountByName(name);
            if (a == null || !password.equals(a.password)) {
                StringBuilder b = start(st, r, "Sign in");
                b.append("<p id=\"error\" class=\"error\">Invalid user name or password.</p>\n");
                return end(form(st, b, name));
            }
            Api.startSession(st, r, a, "web");
            r.setCookies.add("name=" + a.name + "; Path=/");
            r.setCookies.add("password=" + a.token + "; Path=/");
            r.setCookies.add("uid=" + a.uid + "; Path=/");
            StringBuilder b = start(st, r, "Signed in");
            b.append("<p id=\"message\">Signed in as <b id=\"username\">").append(esc(a.name)).append("</b>.</p>\n");
            b.append("<p><a href=\"").append(st.baseUrl).append(LANDING).append("\">Continue</a></p>\n");
            return end(b);
        }
        StringBuilder b = start(st, r, "Sign in");
        if (r.user != null) {
            b.append("<p id=\"message\">You are signed in as <b id=\"username\">").append(esc(r.user.name))
                    .append("</b>. <a href=\"").append(st.baseUrl).append(LOGIN).append("?logout=1\">Sign out</a></p>\n");
        }
        return end(form(st, b, null));
    }

    private static StringBuilder form(SiteState st, StringBuilder b, String name) {
        b.append("<form id=\"login\" method=\"post\" action=\"").append(st.baseUrl).append(LOGIN).append("\">\n")
                .append("<p>User name: <input type=\"text\" name=\"name\" value=\"").append(esc(or(name, ""))).append("\"></p>\n")
                .append("<p>Password: <input type=\"password\" name=\"password\"></p>\n")
                .append("<p><input type=\"submit\" value=\"Sign in\"></p>\n</form>\n");
        return b;
    }

    private static String inbox(SiteState st, SiteServer.Req r) {
        Account me = r.user;
        StringBuilder b = start(st, r, "Inbox");
        List<OfflineMessage> all = st.inbox(me.uid, false);
        Collections.reverse(all);
        b.append("<ul id=\"messages\">\n");
        for (OfflineMessage m : all) {
            b.append("<li class=\"").append(m.read ? "read" : "unread").append("\">").append(esc(st.account(m.from).name))
                    .append(": <b>").append(esc(or(m.subject, "(no subject)"))).append("</b> ").append(esc(m.message))
                    .append(" ").append(time(m.created)).append("</li>\n");
        }
        return end(b.append("</ul>\n"));
    }

    private static String im(SiteState st, SiteServer.Req r) {
        Account me = r.user;
        Account other;
        if (r.has("uid")) {
            other = st.account(r.integer("uid", 0));
        } else {
            other = st.account(r.integer("imdestid", 0));
            if (other != null && r.str("imdestname") != null && !other.name.equalsIgnoreCase(r.str("imdestname"))) {
                other = null;
            }
        }
        StringBuilder b = start(st, r, "Instant messages");
        if (other == null) {
            b.append("<p id=\"error\" class=\"error\">No such member.</p>\n");
            return end(b);
        }
        b.append("<h2 id=\"with\">").append(esc(other.name)).append(st.isOnline(other) ? " (online)" : " (offline)").append("</h2>\n");
        Conversation c = st.conversation(me.uid, other.uid);
        if (c == null || c.messages.isEmpty()) {
            b.append("<p id=\"new-conversation\">Start a conversation with ").append(esc(other.name)).append(".</p>\n");
        } else {
            b.append("<ul id=\"conversation\">\n");
            for (Im im : c.messages) {
                b.append("<li style=\"color:#").append(esc(im.textColor)).append(";background:#").append(esc(im.bgColor))
                        .append("\"><b>").append(esc(st.account(im.from).name)).append("</b>: ").append(esc(im.content)).append("</li>\n");
                if (im.to == me.uid) {
                    im.read = true;
                }
            }
            b.append("</ul>\n");
        }
        return end(b);
    }

    private static String browse(SiteState st, SiteServer.Req r) {
        Account me = r.user;
        StringBuilder b = start(st, r, "Find friends");
        b.append("<h2>Your friends (").append(me.friends.size()).append(")</h2>\n<ul id=\"friends\">\n");
        for (Account f : st.friendsOf(me, true)) {
            b.append("<li>").append(esc(f.name)).append(st.isOnline(f) ? " <b>online</b>" : "").append(" <a href=\"")
                    .append(st.baseUrl).append(IM).append("?uid=").append(f.uid).append("\">IM</a></li>\n");
        }
        b.append("</ul>\n<h2>Members</h2>\n<ul id=\"members\">\n");
        List<Account> others = new ArrayList<>();
        for (Account a : st.accounts.values()) {
            if (a.uid != me.uid && !me.friends.contains(a.uid)) {
                others.add(a);
            }
        }
        st.sortOnlineFirst(others);
        for (Account a : others) {
            b.append("<li>").append(esc(a.name)).append(st.isOnline(a) ? " <b>online</b>" : "").append("</li>\n");
        }
        b.append("</ul>\n<h2>Your songs</h2>\n<ul id=\"songs\">\n");
        for (int id : st.profileSongs.getOrDefault(me.uid, Collections.emptyList())) {
            Song s = st.songs.get(id);
            b.append("<li><a href=\"").append(st.songUrl(s)).append("\">").append(esc(s.name)).append("</a> by ")
                    .append(esc(st.account(s.artist).name)).append("</li>\n");
        }
        b.append("</ul>\n");
        return end(b);
    }

    private static String albums(SiteState st, SiteServer.Req r) {
        Account me = r.user;
        StringBuilder b = start(st, r, "Photos");
        b.append("<p><a id=\"upload\" href=\"mocospace://uploadPhoto\">Upload a photo</a></p>\n");
        int count = 0;
        for (Album al : st.albums.values()) {
            if (al.owner != me.uid) {
                continue;
            }
            count++;
            List<Photo> photos = st.photosIn(al.id);
            b.append("<h2 class=\"album\">").append(esc(al.name)).append(" (").append(photos.size()).append(")</h2>\n<p>");
            for (Photo p : photos) {
                b.append("<img class=\"photo\" src=\"").append(st.photoUrl(p)).append("\" width=\"80\" alt=\"")
                        .append(esc(or(p.caption, ""))).append("\"> ");
            }
            b.append("</p>\n");
        }
        if (count == 0) {
            b.append("<p id=\"no-albums\">You have no photos yet.</p>\n");
        }
        return end(b);
    }

    private static String signInFirst(SiteState st, String title) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Moco - ").append(esc(title)).append("</title></head><body>\n");
        b.append("<h1>").append(esc(title)).append("</h1>\n<p id=\"sign-in-first\">Please <a href=\"").append(st.baseUrl).append(LOGIN)
                .append("\">sign in</a> first.</p>\n");
        return end(b);
    }

    // ---- parts ----

    private static StringBuilder start(SiteState st, SiteServer.Req r, String title) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Moco - ").append(esc(title))
                .append("</title></head><body>\n<p id=\"nav\"><a href=\"").append(st.baseUrl).append(LANDING).append("\">Home</a>");
        if (r.user != null) {
            b.append(" | <a href=\"").append(st.baseUrl).append(INBOX).append("\">Inbox</a> | <a href=\"").append(st.baseUrl)
                    .append(BROWSE).append("\">Friends</a> | <a href=\"").append(st.baseUrl).append(ALBUMS)
                    .append("\">Photos</a> | <a href=\"").append(st.baseUrl).append(LOGIN).append("?logout=1\">Sign out</a>");
        } else {
            b.append(" | <a href=\"").append(st.baseUrl).append(LOGIN).append("\">Sign in</a>");
        }
        b.append("</p>\n<h1>").append(esc(title)).append("</h1>\n");
        return b;
    }

    private static String end(StringBuilder b) {
        return b.append("</body></html>\n").toString();
    }

    private static Song firstSong(SiteState st, Account me) {
        List<Integer> mine = st.profileSongs.get(me.uid);
        if (mine != null && !mine.isEmpty()) {
            return st.songs.get(mine.get(0));
        }
        for (Account f : st.friendsOf(me, true)) {
            List<Integer> theirs = st.profileSongs.get(f.uid);
            if (theirs != null && !theirs.isEmpty()) {
                return st.songs.get(theirs.get(0));
            }
        }
        return null;
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Compares dotted versions number by number: "1.2" < "1.10". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static String or(String s, String fallback) {
        return s == null ? fallback : s;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&#39;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
