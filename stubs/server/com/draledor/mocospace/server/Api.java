/*
 * A small working replacement of the site's server, for running and testing the app on this
 * machine: this file answers the app's API calls, /servlet/api/<area>/<call>.do, from the state in
 * SiteState.
 */
package com.draledor.mocospace.server;

import com.draledor.mocospace.server.SiteState.Account;
import com.draledor.mocospace.server.SiteState.Album;
import com.draledor.mocospace.server.SiteState.ApiError;
import com.draledor.mocospace.server.SiteState.ChatLine;
import com.draledor.mocospace.server.SiteState.Comment;
import com.draledor.mocospace.server.SiteState.Conversation;
import com.draledor.mocospace.server.SiteState.Im;
import com.draledor.mocospace.server.SiteState.OfflineMessage;
import com.draledor.mocospace.server.SiteState.Photo;
import com.draledor.mocospace.server.SiteState.Room;
import com.draledor.mocospace.server.SiteState.Song;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The API calls. Each answer is computed from the state: a Map is written as a JSON object, a
 * List as a JSON array, null as an empty body, anything else as its plain text.
 */
final class Api {

    /** Needs nothing but the signing parameters. */
    static final int OPEN = 0;
    /** Needs the signed-in user of the `sid` session (else LoginRequiredException). */
    static final int USER = 1;
    /** Acts as the user named by the stored credentials it carries (name and password token). */
    static final int CREDENTIALS = 2;

    static final Map<String, Integer> CALLS = new LinkedHashMap<>();

    private static void add(int access, String... names) {
        for (String name : names) {
            CALLS.put(name, access);
        }
    }

    static {
        add(OPEN, "commonProps/getServerTime", "commonProps/getCommonProps");
        add(OPEN, "profile/login", "profile/logout", "profile/signup", "profile/getAvailableUserNames",
                "profile/findOnlineUsersByGender", "profile/getFeaturedUsers", "profile/getProfileCount");
        add(USER, "profile/findUsersNearMe");
        add(OPEN, "user/getUser", "user/getUserByName", "user/getNumbersUsersOnline");
        add(USER, "user/getNumberFriendsOnline", "user/setAreaCode", "user/setBirthday", "user/reportUser",
                "user/getProfileSongs", "user/registerSongPlay", "user/updateStatus",
                "user/getUsersBySocialNetworkId", "user/getUsersViaContactInfo", "user/linkToSocialNetwork");
        add(CREDENTIALS, "offline/getNumberOfOnlineBuddiesWithoutSession");
        add(USER, "buddy/acceptFriendshipRequest", "buddy/deleteFriendship", "buddy/denyFriendshipRequest",
                "buddy/getBuddies", "buddy/getFriendshipRequests", "buddy/sendUserBuddyRequest",
                "buddy/sendUserBuddyRequests", "buddy/areFriends", "buddy/sendInvites");
        add(CREDENTIALS, "buddy/getBuddiesEncrypted");
        add(OPEN, "chat/getAllChatRoomsUserCount", "chat/getPrivateChatRoomUserCount", "chat/getPublicChatRooms",
                "chat/getPublicChatRoomUserCount");
        add(USER, "chat/getMessages", "chat/getUsersCountInRoom", "chat/getUserCountInNearMeRooms",
                "chat/getUsersInRoom", "chat/joinRoom", "chat/joinNearMeRoom", "chat/leaveRoom",
                "chat/sendChatInvite", "chat/sendMessage", "chat/getMemberChatRooms", "chat/getPreviousChatRoom",
                "chat/setEmoticonPath", "chat/ignoreUser", "chat/isUserIgnored", "chat/unignoreUser",
                "chat/reportChatUser", "chat/getPossibleColors", "chat/setColor");
        add(USER, "album/getPhotoAlbums", "album/getPhotos", "album/uploadPhoto", "album/reportPhoto",
                "album/incrementAlbumViewCount", "album/composeComment", "album/deleteComment", "album/deletePhoto",
                "album/editPost", "album/getPostComments", "album/ratePost", "album/setAsProfilePic",
                "album/rotatePhoto");
        add(USER, "instantMessage/getInstantMessages", "instantMessage/getInstantMessageConversations",
                "instantMessage/getPossibleColors", "instantMessage/setFontColor",
                "instantMessage/setBackgroundColor", "instantMessage/send");
        add(USER, "offlineMessage/getNumberOfNewMessages", "offlineMessage/getNewMessages",
                "offlineMessage/getNewMessageIds");
        add(CREDENTIALS, "offlineMessage/getNewMessagesWithoutSession",
                "offlineMessage/getNewMessageIdsWithoutSession");
        add(USER, "premiumFeature/getPremiumFeatureConfiguration");
        add(OPEN, "exceptionReporting/reportError");
    }

    private Api() {
    }

    /** Runs one call (its name is "<area>/<call>"); the caller holds the state's monitor. */
    static Object call(SiteState st, String name, SiteServer.Req r) {
        int access = CALLS.get(name);
        Account me = r.user;
        if (access == USER && me == null) {
            throw SiteState.loginRequired();
        }
        if (access == CREDENTIALS) {
            me = credentials(st, r);
        }
        int viewer = me == null ? 0 : me.uid;

        switch (name) {
        // ---- common properties ----
        case "commonProps/getServerTime":
            return st.now();
        case "commonProps/getCommonProps":
            return new LinkedHashMap<String, Object>(st.commonProps);

        // ---- profile ----
        case "profile/login": {
            Account a = st.authenticate(r.need("name"), r.need("password"));
            if (a == null) {
                throw SiteState.notAuthorized("Invalid user name or password");
            }
            startSession(st, r, a, "android");
            return st.userJson(a, true);
        }
        case "profile/logout":
            if (r.session != null) {
                st.endSession(r.session.sid);
            }
            return null;
        case "profile/signup":
            return signup(st, r);
        case "profile/getAvailableUserNames":
            return availableNames(st, r.need("takenUserName"), r.integer("limit", 5));
        case "profile/findOnlineUsersByGender": {
            boolean male = r.bool("male", true);
            List<Account> found = new ArrayList<>();
            for (Account a : st.onlineAccounts()) {
                if (a.male == male && a.uid != viewer) {
                    found.add(a);
                }
            }
            found.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
            return users(st, found, r.integer("page", 1), r.integer("limit", 20));
        }
        case "profile/findUsersNearMe": {
            if (me.areacode <= 0) {
                throw SiteState.failed("Set your area code to find users near you");
            }
            List<Account> found = new ArrayList<>();
            for (Account a : st.accounts.values()) {
                if (a.areacode == me.areacode && a.uid != me.uid) {
                    found.add(a);
                }
            }
            st.sortOnlineFirst(found);
            return users(st, found, r.integer("page", 1), r.integer("limit", 20));
        }
        case "profile/getFeaturedUsers": {
            List<Account> found = new ArrayList<>();
            for (Account a : st.accounts.values()) {
                if (a.featured) {
                    found.add(a);
                }
            }
            st.sortOnlineFirst(found);
            return users(st, found, r.integer("page", 1), r.integer("limit", 20));
        }
        case "profile/getProfileCount":
            return profileCount(st, r.need("countType"), st.accountOrFail(r.needInt("userId")), viewer);

        // ---- user ----
        case "user/getUser":
            return st.userJson(st.accountOrFail(r.needInt("userId")), true);
        case "user/getUserByName": {
            Account a = st.accountByName(r.need("name"));
            if (a == null) {
                throw SiteState.failed("No user named " + r.str("name"));
            }
            return st.userJson(a, true);
        }
        case "user/getNumbersUsersOnline":
            return st.onlineAccounts().size();
        case "user/getNumberFriendsOnline":
        case "offline/getNumberOfOnlineBuddiesWithoutSession":
            return st.onlineFriendCount(me);
        case "user/setAreaCode":
            me.areacode = r.needInt("areaCode");
            return null;
        case "user/setBirthday":
            me.birthday = LocalDate.of(r.needInt("year"), r.needInt("month"), r.needInt("day"));
            return null;
        case "user/reportUser": {
            Account about = st.accountOrFail(r.needInt("reportedUserID"));
            report(st, "user", me, about.uid, 0, r.str("reason"), r.str("comment"));
            return null;
        }
        case "user/getProfileSongs": {
            Account owner = st.accountOrFail(r.needInt("userId"));
            List<Object> all = new ArrayList<>();
            List<Integer> ids = st.profileSongs.getOrDefault(owner.uid, Collections.emptyList());
            for (int i = 0; i < ids.size(); i++) {
                all.add(st.songJson(st.songs.get(ids.get(i)), i + 1));
            }
            return SiteState.searchResult("Song", SiteState.page(all, r.integer("page", 1), r.integer("limit", 20)), all.size());
        }
        case "user/registerSongPlay": {
            Song s = st.songs.get(r.needInt("songId"));
            if (s == null) {
                throw SiteState.failed("No song with id " + r.str("songId"));
            }
            s.plays++;
            return null;
        }
        case "user/updateStatus":
            me.status = blankToNull(r.str("newStatus"));
            return null;
        case "user/linkToSocialNetwork": {
            String network = r.need("socialNetwork").toUpperCase(Locale.ROOT);
            me.socialIds.put(network, r.need("networkId"));
            return null;
        }
        case "user/getUsersBySocialNetworkId": {
            String network = r.need("socialNetwork").toUpperCase(Locale.ROOT);
            List<String> ids = split(r.need("networkIds"));
            boolean includeFriends = r.bool("includeExistingFriends", false);
            List<Account> found = new ArrayList<>();
            for (Account a : st.accounts.values()) {
                String id = a.socialIds.get(network);
                if (a.uid != me.uid && id != null && ids.contains(id) && (includeFriends || !me.friends.contains(a.uid))) {
                    found.add(a);
                }
            }
            return users(st, found, r.integer("page", 1), r.integer("limit", 20));
        }
        case "user/getUsersViaContactInfo": {
            boolean filterFriends = r.bool("filterFriends", false);
            List<Object> perContact = new ArrayList<>();
            for (String contact : split(r.need("contacts"))) {
                String wanted = contact.contains("@") ? contact.substring(0, contact.indexOf('@')) : contact;
                List<Account> found = new ArrayList<>();
                for (Account a : st.accounts.values()) {
                    if (a.uid != me.uid && a.name.equalsIgnoreCase(wanted) && !(filterFriends && me.friends.contains(a.uid))) {
                        found.add(a);
                    }
                }
                perContact.add(users(st, found, 1, 0));
            }
            return SiteState.searchResult("ApiSearchResult", perContact, perContact.size());
        }

        // ---- buddies ----
        case "buddy/sendUserBuddyRequest":
            buddyRequest(st, me, st.accountOrFail(r.needInt("receivingUserId")), r.str("message"));
            return null;
        case "buddy/sendUserBuddyRequests": {
            List<Integer> ids = integers(r.need("receivingUserIds"));
            if (ids.isEmpty()) {
                throw SiteState.missing("receivingUserIds");
            }
            for (int id : ids) {
                buddyRequest(st, me, st.accountOrFail(id), r.str("message"));
            }
            return null;
        }
        case "buddy/acceptFriendshipRequest": {
            OfflineMessage m = friendRequest(st, me, r.needInt("offlineMessageId"));
            st.befriend(me, st.accountOrFail(m.from));
            st.offlineMessages.remove(m);
            return null;
        }
        case "buddy/denyFriendshipRequest":
            st.offlineMessages.remove(friendRequest(st, me, r.needInt("offlineMessageId")));
            return null;
        case "buddy/deleteFriendship": {
            Account friend = st.accountOrFail(r.needInt("friendId"));
            me.friends.remove(friend.uid);
            friend.friends.remove(me.uid);
            return null;
        }
        case "buddy/getBuddies": {
            Account owner = st.accountOrFail(r.needInt("userId"));
            List<Account> friends = st.friendsOf(owner, r.bool("onlineSort", false));
            return users(st, friends, r.integer("page", 1), r.integer("limit", 20));
        }
        case "buddy/getBuddiesEncrypted": {
            List<Account> friends = st.friendsOf(me, r.bool("sortByOnline", false));
            return users(st, friends, r.integer("page", 1), r.integer("limit", 20));
        }
        case "buddy/getFriendshipRequests": {
            List<Object> all = new ArrayList<>();
            for (OfflineMessage m : st.inbox(me.uid, false)) {
                if ("friendRequests".equals(m.folder)) {
                    all.add(st.buddyRequestJson(m));
                }
            }
            return SiteState.searchResult("BuddyRequest", SiteState.page(all, r.integer("page", 1), r.integer("limit", 20)), all.size());
        }
        case "buddy/areFriends":
            return me.friends.contains(st.accountOrFail(r.needInt("userId")).uid);
        case "buddy/sendInvites": {
            List<String> recipients = split(r.need("receivingUserIds"));
            if (recipients.isEmpty()) {
                throw SiteState.missing("receivingUserIds");
            }
            for (String to : recipients) {
                Map<String, String> invite = new LinkedHashMap<>();
                invite.put("from", me.name);
                invite.put("to", to);
                invite.put("message", r.str("message"));
                invite.put("time", Long.toString(st.now()));
                st.invites.add(invite);
            }
            return null;
        }

        // ---- chat ----
        case "chat/getPublicChatRooms": {
            List<Object> list = new ArrayList<>();
            for (Room room : st.rooms.values()) {
                if (room.type == SiteState.ROOM_PUBLIC && room.nearIndex < 0) {
                    list.add(st.roomJson(room));
                }
            }
            return SiteState.searchResult("ChatRoom", list, list.size());
        }
        case "chat/getPublicChatRoomUserCount":
            return st.usersInRooms(SiteState.ROOM_PUBLIC);
        case "chat/getPrivateChatRoomUserCount":
            return st.usersInRooms(SiteState.ROOM_USER_PUBLIC);
        case "chat/getAllChatRoomsUserCount":
            return st.usersInRooms(-1);
        case "chat/getMemberChatRooms":
            return memberRooms(st, me, r);
        case "chat/getUserCountInNearMeRooms": {
            List<Object> counts = new ArrayList<>();
            for (int i = 0; i < st.nearMeRoomsPerArea; i++) {
                counts.add(st.nearMeRoom(me, i).members.size());
            }
            return counts;
        }
        case "chat/getUsersCountInRoom":
            return room(st, me, r.needInt("roomId"), r.bool("nearMe", false)).members.size();
        case "chat/joinRoom":
            return join(st, me, room(st, me, r.needInt("roomId"), r.bool("nearMe", false)));
        case "chat/joinNearMeRoom":
            return join(st, me, st.nearMeRoom(me, r.needInt("nearMeRoomIndex")));
        case "chat/leaveRoom":
            st.leaveRoom(me);
            return null;
        case "chat/getMessages": {
            Room room = chatRoomOf(st, me, r);
            return lines(st, me, room, r.lng("minTimestamp", 0), r.bool("showLeaveMsgs", false));
        }
        case "chat/sendMessage": {
            Room room = chatRoomOf(st, me, r);
            String text = r.need("message");
            int to = r.integer("destinationUserID", 0);
            if (to > 0 && to != me.uid) {
                st.addLine(room, me.uid, to, text, SiteState.MSG_PRIVATE, false);
            } else {
                st.addLine(room, me.uid, 0, text, SiteState.MSG_USER, false);
            }
            return lines(st, me, room, r.lng("minTimestamp", 0), r.bool("showLeaveMsgs", false));
        }
        case "chat/getUsersInRoom": {
            Room room = st.rooms.get(me.currentRoomId);
            List<Object> list = new ArrayList<>();
            if (room != null) {
                List<Integer> ids = new ArrayList<>(room.members.keySet());
                if (!r.bool("sortByEntryTime", false)) {
                    ids.sort((x, y) -> st.account(x).name.compareToIgnoreCase(st.account(y).name));
                }
                for (int id : ids) {
                    list.add(Json.obj("isModerator", room.moderators.contains(id), "isOwner", room.owner == id,
                            "user", st.userJson(id, true)));
                }
            }
            return SiteState.searchResult("ChatUser", SiteState.page(list, r.integer("page", 1), r.integer("limit", 20)), list.size());
        }
        case "chat/getPreviousChatRoom": {
            Room room = st.rooms.get(me.previousRoomId);
            if (room == null) {
                throw SiteState.failed("No previous chat room");
            }
            return st.roomJson(room);
        }
        case "chat/setEmoticonPath":
            me.emoticonPath = blankToNull(r.str("path"));
            return null;
        case "chat/ignoreUser":
            me.ignored.add(st.accountOrFail(r.needInt("userId")).uid);
            return null;
        case "chat/unignoreUser":
            me.ignored.remove(st.accountOrFail(r.needInt("userId")).uid);
            return null;
        case "chat/isUserIgnored":
            return me.ignored.contains(st.accountOrFail(r.needInt("userId")).uid);
        case "chat/reportChatUser": {
            Account about = st.accountOrFail(r.needInt("userId"));
            Room room = st.rooms.get(me.currentRoomId);
            report(st, "chat", me, about.uid, room == null ? 0 : room.id, null, r.str("comment"));
            return null;
        }
        case "chat/getPossibleColors":
            return new ArrayList<Object>(st.chatColors);
        case "chat/setColor":
            me.chatColor = colour(r.need("color"));
            return null;
        case "chat/sendChatInvite":
            chatInvite(st, me, r);
            return null;

        // ---- albums ----
        case "album/getPhotoAlbums": {
            Account owner = st.accountOrFail(r.needInt("userId"));
            List<Object> list = new ArrayList<>();
            for (Album al : st.albums.values()) {
                if (al.owner == owner.uid && st.canSee(viewer, al.owner, al.privacy)) {
                    list.add(st.albumJson(al, viewer));
                }
            }
            return list;
        }
        case "album/getPhotos": {
            Account owner = st.accountOrFail(r.needInt("userId"));
            int albumId = r.integer("albumId", 0);
            List<Object> list = new ArrayList<>();
            for (Album al : st.albums.values()) {
                if (al.owner == owner.uid && (albumId <= 0 || al.id == albumId)) {
                    for (Photo p : st.photosIn(al.id)) {
                        if (st.canSee(viewer, p)) {
                            list.add(st.photoJson(p));
                        }
                    }
                }
            }
            return SiteState.searchResult("PhotoPost", SiteState.page(list, r.integer("page", 1), r.integer("limit", 20)), list.size());
        }
        case "album/uploadPhoto":
            upload(st, me, r);
            return null;
        case "album/reportPhoto": {
            Photo p = visiblePhoto(st, viewer, r.needInt("photoId"));
            report(st, "photo", me, p.owner, p.id, r.str("reason"), r.str("comment"));
            return null;
        }
        case "album/incrementAlbumViewCount":
            visiblePhoto(st, viewer, r.needInt("postId")).views++;
            return null;
        case "album/composeComment": {
            Photo p = visiblePhoto(st, viewer, r.needInt("postId"));
            Comment c = new Comment();
            c.id = st.nextCommentId++;
            c.author = me.uid;
            c.message = r.need("message");
            c.created = st.now();
            p.comments.add(c);
            return null;
        }
        case "album/deleteComment": {
            Photo p = visiblePhoto(st, viewer, r.needInt("postId"));
            int commentId = r.needInt("commentId");
            for (Comment c : p.comments) {
                if (c.id == commentId) {
                    p.comments.remove(c);
                    return null;
                }
            }
            throw SiteState.failed("No comment with id " + commentId);
        }
        case "album/deletePhoto": {
            Photo p = ownPhoto(st, me, r.needInt("photoId"));
            st.photos.remove(p.id);
            if (me.profilePhotoId == p.id) {
                me.profilePhotoId = 0;
            }
            return null;
        }
        case "album/editPost":
            return editPost(st, me, r);
        case "album/getPostComments": {
            Photo p = visiblePhoto(st, viewer, r.needInt("postId"));
            List<Object> list = new ArrayList<>();
            for (Comment c : p.comments) {
                list.add(st.commentJson(p, c));
            }
            return SiteState.searchResult("PostComment", SiteState.page(list, r.integer("page", 1), r.integer("limit", 20)), list.size());
        }
        case "album/ratePost":
            visiblePhoto(st, viewer, r.needInt("postId")).ratings.put(me.uid, r.needInt("rating"));
            return null;
        case "album/setAsProfilePic":
            me.profilePhotoId = ownPhoto(st, me, r.needInt("postId")).id;
            return st.userJson(me, true);
        case "album/rotatePhoto": {
            Photo p = ownPhoto(st, me, r.needInt("postId"));
            p.rotation = ((p.rotation + (r.bool("clockwise", true) ? 90 : 270)) % 360);
            p.lastUpdate = st.now();
            return st.photoJson(p);
        }

        // ---- instant messages ----
        case "instantMessage/getInstantMessages": {
            Account other = st.accountOrFail(r.needInt("profileId"));
            Conversation c = st.conversation(me.uid, other.uid);
            if (c == null) {
                throw new ApiError("ConversationNotFoundException", 400, "No conversation with " + other.name);
            }
            boolean unreadOnly = r.bool("unreadOnly", false);
            boolean markRead = r.bool("deleteMessages", false);
            boolean avatars = !r.bool("obfuscateAvatars", false);
            // messageLength: how many messages at most (the app asks for 1 as its notification preview)
            int length = r.integer("messageLength", 0);
            List<Object> list = new ArrayList<>();
            for (Im im : c.messages) {
                if ((!unreadOnly || (im.to == me.uid && !im.read)) && (length <= 0 || list.size() < length)) {
                    list.add(st.imJson(im, avatars));
                    if (markRead && im.to == me.uid) {
                        im.read = true;
                    }
                }
            }
            return SiteState.searchResult("InstantMessage", list, list.size());
        }
        case "instantMessage/getInstantMessageConversations": {
            boolean avatars = r.bool("avartars", true);
            List<Conversation> mine = new ArrayList<>();
            for (Conversation c : st.conversations) {
                if (c.initiator == me.uid || c.responder == me.uid) {
                    mine.add(c);
                }
            }
            mine.sort((x, y) -> Long.compare(last(y), last(x)));
            List<Object> list = new ArrayList<>();
            for (Conversation c : mine) {
                list.add(st.conversationJson(c, me.uid, avatars));
            }
            return list;
        }
        case "instantMessage/getPossibleColors":
            return new ArrayList<Object>(r.bool("setFontColor", true) ? st.imFontColors : st.imBackgroundColors);
        case "instantMessage/setFontColor":
            me.imFontColor = colour(r.need("color"));
            return null;
        case "instantMessage/setBackgroundColor":
            me.imBackgroundColor = colour(r.need("color"));
            return null;
        case "instantMessage/send": {
            st.sendIm(me, st.accountOrFail(r.needInt("profileId")), r.need("message"));
            return null;
        }

        // ---- offline (inbox) messages ----
        case "offlineMessage/getNumberOfNewMessages":
            return st.inbox(me.uid, true).size();
        case "offlineMessage/getNewMessages": {
            List<OfflineMessage> unread = st.inbox(me.uid, true);
            List<OfflineMessage> slice = SiteState.slice(unread, r.integer("offset", 0), r.integer("limit", 20));
            boolean delete = r.bool("deleteMessage", false);
            List<Object> list = new ArrayList<>();
            for (OfflineMessage m : slice) {
                list.add(st.offlineMessageJson(m));
                m.read = true;
                if (delete) {
                    st.offlineMessages.remove(m);
                }
            }
            return SiteState.searchResult("OfflineMessage", list, unread.size());
        }
        case "offlineMessage/getNewMessagesWithoutSession": {
            int from = r.integer("profileId", 0);
            List<Object> list = new ArrayList<>();
            for (OfflineMessage m : st.inbox(me.uid, true)) {
                if (from <= 0 || from == me.uid || m.from == from) {
                    list.add(st.offlineMessageJson(m));
                }
            }
            return SiteState.searchResult("OfflineMessage", SiteState.slice(list, 0, r.integer("limit", 20)), list.size());
        }
        case "offlineMessage/getNewMessageIdsWithoutSession":
        case "offlineMessage/getNewMessageIds": {
            boolean delete = r.bool("deleteMessages", false);
            List<Object> ids = new ArrayList<>();
            for (OfflineMessage m : st.inbox(me.uid, true)) {
                ids.add(m.id);
                if (delete) {
                    st.offlineMessages.remove(m);
                }
            }
            return ids;
        }

        // ---- premium features ----
        case "premiumFeature/getPremiumFeatureConfiguration": {
            String feature = r.need("sharelove").toUpperCase(Locale.ROOT);
            return Json.obj("feature", feature, "enabled", me.features.contains(feature), "userId", me.uid);
        }

        // ---- exception reports ----
        case "exceptionReporting/reportError": {
            Map<String, String> report = new LinkedHashMap<>();
            report.put("errorStr", r.str("errorStr"));
            report.put("t", r.str("t"));
            report.put("userId", Integer.toString(r.signedUserId));
            report.put("time", Long.toString(st.now()));
            st.exceptionReports.add(report);
            return null;
        }
        default:
            throw new IllegalStateException("Call listed but not answered: " + name);
        }
    }

    // ---- helpers ----

    /** Signs a user in for this request: a new session (in place of the request's) and its `sid` cookie. */
    static void startSession(SiteState st, SiteServer.Req r, Account a, String source) {
        if (r.session != null) {
            st.sessions.remove(r.session.sid);
        }
        SiteState.Session s = st.openSession(a, source);
        r.session = s;
        r.user = a;
        r.setCookies.add("sid=" + s.sid + "; Path=/");
    }

    private static Account credentials(SiteState st, SiteServer.Req r) {
        String name = r.str("encUsername") != null ? r.str("encUsername") : r.str("username");
        String secret = r.str("encPassword") != null ? r.str("encPassword") : r.str("password");
        if (name == null || secret == null) {
            throw SiteState.notAuthorized("User name and password are required");
        }
        Account a = st.authenticate(name, secret);
        if (a == null) {
            throw SiteState.notAuthorized("Invalid user name or password");
        }
        return a;
    }

    private static Object signup(SiteState st, SiteServer.Req r) {
        String name = r.need("name");
        String password = r.need("password");
        Account a = st.createAccount(name, password);
        a.birthday = LocalDate.of(r.needInt("year"), r.needInt("month"), r.needInt("day"));
        a.male = "m".equalsIgnoreCase(r.need("gender"));
        a.areacode = r.integer("areacode", 0);
        if (r.bool("fromFacebook", false)) {
            a.about = blankToNull(r.str("aboutMe"));
            if (r.str("fbUid") != null) {
                a.socialIds.put("FACEBOOK", r.str("fbUid"));
            }
        }
        startSession(st, r, a, "android");
        return st.userJson(a, true);
    }

    /** The name with a number added, skipping taken names, up to the limit. */
    private static List<Object> availableNames(SiteState st, String taken, int limit) {
        List<Object> result = new ArrayList<>();
        for (int n = 1; result.size() < Math.max(limit, 1); n++) {
            if (st.accountByName(taken + n) == null) {
                result.add(taken + n);
            }
        }
        return result;
    }

    private static Object profileCount(SiteState st, String type, Account a, int viewer) {
        switch (type.toUpperCase(Locale.ROOT)) {
        case "FAVORITE":
            return a.friends.size();
        case "PHOTO": {
            int n = 0;
            for (Photo p : st.photos.values()) {
                if (p.owner == a.uid && st.canSee(viewer, p)) {
                    n++;
                }
            }
            return n;
        }
        case "GUEST_BOOK": {
            int n = 0;
            for (Photo p : st.photos.values()) {
                if (p.owner == a.uid) {
                    n += p.comments.size();
                }
            }
            return n;
        }
        case "VIDEO":
        case "BLOG":
            // this site keeps no videos or blog posts
            return 0;
        default:
            throw SiteState.failed("Unknown countType " + type);
        }
    }

    private static Map<String, Object> users(SiteState st, List<Account> found, int page, int limit) {
        return SiteState.searchResult("User", st.usersJson(SiteState.page(found, page, limit), true), found.size());
    }

    private static void buddyRequest(SiteState st, Account me, Account to, String message) {
        st.sendOfflineMessage(me.uid, to.uid, "Friend request from " + me.name,
                message == null ? me.name + " wants to be your friend." : message, "friendRequests", null);
    }

    private static OfflineMessage friendRequest(SiteState st, Account me, int id) {
        OfflineMessage m = st.offlineMessage(id);
        if (m == null || m.to != me.uid || !"friendRequests".equals(m.folder)) {
            throw SiteState.failed("No friend request with id " + id);
        }
        return m;
    }

    private static Room room(SiteState st, Account me, int id, boolean nearMe) {
        return nearMe ? st.nearMeRoom(me, id) : st.roomOrFail(id);
    }

    static String join(SiteState st, Account me, Room room) {
        if (!room.isPublic && room.owner != me.uid && !room.moderators.contains(me.uid) && !room.invited.contains(me.uid)) {
            throw SiteState.notAuthorized(room.name + " is open by invitation only");
        }
        if (!room.members.containsKey(me.uid)) {
            if (room.members.size() >= room.capacity) {
                throw new ApiError("ChatRoomFullException", 409, room.name + " is full (" + room.capacity + " users)");
            }
            if (me.currentRoomId != 0 && me.currentRoomId != room.id) {
                st.leaveRoom(me);
            }
            room.members.put(me.uid, st.now());
            st.addLine(room, me.uid, 0, me.name + " has joined the room", SiteState.MSG_ACTION, false);
        }
        me.currentRoomId = room.id;
        me.previousRoomId = room.id;
        return "Welcome to " + room.name;
    }

    /** The room a message call names (roomId or nearMeRoomIndex); the user must be in it. */
    private static Room chatRoomOf(SiteState st, Account me, SiteServer.Req r) {
        Room room = r.str("nearMeRoomIndex") != null ? st.nearMeRoom(me, r.needInt("nearMeRoomIndex")) : st.roomOrFail(r.needInt("roomId"));
        if (!room.members.containsKey(me.uid)) {
            throw new ApiError("BootedFromChatException", 403, "You are not in " + room.name);
        }
        return room;
    }

    private static List<Object> lines(SiteState st, Account me, Room room, long minTimestamp, boolean showLeave) {
        List<Object> list = new ArrayList<>();
        for (ChatLine l : room.lines) {
            if (l.timestamp > minTimestamp && (showLeave || !l.leave) && !me.ignored.contains(l.from)
                    && (l.to == 0 || l.to == me.uid || l.from == me.uid)) {
                list.add(st.chatLineJson(l));
            }
        }
        return list;
    }

    private static Object memberRooms(SiteState st, Account me, SiteServer.Req r) {
        String term = SiteState.lower(blankToNull(r.str("searchTerm")));
        List<Room> found = new ArrayList<>();
        for (Room room : st.rooms.values()) {
            boolean visible = room.isPublic || room.owner == me.uid || room.members.containsKey(me.uid)
                    || room.invited.contains(me.uid);
            if (room.type != SiteState.ROOM_PUBLIC && visible && (term == null || room.name.toLowerCase(Locale.ROOT).contains(term))) {
                found.add(room);
            }
        }
        if (r.bool("sortByRecent", false)) {
            found.sort((x, y) -> Long.compare(y.lastActivity, x.lastActivity));
        } else {
            found.sort((x, y) -> x.members.size() != y.members.size() ? y.members.size() - x.members.size() : x.name.compareToIgnoreCase(y.name));
        }
        List<Object> list = new ArrayList<>();
        for (Room room : found) {
            list.add(st.roomJson(room));
        }
        return SiteState.searchResult("ChatRoom", SiteState.page(list, r.integer("page", 1), r.integer("limit", 20)), list.size());
    }

    private static void chatInvite(SiteState st, Account me, SiteServer.Req r) {
        int roomId = r.integer("roomId", 0);
        Room room;
        if (roomId <= 0) {
            // no room yet: the invitation opens a private room of the sender's
            room = st.addRoom(r.need("roomName"), "Member Rooms", 20, SiteState.ROOM_USER_PRIVATE, me.uid);
        } else {
            room = st.roomOrFail(roomId);
        }
        Set<Account> to = new LinkedHashSet<>();
        for (String name : split(r.str("destinationUserNames"))) {
            Account a = st.accountByName(name);
            if (a == null) {
                throw SiteState.failed("No user named " + name);
            }
            to.add(a);
        }
        if (r.bool("firstTenBuddies", false)) {
            List<Account> friends = st.friendsOf(me, true);
            to.addAll(friends.subList(0, Math.min(10, friends.size())));
        }
        to.remove(me);
        if (to.isEmpty()) {
            throw SiteState.missing("destinationUserNames");
        }
        String message = blankToNull(r.str("message"));
        for (Account a : to) {
            room.invited.add(a.uid);
            st.sendOfflineMessage(me.uid, a.uid, "Chat invitation",
                    me.name + " invites you to chat in " + room.name + (message == null ? "" : ": " + message), "inbox", null);
        }
    }

    private static Photo visiblePhoto(SiteState st, int viewer, int id) {
        Photo p = st.photoOrFail(id);
        if (!st.canSee(viewer, p)) {
            throw SiteState.notAuthorized("This photo is private");
        }
        return p;
    }

    private static Photo ownPhoto(SiteState st, Account me, int id) {
        Photo p = st.photoOrFail(id);
        if (p.owner != me.uid) {
            throw SiteState.notAuthorized("Only its owner may change this photo");
        }
        return p;
    }

    private static void upload(SiteState st, Account me, SiteServer.Req r) {
        Multipart.Part image = null;
        for (Multipart.Part part : r.files) {
            if (part.fileName != null && (image == null || "image".equals(part.name))) {
                image = part;
            }
        }
        if (image == null || image.data.length == 0) {
            throw SiteState.missing("image");
        }
        int albumId = r.integer("albumId", 0);
        Album album;
        if (albumId > 0) {
            album = st.albums.get(albumId);
            if (album == null || album.owner != me.uid) {
                throw SiteState.failed("No album of yours with id " + albumId);
            }
        } else if (blankToNull(r.str("albumName")) != null) {
            album = st.albumNamed(me.uid, r.str("albumName"));
        } else {
            album = st.albumNamed(me.uid, "Mobile Uploads");
        }
        Photo p = st.addPhoto(me, album, image.data, image.contentType);
        if (r.bool("setProfilePic", false)) {
            me.profilePhotoId = p.id;
        }
    }

    private static Object editPost(SiteState st, Account me, SiteServer.Req r) {
        Photo p = ownPhoto(st, me, r.needInt("postId"));
        if (r.has("caption")) {
            p.caption = blankToNull(r.str("caption"));
        }
        if (r.has("tags")) {
            p.tags = blankToNull(r.str("tags"));
        }
        if (r.has("privacy")) {
            p.privacy = privacy(r.str("privacy"));
        }
        if (blankToNull(r.str("albumName")) != null) {
            Album target = st.albumNamed(me.uid, r.str("albumName"));
            if (target.id != p.albumId) {
                p.albumId = target.id;
                // moved photos go to the end of their new album
                st.photos.remove(p.id);
                st.photos.put(p.id, p);
            }
        }
        int position = r.integer("position", 0);
        if (position > 0) {
            List<Photo> order = st.photosIn(p.albumId);
            order.remove(p);
            order.add(Math.min(position - 1, order.size()), p);
            for (Photo q : order) {
                st.photos.remove(q.id);
                st.photos.put(q.id, q);
            }
        }
        p.lastUpdate = st.now();
        return st.photoJson(p);
    }

    private static int privacy(String value) {
        int key = Arrays.asList("PRIVACY_PUBLIC", "PRIVACY_FRIENDS", "PRIVACY_PRIVATE").indexOf(value.trim()) + 1;
        if (key == 0) {
            throw SiteState.failed("Unknown privacy " + value);
        }
        return key;
    }

    private static String colour(String wanted) {
        return wanted.trim().replaceFirst("^#", "").toUpperCase(Locale.ROOT);
    }

    private static void report(SiteState st, String kind, Account by, int about, int what, String reason, String comment) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("by", Integer.toString(by.uid));
        m.put("about", Integer.toString(about));
        if (what != 0) {
            m.put("item", Integer.toString(what));
        }
        m.put("reason", reason);
        m.put("comment", comment);
        m.put("time", Long.toString(st.now()));
        st.abuseReports.add(m);
    }

    private static long last(Conversation c) {
        return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).timestamp;
    }

    static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** Comma (or semicolon, or line) separated values, trimmed, empty ones left out. */
    private static List<String> split(String s) {
        List<String> result = new ArrayList<>();
        if (s != null) {
            for (String part : s.split("[,;\\n]")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    /** The whole numbers of a comma-joined text such as "3,7,9". */
    private static List<Integer> integers(String s) {
        List<Integer> result = new ArrayList<>();
        for (String part : split(s)) {
            try {
                result.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                throw SiteState.failed("Not comma-joined user ids: " + s);
            }
        }
        return result;
    }
}
