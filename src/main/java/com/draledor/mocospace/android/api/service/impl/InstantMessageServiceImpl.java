/*
 * Maps each instant message operation to one server request, keeping no state beyond the
 * singleton. Each method builds a RequestJob from the servlet path, the expected result type and
 * the arguments as name/value pairs, and sets any flags. It then returns the Future from
 * ConnectionServiceImpl.makeServiceRequest without waiting on it. Reads name a single result type,
 * and setResultIsCollection turns the body into a list of that type. Writes pass a null result
 * type and are sent as POST.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.InstantMessageService;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.exceptions.ConversationNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Handles all instant message API requests.
 */
public class InstantMessageServiceImpl implements InstantMessageService {
	private static final InstantMessageService instance = new InstantMessageServiceImpl();

	private InstantMessageServiceImpl() {
	}

	public static InstantMessageService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#getInstantMessages(int, boolean, int, boolean, boolean)
	 */
	@Override
	public Future<ApiSearchResult<InstantMessage>> getInstantMessages(int profileId, boolean unreadOnly, int messageLength, boolean deleteMessages,
			boolean obfuscateAvatars) throws ConversationNotFoundException, IOException, InterruptedException {
		// The pair names are the request parameter names that are sent, so renaming a Java
		// argument leaves the request unchanged but renaming a pair changes it.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/instantMessage/getInstantMessages.do", ApiSearchResult.class,
				new Pair<String, Object>("profileId", profileId), new Pair<String, Object>("unreadOnly", unreadOnly), new Pair<String, Object>("messageLength",
						messageLength), new Pair<String, Object>("deleteMessages", deleteMessages), new Pair<String, Object>("obfuscateAvatars", obfuscateAvatars)));
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#getInstantMessageConversations(boolean)
	 */
	@Override
	public Future<List<InstantMessageConversation>> getInstantMessageConversations(boolean avartars) throws IOException, InterruptedException {
		// The parameter goes out under the name avartars, spelled as it is here.
		final RequestJob requestJob = new RequestJob("/servlet/api/instantMessage/getInstantMessageConversations.do", InstantMessageConversation.class,
				new Pair<String, Object>("avartars", avartars));
		// Without this flag the body would be read as one InstantMessageConversation instead of a
		// JSON array of them.
		requestJob.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#getPossibleColors(boolean)
	 */
	@Override
	public Future<List<String>> getPossibleColors(boolean setFontColor) throws IOException, InterruptedException {
		// The boolean goes under the name setFontColor and shares only that name with the
		// setFontColor method below, which posts a colour.
		final RequestJob requestJob = new RequestJob("/servlet/api/instantMessage/getPossibleColors.do", String.class, new Pair<String, Object>("setFontColor",
				setFontColor));
		// Each element of the JSON array is taken through its text as a String.
		requestJob.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#setFontColor(java.lang.String)
	 */
	@Override
	public Future<Object> setFontColor(String color) {
		// The result type is null, for which JsonSerializableFactory.deserializeJSONResponse gives
		// null.
		final RequestJob requestJob = new RequestJob("/servlet/api/instantMessage/setFontColor.do", null, new Pair<String, Object>("color", color));
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#setBackgroundColor(java.lang.String)
	 */
	@Override
	public Future<Object> setBackgroundColor(String color) {
		// Same shape as setFontColor, on its own servlet path.
		final RequestJob requestJob = new RequestJob("/servlet/api/instantMessage/setBackgroundColor.do", null, new Pair<String, Object>("color", color));
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.InstantMessageService#send(int, java.lang.String)
	 */
	@Override
	public Future<Object> send(int profileId, String message) throws IOException, InterruptedException {
		// Both values go as parameters of a POST request, with the message text passed as given.
		final RequestJob requestJob = new RequestJob("/servlet/api/instantMessage/send.do", null, new Pair<String, Object>("profileId", profileId),
				new Pair<String, Object>("message", message));
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}
}
