/*
 * Builds the inbox message requests and returns their futures without waiting. The session-based
 * calls send only their arguments. The two WithoutSession calls read the username and password
 * that MocoApplication.updateUserSharedPreferences stored in the application preferences. If
 * either is missing they throw NotAuthorizedException before making any request. Otherwise they
 * mark the job as needing no session and as notification traffic. Result types follow
 * JsonSerializableFactory: Integer for a count, a list of Integer for id lists, and
 * ApiSearchResult for a page of messages.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.OfflineMessageService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.OfflineMessage;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Handles all offline (inbox) message API requests.
 */
public class OfflineMessageServiceImpl implements OfflineMessageService {
	private static final OfflineMessageService instance = new OfflineMessageServiceImpl();

	private OfflineMessageServiceImpl() {
	}

	public static OfflineMessageService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.OfflineMessageService#getNumberOfNewMessages(boolean)
	 */
	@Override
	public Future<Integer> getNumberOfNewMessages(boolean forOtherProfile) throws IOException, InterruptedException {
		// The body is plain text read as an Integer, so a body of 3 gives 3.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/offlineMessage/getNumberOfNewMessages.do", Integer.class,
				new Pair<String, Object>("forOtherProfile", forOtherProfile)));
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.OfflineMessageService#getNewMessages(int, int, boolean)
	 */
	@Override
	public Future<ApiSearchResult<OfflineMessage>> getNewMessages(int offset, int limit, boolean deleteMessage) throws IOException, InterruptedException {
		// The three arguments are sent unchanged as request parameters, and the body is read as
		// one ApiSearchResult.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/offlineMessage/getNewMessages.do", ApiSearchResult.class,
				new Pair<String, Object>("offset", offset), new Pair<String, Object>("limit", limit), new Pair<String, Object>("deleteMessage", deleteMessage)));
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.OfflineMessageService#getNewMessagesWithoutSession(int, int)
	 */
	@Override
	public Future<ApiSearchResult<OfflineMessage>> getNewMessagesWithoutSession(int profileId, int limit) throws NotAuthorizedException, IOException,
			InterruptedException {
		// Read under the same keys that updateUserSharedPreferences writes and
		// updateLoggedInUser(null) removes, so after that removal this call throws.
		final String encUsername = MocoApplication.getApplicationSharedPreferences().getString("username", null);
		final String encPassword = MocoApplication.getApplicationSharedPreferences().getString("password", null);
		if (encUsername == null || encPassword == null) {
			// Thrown before any job is built, so the caller gets no Future at all.
			throw new NotAuthorizedException("Username and password not set in preferences");
		}
		final RequestJob job = new RequestJob("/servlet/api/offlineMessage/getNewMessagesWithoutSession.do", ApiSearchResult.class, new Pair<String, Object>(
				"encUsername", encUsername), new Pair<String, Object>("encPassword", encPassword), new Pair<String, Object>("profileId", profileId),
				new Pair<String, Object>("limit", limit));
		// The stored credentials travel in the request, so no open session is needed.
		job.setFromNotification(true);
		job.setRequiresSession(false);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.OfflineMessageService#getNewMessageIdsWithoutSession()
	 */
	@Override
	public Future<List<Integer>> getNewMessageIdsWithoutSession() throws NotAuthorizedException, IOException, InterruptedException {
		final String encUsername = MocoApplication.getApplicationSharedPreferences().getString("username", null);
		final String encPassword = MocoApplication.getApplicationSharedPreferences().getString("password", null);
		if (encUsername == null || encPassword == null) {
			throw new NotAuthorizedException("Username and password not set in preferences");
		}
		// The credentials are sent in place of a session, just as in getNewMessagesWithoutSession.
		final RequestJob job = new RequestJob("/servlet/api/offlineMessage/getNewMessageIdsWithoutSession.do", Integer.class, new Pair<String, Object>(
				"encUsername", encUsername), new Pair<String, Object>("encPassword", encPassword));
		// The body is a JSON array of numbers, and each one is taken through its text as an
		// Integer.
		job.setResultIsCollection(true);
		// Same flags as getNewMessagesWithoutSession, since this call also authenticates with the
		// stored credentials.
		job.setFromNotification(true);
		job.setRequiresSession(false);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.OfflineMessageService#getNewMessageIds(boolean)
	 */
	@Override
	public Future<List<Integer>> getNewMessageIds(boolean deleteMessages) throws IOException, InterruptedException {
		// Unlike getNewMessageIdsWithoutSession, this call keeps the default session requirement
		// and passes deleteMessages on.
		final RequestJob job = new RequestJob("/servlet/api/offlineMessage/getNewMessageIds.do", Integer.class, new Pair<String, Object>("deleteMessages",
				deleteMessages));
		job.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}
}
