package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.ChatEntry;
import com.draledor.mocospace.android.entities.ChatRoom;
import com.draledor.mocospace.android.entities.ChatUser;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.BootedFromChatException;
import com.draledor.mocospace.android.exceptions.ChatRoomFullException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Declares the chat room operations: listing rooms and user counts, joining and leaving, polling
 * and sending messages, colors and emoticons, ignoring and reporting users, and sending invites. A
 * room is addressed either by room id with a nearMe flag or by a near-me room index, and each of
 * these has a matching join and message method. leaveRoom and getUsersInRoom take no room id.
 */
public interface ChatService {
	public Future<ApiSearchResult<ChatRoom>> getPublicChatRooms() throws IOException, InterruptedException;

	public Future<ApiSearchResult<ChatRoom>> getMemberChatRooms(String searchTerm, int page, int limit, boolean sortByRecent) throws IOException, InterruptedException;

	/**
	 * Attempts to join a chat room. If the room isn't full, the user will enter
	 * the room, and a sessionId will be returned. If the room is full, an exception is thrown.
	 */
	public String joinRoom(int roomId, boolean nearMe) throws ApiServiceException, IOException, ChatRoomFullException, InterruptedException;
	
	/**
	 * Async counterpart of joinRoom; its Future carries the session id and the method declares no
	 * checked exceptions, so full-room and service errors can only surface from the Future.
	 */
	public Future<String> joinRoomAsync(int roomId, boolean nearMe);
	
	public Future<Object> leaveRoom() throws IOException, InterruptedException;

	public Future<ChatRoom> getPreviousChatRoom() throws IOException, InterruptedException;

	public Future<List<Integer>> getUserCountInNearMeRooms() throws IOException, InterruptedException;

	/**
	 * Same contract as joinRoom, but the room is picked by its index among the near-me rooms;
	 * getUserCountInNearMeRooms returns one count per room as a List.
	 */
	public String joinNearMeRoom(int nearMeRoomIndex) throws ApiServiceException, IOException, ChatRoomFullException, InterruptedException;

	public Future<String> joinNearMeRoomAsync(int nearMeRoomIndex);

	public Future<Integer> getAllRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getPublicChatRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getPrivateChatRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getUsersCountInRoom(int roomId, boolean nearMe) throws IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike setEmoticonPath; getPossibleColors returns the color
	 * strings.
	 */
	public Future<Object> setColor(String color);

	public Future<List<String>> getPossibleColors() throws IOException, InterruptedException;

	public Future<Object> setEmoticonPath(String path) throws IOException, InterruptedException;

	/**
	 * minTimestamp is a long, while room ids and counts in this interface are ints.
	 */
	public Future<List<ChatEntry>> getMessagesForNearMeRoom(long minTimestamp, boolean showLeaveMsgs, int nearMeRoomIndex) throws IOException, InterruptedException;

	public Future<List<ChatEntry>> getMessagesForChatRoom(long minTimestamp, boolean showLeaveMsgs, int roomId) throws IOException, InterruptedException;

	/**
	 * Takes the same minTimestamp and showLeaveMsgs as getMessagesForChatRoom and returns a list
	 * of ChatEntry, so a send also reports entries after minTimestamp. It can throw
	 * BootedFromChatException.
	 */
	public Future<List<ChatEntry>> sendMessage(String message, int destinationUserID,
			long minTimestamp, boolean showLeaveMsgs, int roomId) throws IOException, BootedFromChatException, InterruptedException;

	/**
	 * Near-me variant of sendMessage: the last argument is a near-me room index, not a room id.
	 */
	public Future<List<ChatEntry>> sendMessageNearMeRoom(String message, int destinationUserID,
			long minTimestamp, boolean showLeaveMsgs, int nearMeRoomIndex) throws IOException, BootedFromChatException, InterruptedException;

	public Future<Boolean> isUserIgnored(int userId) throws IOException, InterruptedException;

	/**
	 * ignoreUser and unignoreUser return nothing; isUserIgnored reads the state back as a Future.
	 */
	public void ignoreUser(int userId);

	public void unignoreUser(int userId);

	public Future<ApiSearchResult<ChatUser>> getUsersInRoom(boolean sortByEntryTime, int page, int limit) throws IOException, InterruptedException;

	/**
	 * Marking roomName and message final in an interface has no effect on implementations.
	 */
	public Future<Object> sendChatInvite(int roomId, String destinationUserNames, boolean firstTenBuddies, final String roomName, final String message) throws IOException, InterruptedException;

	/**
	 * Takes only a user id and a comment, no reason, unlike UserService.reportUser.
	 */
	public void reportChatUser(int userId, String comment);
}
