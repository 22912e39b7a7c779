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

public interface ChatService {
	public Future<ApiSearchResult<ChatRoom>> getPublicChatRooms() throws IOException, InterruptedException;

	public Future<ApiSearchResult<ChatRoom>> getMemberChatRooms(String backgroundColor, int offset, int limit, boolean onlineOnly) throws IOException, InterruptedException;

	/**
	 * Attempts to join a chat room. If the room isn't full, the user will enter
	 * the room, and a sessionId will be returned. If the room is full, an exception is thrown.
	 */
	public String joinRoom(int roomId, boolean privateRoom) throws ApiServiceException, IOException, ChatRoomFullException, InterruptedException;
	
	/**
	 * Asynchronous form of joinRoom. It declares no checked exceptions, so a full room or an I/O
	 * failure cannot be thrown at the call and can only surface, if at all, through the Future.
	 */
	public Future<String> joinRoomAsync(int roomId, boolean privateRoom);
	
	public Future<Object> leaveRoom() throws IOException, InterruptedException;

	public Future<ChatRoom> getPreviousChatRoom() throws IOException, InterruptedException;

	public Future<List<Integer>> getUserCountInNearMeRooms() throws IOException, InterruptedException;

	/**
	 * Blocks the caller and returns the String directly. It declares the same checked exceptions
	 * as joinRoom, including ChatRoomFullException.
	 */
	public String joinNearMeRoom(int roomId) throws ApiServiceException, IOException, ChatRoomFullException, InterruptedException;

	/**
	 * Like joinRoomAsync, this declares no checked exceptions, so ChatRoomFullException cannot be
	 * thrown at the call.
	 */
	public Future<String> joinNearMeRoomAsync(int roomId);

	public Future<Integer> getAllRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getPublicChatRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getPrivateChatRoomsUserCount() throws IOException, InterruptedException;

	public Future<Integer> getUsersCountInRoom(int toId, boolean checkPrivate) throws IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike setEmoticonPath and getPossibleColors.
	 */
	public Future<Object> setColor(String selectedColor);

	public Future<List<String>> getPossibleColors() throws IOException, InterruptedException;

	public Future<Object> setEmoticonPath(String emoticon) throws IOException, InterruptedException;

	/**
	 * afterMessageId is a long, while room ids and counts in this interface are ints.
	 */
	public Future<List<ChatEntry>> getMessagesForNearMeRoom(long afterMessageId, boolean resizeAvatars, int numLines) throws IOException, InterruptedException;

	public Future<List<ChatEntry>> getMessagesForChatRoom(long afterMessageId, boolean resizeAvatars, int numLines) throws IOException, InterruptedException;

	/**
	 * BootedFromChatException is declared on the call, apart from the Future. The result is a
	 * List<ChatEntry> rather than a plain acknowledgement.
	 */
	public Future<List<ChatEntry>> sendMessage(String message, int nearByTime,
			long nearByMessageId, boolean resizeAvatars, int numRoomsOrLines) throws IOException, BootedFromChatException, InterruptedException;

	public Future<List<ChatEntry>> sendMessageNearMeRoom(String message, int nearByTime,
			long nearByMessageId, boolean resizeAvatars, int numRoomsOrLines) throws IOException, BootedFromChatException, InterruptedException;

	public Future<Boolean> isUserIgnored(int profileId) throws IOException, InterruptedException;

	/**
	 * ignoreUser and unignoreUser return void and declare no checked exceptions, so the caller
	 * gets neither a result nor an error.
	 */
	public void ignoreUser(int targetProfileId);

	public void unignoreUser(int targetProfileId);

	public Future<ApiSearchResult<ChatUser>> getUsersInRoom(boolean privateRoom, int roomId, int jsonN) throws IOException, InterruptedException;

	/**
	 * Marking message and authKey final in an interface has no effect on implementations.
	 */
	public Future<Object> sendChatInvite(int toProfileId, String emailAddress, boolean privateRoom, final String message, final String authKey) throws IOException, InterruptedException;

	public void reportChatUser(int toProfileId, String reasonToReport);
}
