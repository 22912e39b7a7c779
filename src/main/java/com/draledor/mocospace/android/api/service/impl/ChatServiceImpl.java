/*
 * Wraps the server's chat endpoints for the client as one eagerly created shared instance. Most
 * methods build a RequestJob from an endpoint path, the expected result class and named
 * parameters, set flags such as POST, collection result or no login, and return the Future from
 * ConnectionServiceImpl.makeServiceRequest. joinRoom and joinNearMeRoom block on their async
 * versions with ConnectionServiceImpl.TIME_OUT and, on success only, record the room through
 * setChatRoomId. leaveRoom clears that record before it sends its request. ignoreUser,
 * unignoreUser and reportChatUser run on MocoApplication.execute, return nothing to the caller and
 * only report some failures.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.ChatService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.ChatEntry;
import com.draledor.mocospace.android.entities.ChatRoom;
import com.draledor.mocospace.android.entities.ChatUser;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.BootedFromChatException;
import com.draledor.mocospace.android.exceptions.ChatRoomFullException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public class ChatServiceImpl implements ChatService {

	/**
	 * Built once when the class loads; the private constructor below leaves getInstance as the
	 * only way to reach it.
	 */
	private static final ChatService instance = new ChatServiceImpl();

	private ChatServiceImpl() {
	}

	public static ChatService getInstance() {
		return instance;
	}

	@Override
	public Future<List<ChatEntry>> getMessagesForChatRoom(long minTimestamp,
			boolean showLeaveMsgs, int roomId) throws IOException,
			InterruptedException {

		// The room is keyed by roomId here; getMessagesForNearMeRoom calls the same endpoint with
		// nearMeRoomIndex in its place and otherwise sends the same parameters.
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getMessages.do", ChatEntry.class, new Pair<String, Object>(
						"roomId", roomId), new Pair<String, Object>(
								"minTimestamp", minTimestamp), new Pair<String, Object>(
										"showLeaveMsgs", showLeaveMsgs));
		// Marks the result as a collection, matching the List return type; the count and search
		// methods leave this flag unset.
		requestJob.setResultIsCollection(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<List<ChatEntry>> getMessagesForNearMeRoom(long minTimestamp,
			boolean showLeaveMsgs, int nearMeRoomIndex) throws IOException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getMessages.do", ChatEntry.class, new Pair<String, Object>(
						"nearMeRoomIndex", nearMeRoomIndex), new Pair<String, Object>(
								"minTimestamp", minTimestamp), new Pair<String, Object>(
										"showLeaveMsgs", showLeaveMsgs));
		requestJob.setResultIsCollection(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Integer> getUsersCountInRoom(int roomId, boolean nearMe)
			throws IOException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getUsersCountInRoom.do", Integer.class, new Pair<String, Object>(
						"roomId", roomId), new Pair<String, Object>("nearMe", nearMe));

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<List<Integer>> getUserCountInNearMeRooms() throws IOException,
			InterruptedException {
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getUserCountInNearMeRooms.do", Integer.class);
		requestJob.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ApiSearchResult<ChatUser>> getUsersInRoom(boolean sortByEntryTime,
			int page, int limit) throws IOException, InterruptedException {

		// page and limit are forwarded unchanged, with no range check in this class.
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getUsersInRoom.do", ApiSearchResult.class, new Pair<String, Object>(
						"sortByEntryTime", sortByEntryTime), new Pair<String, Object>(
								"page", page), new Pair<String, Object>("limit", limit));

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public String joinRoom(int roomId, boolean nearMe) throws IOException,
	ChatRoomFullException, InterruptedException {
		try {
			// Blocks for at most TIME_OUT units of ConnectionServiceImpl.timeUnit. setChatRoomId
			// runs only after get returns, so a failed or timed-out join leaves the previously
			// recorded room untouched.
			String result = joinRoomAsync(roomId, nearMe).get(ConnectionServiceImpl.TIME_OUT,
					ConnectionServiceImpl.timeUnit);
			ConnectionServiceImpl.setChatRoomId(roomId, nearMe);
			return result;
		} catch (ExecutionException e) {
			// Unwraps the task failure: an IOException or ChatRoomFullException cause is rethrown
			// as is, and any other cause is wrapped in ApiServiceException. It is not declared in
			// the throws clause, so it must be unchecked.
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			else if (e.getCause() instanceof ChatRoomFullException)
				throw (ChatRoomFullException) e.getCause();
			else
				throw new ApiServiceException(e.getCause());
		} catch (TimeoutException te) {
			// A timeout surfaces as an IOException with no message, so callers handle it the same
			// way as a network failure.
			throw new IOException();
		}
	}

	@Override
	public Future<String> joinRoomAsync(int roomId, boolean nearMe) {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/joinRoom.do", String.class, new Pair<String, Object>("roomId",
						roomId), new Pair<String, Object>("nearMe", nearMe));

		requestJob.setIsPost(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public String joinNearMeRoom(int nearMeRoomIndex) throws IOException,
	ChatRoomFullException, InterruptedException {
		try {
			String result = joinNearMeRoomAsync(nearMeRoomIndex).get(ConnectionServiceImpl.TIME_OUT,
					ConnectionServiceImpl.timeUnit);
			// Records the near-me index with nearMe set to true, the same state joinRoom(index,
			// true) would leave.
			ConnectionServiceImpl.setChatRoomId(nearMeRoomIndex, true);
			return result;
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			else if (e.getCause() instanceof ChatRoomFullException)
				throw (ChatRoomFullException) e.getCause();
			else
				throw new ApiServiceException(e.getCause());
		} catch (TimeoutException te) {
			throw new IOException();
		}
	}

	@Override
	public Future<String> joinNearMeRoomAsync(int nearMeRoomIndex) {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/joinNearMeRoom.do", String.class, new Pair<String, Object>(
						"nearMeRoomIndex", nearMeRoomIndex));

		requestJob.setIsPost(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Object> leaveRoom() throws IOException, InterruptedException {
		// A null result class means the job expects no typed payload; the Future is typed as
		// Object.
		RequestJob requestJob = new RequestJob("/servlet/api/chat/leaveRoom.do", null);
		requestJob.setIsPost(true);

		// The room record is cleared before the request is sent, so local state shows no room even
		// if the leave request later fails.
		ConnectionServiceImpl.unsetChatRoomId();

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Object> sendChatInvite(int roomId, String destinationUserNames,
			boolean firstTenBuddies, String roomName, String message) throws IOException,
			InterruptedException {

		// destinationUserNames is sent as one string, exactly as given; it is not split or checked
		// here.
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/sendChatInvite.do", null, new Pair<String, Object>("roomId",
						roomId), new Pair<String, Object>("destinationUserNames",
								destinationUserNames), new Pair<String, Object>("firstTenBuddies",
										firstTenBuddies), new Pair<String, Object>("roomName",
												roomName), new Pair<String, Object>("message", message));
		requestJob.setIsPost(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<List<ChatEntry>> sendMessage(String message, int destinationUserID,
			long minTimestamp, boolean showLeaveMsgs, int roomId) throws IOException,
			BootedFromChatException, InterruptedException {

		// Sends the same minTimestamp and showLeaveMsgs parameters as getMessagesForChatRoom and,
		// like it, expects a list of ChatEntry. sendMessageNearMeRoom differs only in sending
		// nearMeRoomIndex instead of roomId.
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/sendMessage.do", ChatEntry.class, new Pair<String, Object>("message",
						message), new Pair<String, Object>("destinationUserID", destinationUserID),
						new Pair<String, Object>("minTimestamp", minTimestamp), new Pair<String, Object>(
								"showLeaveMsgs", showLeaveMsgs), new Pair<String, Object>(
										"roomId", roomId));
		requestJob.setIsPost(true);
		requestJob.setResultIsCollection(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<List<ChatEntry>> sendMessageNearMeRoom(String message, int destinationUserID,
			long minTimestamp, boolean showLeaveMsgs, int nearMeRoomIndex) throws IOException,
			BootedFromChatException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/sendMessage.do", ChatEntry.class, new Pair<String, Object>("message",
						message), new Pair<String, Object>("destinationUserID", destinationUserID),
						new Pair<String, Object>("minTimestamp", minTimestamp), new Pair<String, Object>(
								"showLeaveMsgs", showLeaveMsgs), new Pair<String, Object>(
										"nearMeRoomIndex", nearMeRoomIndex));
		requestJob.setIsPost(true);
		requestJob.setResultIsCollection(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Integer> getAllRoomsUserCount() throws IOException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getAllChatRoomsUserCount.do", Integer.class);
		// Clears the login requirement. The other room-count and public-room queries below do the
		// same, while getMemberChatRooms and getPreviousChatRoom keep the default.
		requestJob.setRequiresLogin(false);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ApiSearchResult<ChatRoom>> getMemberChatRooms(String searchTerm, int page,
			int limit, boolean sortByRecent) throws IOException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getMemberChatRooms.do", ApiSearchResult.class, new Pair<String, Object>(
						"searchTerm", searchTerm), new Pair<String, Object>("page", page),
						new Pair<String, Object>("limit", limit), new Pair<String, Object>(
								"sortByRecent", sortByRecent));

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Integer> getPrivateChatRoomsUserCount() throws IOException, InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getPrivateChatRoomUserCount.do", Integer.class);
		requestJob.setRequiresLogin(false);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ApiSearchResult<ChatRoom>> getPublicChatRooms() throws IOException,
	InterruptedException {

		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getPublicChatRooms.do", ApiSearchResult.class);
		requestJob.setRequiresLogin(false);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Integer> getPublicChatRoomsUserCount() throws IOException, InterruptedException {
		RequestJob requestJob = new RequestJob(
				"/servlet/api/chat/getPublicChatRoomUserCount.do", Integer.class);
		requestJob.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ChatRoom> getPreviousChatRoom() throws IOException, InterruptedException {

		return ConnectionServiceImpl.makeServiceRequest(new RequestJob(
				"/servlet/api/chat/getPreviousChatRoom.do", ChatRoom.class));
	}

	@Override
	public Future<Object> setEmoticonPath(String path) throws IOException, InterruptedException {
		RequestJob requestJob;
		// With a null path, no path parameter is sent at all, rather than a parameter with a null
		// value.
		if (path == null) {
			requestJob = new RequestJob("/servlet/api/chat/setEmoticonPath.do", null);
		} else {
			requestJob = new RequestJob("/servlet/api/chat/setEmoticonPath.do", null, new Pair<String, Object>(
					"path", path));
		}
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public void ignoreUser(final int userId){
		// Returns at once; the request runs on MocoApplication's executor, and the caller gets no
		// result or error.
		MocoApplication.execute(new Runnable(){
			@Override
			public void run() {
				try {
					RequestJob requestJob = new RequestJob(
							"/servlet/api/chat/ignoreUser.do", null, new Pair<String, Object>("userId",
									userId));
					requestJob.setIsPost(true);
					// Waits on the background thread for at most TIME_OUT units of timeUnit; the
					// result itself is discarded.
					ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (InterruptedException e) {
					//Do nothing.
				} catch (ExecutionException e) {
					// IOException causes are dropped silently. Any other cause is reported with
					// the user id, and a failure while reporting is swallowed. Interrupts and
					// timeouts end the task quietly.
					if(!(e.getCause() instanceof IOException)){
						try {
							ExceptionReportingServiceImpl.getInstance()
									.reportError("Unable to ignore: " + userId, e.getCause());
						} catch (Exception e1) {};

					}
				} catch (TimeoutException te){
					//Job took too long
				}
			}
		});
	}

	@Override
	public Future<Boolean> isUserIgnored(int userId) throws IOException, InterruptedException {
		RequestJob requestJob = new RequestJob("/servlet/api/chat/isUserIgnored.do", Boolean.class,
				new Pair<String, Object>("userId", userId));
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public void unignoreUser(final int userId) {
		// Same background pattern as ignoreUser, against the unignore endpoint.
		MocoApplication.execute(new Runnable(){
			@Override
			public void run() {
				try {
					RequestJob requestJob = new RequestJob(
							"/servlet/api/chat/unignoreUser.do", null, new Pair<String, Object>("userId",
									userId));
					requestJob.setIsPost(true);
					ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (InterruptedException e) {
					//Do nothing.
				} catch (ExecutionException e) {
					if(!(e.getCause() instanceof IOException)){
						try {
							ExceptionReportingServiceImpl.getInstance()
									.reportError("Unable to unignore: " + userId, e.getCause());
						} catch (Exception e1) {};

					}
				} catch (TimeoutException te){
					//Job took too long
				}
			}
		});
	}

	@Override
	public void reportChatUser(final int userId, final String comment) {
		MocoApplication.execute(new Runnable(){
			@Override
			public void run() {
				try {
					// Both userId and comment are sent as given; comment is not checked for null
					// here.
					RequestJob requestJob = new RequestJob(
							"/servlet/api/chat/reportChatUser.do", null,
							new Pair<String, Object>("userId", userId),
							new Pair<String, Object>("comment", comment));
					requestJob.setIsPost(true);
					ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (InterruptedException e) {
					//Do nothing.
				} catch (ExecutionException e) {
					if(e.getCause() instanceof IOException){
					}
					// Every ExecutionException cause, IOException included, goes to
					// convertException, and any exception thrown by that call is discarded.
					try {
						ExceptionReportingServiceImpl.getInstance().convertException(e.getCause());
					} catch (Exception e1) {};
				} catch (TimeoutException te){
					//Job took too long
				}
			}
		});
	}

	@Override
	public Future<List<String>> getPossibleColors() throws IOException, InterruptedException {
		// String.class with the collection flag matches the List of String return type.
		RequestJob requestJob = new RequestJob("/servlet/api/chat/getPossibleColors.do",
				String.class);
		requestJob.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Object> setColor(String color) {
		// color is sent as given with no null check, unlike setEmoticonPath, which omits its
		// parameter when the value is null.
		RequestJob requestJob = new RequestJob("/servlet/api/chat/setColor.do", null,
				new Pair<String, Object>("color", color));
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

}
