/*
 * Builds request jobs for buddy operations and passes each to
 * ConnectionServiceImpl.makeServiceRequest, which returns a Future. The operations cover
 * accepting, denying and ending friendships, listing buddies and pending requests, checking
 * friendship, and sending buddy requests and invites. Calls that change data are marked POST, and
 * list calls pass page and limit straight through. Two methods first join a collection into one
 * comma-separated string parameter. One listing call skips the session and sends stored credential
 * values read from shared preferences instead. A single shared instance comes from getInstance.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.BuddyService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.BuddyRequest;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.BuddyRequestConfirmationRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Handles all buddy-related API requests.
 */
public class BuddyServiceImpl implements BuddyService {
	/**
	 * Eagerly created single instance; the private constructor below keeps any other from being
	 * made.
	 */
	private static final BuddyService instance = new BuddyServiceImpl();

	/**
	 * Constructor
	 */
	private BuddyServiceImpl() {
	}

	/**
	 * @return a {@link BuddyService}
	 */
	public static BuddyService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#acceptFriendshipRequest(int)
	 */
	@Override
	public Future<Object> acceptFriendshipRequest(final int buddyRequestOfflineMessageId) throws IOException, InterruptedException {
		// The pending request is identified by its offline message id, sent under the parameter
		// name offlineMessageId; denyFriendshipRequest uses the same parameter.
		final RequestJob job = new RequestJob("/servlet/api/buddy/acceptFriendshipRequest.do", null, new Pair<String, Object>("offlineMessageId",
				buddyRequestOfflineMessageId));
		job.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#deleteFriendship(int)
	 */
	@Override
	public Future<Object> deleteFriendship(final int friendUserId) throws IOException, InterruptedException {
		// The friend's user id goes out under the parameter name friendId.
		final RequestJob job = new RequestJob("/servlet/api/buddy/deleteFriendship.do", null, new Pair<String, Object>("friendId", friendUserId));
		job.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#denyFriendshipRequest(int)
	 */
	@Override
	public Future<Object> denyFriendshipRequest(int buddyRequestOfflineMessageId) throws IOException, InterruptedException {
		final RequestJob job = new RequestJob("/servlet/api/buddy/denyFriendshipRequest.do", null, new Pair<String, Object>("offlineMessageId",
				buddyRequestOfflineMessageId));
		job.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#getBuddies(int, int, int, boolean, boolean)
	 */
	@Override
	public Future<ApiSearchResult<User>> getBuddies(final int userId, final int page, final int limit, final boolean onlineSort,
			final boolean fromNotification) throws IOException, InterruptedException {
		final RequestJob job = new RequestJob("/servlet/api/buddy/getBuddies.do", ApiSearchResult.class, new Pair<String, Object>("userId", userId),
				new Pair<String, Object>("page", page), new Pair<String, Object>("limit", limit), new Pair<String, Object>("onlineSort", onlineSort));
		// The fromNotification argument is set on the job itself rather than sent as a request
		// parameter.
		job.setFromNotification(fromNotification);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#getBuddiesWithoutSession(int, int, boolean)
	 */
	@Override
	public Future<ApiSearchResult<User>> getBuddiesWithoutSession(final int page, final int limit, final boolean sortByOnline) throws NotAuthorizedException,
			IOException, InterruptedException {
		// Both values are read from the application's shared preferences under the keys username
		// and password. They are sent exactly as stored, with nothing decoded here.
		final String encUsername = MocoApplication.getApplicationSharedPreferences().getString("username", null);
		final String encPassword = MocoApplication.getApplicationSharedPreferences().getString("password", null);
		// If either value is missing, NotAuthorizedException is thrown before any job is built.
		if (encUsername == null || encPassword == null) {
			throw new NotAuthorizedException("Username and password not set in preferences");
		}
		final RequestJob job = new RequestJob("/servlet/api/buddy/getBuddiesEncrypted.do", ApiSearchResult.class, new Pair<String, Object>("encUsername", encUsername),
				new Pair<String, Object>("encPassword", encPassword), new Pair<String, Object>("page", page), new Pair<String, Object>("limit", limit), new Pair<String, Object>("sortByOnline", sortByOnline));
		// This job is always flagged as coming from a notification, whatever the caller does. It
		// is also marked as not needing a session, because the stored credentials travel as
		// request parameters instead.
		job.setFromNotification(true);
		job.setRequiresSession(false);
		return ConnectionServiceImpl.makeServiceRequest(job);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#getFriendshipRequests(int, int)
	 */
	@Override
	public Future<ApiSearchResult<BuddyRequest>> getFriendshipRequests(int page, int limit) throws IOException, InterruptedException {
    	// Only limit and page are sent; no user id is passed, unlike getBuddies.
    	return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/buddy/getFriendshipRequests.do", ApiSearchResult.class,
    			new Pair<String, Object>("limit", limit), new Pair<String, Object>("page", page)));
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#sendUserBuddyRequest(int, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Future<Object> sendUserBuddyRequest(final int receivingUserId, final String message, final String lastName, final String phone)
			throws BuddyRequestConfirmationRequiredException, IOException, InterruptedException {
    	// The receiver id, message, last name and phone all go out as named parameters of a POST.
    	final RequestJob requestJob = new RequestJob("/servlet/api/buddy/sendUserBuddyRequest.do", null, new Pair<String, Object>("receivingUserId", receivingUserId),
                new Pair<String, Object>("message", message), new Pair<String, Object>("lastName", lastName), new Pair<String, Object>("phone", phone));
    	requestJob.setIsPost(true);
    	return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#sendUserBuddyRequests(java.util.Collection, java.lang.String)
	 */
	@Override
	public Future<Object> sendUserBuddyRequests(Collection<Integer> receivingUserIds, String message) throws IOException, InterruptedException {
        // Joins the ids with commas and no trailing separator, so ids 4, 9 and 12 give "4,9,12".
        // An empty collection gives an empty string, and a null collection throws
        // NullPointerException when iterated.
        StringBuilder userIdsString = new StringBuilder();
        for(Iterator<Integer> it = receivingUserIds.iterator(); it.hasNext(); ) {
            userIdsString.append(it.next());
            if(it.hasNext()) {
                userIdsString.append(",");
            }
        } 
        final RequestJob requestJob = new RequestJob("/servlet/api/buddy/sendUserBuddyRequests.do", null, new Pair<String, Object>("receivingUserIds", userIdsString.toString()), new Pair<String, Object>("message", message));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#areFriends(int)
	 */
	@Override
	public Future<Boolean> areFriends(int userId) throws IOException, InterruptedException {
		// The response is typed as Boolean, and the call is not marked POST.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/buddy/areFriends.do", Boolean.class, new Pair<String, Object>("userId", userId)));
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.BuddyService#sendInvites(java.util.Collection, java.lang.String)
	 */
	@Override
	public Future<Object> sendInvites(Collection<String> recipients, String message) throws IOException, InterruptedException {
        // Make sure to use comma to separate multiple email addresses to create a valid query string!
        if(recipients == null || recipients.isEmpty()) {
            // Rejecting null or empty input here also guarantees that recipientsSb is non-null
            // after the loop below.
            throw new IllegalArgumentException("recipients is null or empty");
        }
        StringBuilder recipientsSb = null;
        for(String recipient : recipients) {
        	// The first recipient starts the builder and each later one is prefixed with a comma,
        	// so a, b and c become "a,b,c".
        	if(recipientsSb == null) {
        		recipientsSb = new StringBuilder(recipient);
        	} else {
        		recipientsSb.append(",").append(recipient);
        	}
        }
    	// The joined recipients go under the parameter name receivingUserIds, and the value passed
    	// is the StringBuilder object itself rather than its toString().
    	final RequestJob requestJob = new RequestJob("/servlet/api/buddy/sendInvites.do", null, new Pair<String, Object>("receivingUserIds", recipientsSb),
                new Pair<String, Object>("message", message));
    	requestJob.setIsPost(true);
    	return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}
}
