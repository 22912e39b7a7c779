/*
 * Builds requests to the user API and hands them to ConnectionServiceImpl.makeServiceRequest, with
 * one shared instance serving all callers. Each method packs its arguments as name/value Pairs
 * into a RequestJob, together with a servlet path and an expected result class, and sets
 * per-request flags. Most methods return the Future to the caller. reportUser, registerSongPlay
 * and linkToSocialNetwork instead submit the work to MocoApplication.execute and block that
 * background task on the Future for at most ConnectionServiceImpl.TIME_OUT. Those three return
 * nothing and handle their own failures, so callers never see their errors.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.UserService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.Song;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.android.exceptions.RequiredParamMissingException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public class UserServiceImpl implements UserService {
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final UserService instance = new UserServiceImpl();
	
	public static UserService getInstance() {
		return instance;
	}
	
	private UserServiceImpl() {
		
	}
	
	/**
	 * Passes only the notification flag through; the login and session flags are left unset,
	 * unlike getNumbersUsersOnline.
	 */
	@Override
	public Future<Integer> getNumberFriendsOnline(boolean fromNotification) throws IOException, InterruptedException {
		RequestJob request = new RequestJob("/servlet/api/user/getNumberFriendsOnline.do", Integer.class);
		request.setFromNotification(fromNotification);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	/**
	 * Works from the credentials stored in application shared preferences rather than a live
	 * session. Both must be present, otherwise NotAuthorizedException is thrown before any request
	 * is built. The request is always flagged as coming from a notification and as not needing a
	 * session.
	 */
	@Override
	public Future<Integer> getNumberFriendsOnlineWithoutSession()
			throws NotAuthorizedException, IOException, InterruptedException {

		final String username = MocoApplication.getApplicationSharedPreferences().getString("username", null);
		final String password = MocoApplication.getApplicationSharedPreferences().getString("password", null);

		if(username == null || password == null)
			throw new NotAuthorizedException("Username or password not set");

		RequestJob request = new RequestJob("/servlet/api/offline/getNumberOfOnlineBuddiesWithoutSession.do", Integer.class,
				new Pair<String, Object>("username",username),
				new Pair<String, Object>("password",password));
		request.setFromNotification(true);
		request.setRequiresSession(false);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}
	
	@Override
	public Future<User> getUser(int userId)
	{
		return getUser(userId, false);
	}
	
	/**
	 * Like getUser, marks the request as not needing login, but leaves the notification flag
	 * untouched.
	 */
	@Override
	public Future<User> getUserByName(String name) throws IOException, InterruptedException {
		RequestJob request = new RequestJob(
				"/servlet/api/user/getUserByName.do",
				User.class,
				new Pair<String, Object>("name", name));
		request.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<User> getUser(int userId, boolean fromNotification)
	{
		RequestJob request = new RequestJob(
				"/servlet/api/user/getUser.do",
				User.class,
				new Pair<String, Object>("userId", Integer.valueOf(userId)));
		request.setRequiresLogin(false);
		request.setFromNotification(fromNotification);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	/**
	 * Sent as a POST with no expected result class, as are the other setters below.
	 */
	@Override
	public Future<Object> setAreaCode(short areaCode) throws RequiredParamMissingException, IOException, InterruptedException {
		RequestJob request = new RequestJob(
				"/servlet/api/user/setAreaCode.do",
				null,
				new Pair<String, Object>("areaCode", Short.valueOf(areaCode)));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<Object> setBirthday(int month, int day, int year) throws NotAuthorizedException, IOException, InterruptedException {
		// The month is sent one higher than given, so a zero-based month such as 0 for the first
		// month goes out as 1; day and year are sent unchanged.
		RequestJob request = new RequestJob(
				"/servlet/api/user/setBirthday.do",
				null,
				new Pair<String, Object>("month", Integer.valueOf(month+1)),
				new Pair<String, Object>("day", Integer.valueOf(day)),
				new Pair<String, Object>("year", Integer.valueOf(year)));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	/**
	 * The only request here that clears both the login and the session requirement, while still
	 * passing the notification flag through.
	 */
	@Override
	public Future<Integer> getNumbersUsersOnline(boolean fromNotification) throws IOException, InterruptedException {
		RequestJob request = new RequestJob("/servlet/api/user/getNumbersUsersOnline.do", Integer.class);
		request.setRequiresLogin(false);
		request.setRequiresSession(false);
		request.setFromNotification(fromNotification);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public void reportUser(final int reportedUserID, final String comment, final String reason) {

		// Runs in the background and returns nothing. It waits up to TIME_OUT units of
		// ConnectionServiceImpl.timeUnit for the reply.
		MocoApplication.execute(new Runnable() {

			@Override
			public void run() {
				try {
					RequestJob request = new RequestJob(
							"/servlet/api/user/reportUser.do",
							null,
							new Pair<String, Object>("reportedUserID", Integer.valueOf(reportedUserID)),
							new Pair<String, Object>("comment", comment),
							new Pair<String, Object>("reason", reason));
					request.setIsPost(true);
					ConnectionServiceImpl.makeServiceRequest(request).get(
							ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared, so the
					// worker thread still sees the interruption.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					if(e.getCause() instanceof IOException) {
					}
					try {
						// Forwards the failure cause together with the user id, reason and
						// comment; any exception from the reporting call itself is swallowed so
						// the background task ends without throwing.
						ExceptionReportingServiceImpl.getInstance().reportError("Error reporting user: " + reportedUserID 
								+ ", with reason: " + reason 
								+ ", and comment: " + comment,
								e.getCause());
					} catch(Exception errEx) {
					}
				} catch (TimeoutException e) {
					// A timeout is only printed; nothing here cancels the request and nothing is
					// reported.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public Future<ApiSearchResult<Song>> getProfileSongs(int userId, int page, int limit) throws IOException, InterruptedException {
		// Passes the raw ApiSearchResult class, since a class literal cannot carry the Song type
		// argument.
		return ConnectionServiceImpl.makeServiceRequest(
				new RequestJob(
						"/servlet/api/user/getProfileSongs.do",
						ApiSearchResult.class,
						new Pair<String, Object>("userId", Integer.valueOf(userId)),
						new Pair<String, Object>("page", Integer.valueOf(page)),
						new Pair<String, Object>("limit", Integer.valueOf(limit))));
	}

	/**
	 * Records a play in the background. Unlike reportUser, one catch handles every failure,
	 * including timeouts and interruptions, and reports each with the song id and position.
	 */
	@Override
	public void registerSongPlay(final int songId, final int songPosition) {
		MocoApplication.execute(new Runnable() {

			@Override
			public void run() {
				try {
					RequestJob request = new RequestJob(
							"/servlet/api/user/registerSongPlay.do",
							null,
							new Pair<String, Object>("songId", Integer.valueOf(songId)),
							new Pair<String, Object>("songPosition", Integer.valueOf(songPosition)));
					request.setIsPost(true);
					ConnectionServiceImpl.makeServiceRequest(request).get(
							ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (Exception e) {
					ExceptionReportingServiceImpl.getInstance().reportError("songId: "
							+ songId
							+ ", songPosition: "
							+ songPosition,
							e);
				}
			}
		});
	}

	@Override
	public Future<Object> updateStatus(String newStatus) {
		RequestJob request = new RequestJob("/servlet/api/user/updateStatus.do", null, new Pair<String, Object>("newStatus", newStatus));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<ApiSearchResult<User>> getUsersBySocialNetworkId(
			SOCIAL_NETWORK socialNetwork, 
			String networkIds, 
			boolean includeExistingFriends,
			int limit, 
			int page) throws IOException, InterruptedException {

		// The network enum travels as its toString() text and includeExistingFriends as a boxed
		// Boolean; page and limit are passed straight through with no range check.
		return ConnectionServiceImpl.makeServiceRequest(
				new RequestJob(
						"/servlet/api/user/getUsersBySocialNetworkId.do",
						ApiSearchResult.class,
						new Pair<String, Object>("socialNetwork", socialNetwork.toString()),
						new Pair<String, Object>("networkIds", networkIds),
						new Pair<String, Object>("page", Integer.valueOf(page)),
						new Pair<String, Object>("limit", Integer.valueOf(limit)),
						new Pair<String, Object>("includeExistingFriends", Boolean.valueOf(includeExistingFriends))));
	}

	@Override
	public Future<ApiSearchResult<ApiSearchResult<User>>> getUsersViaContactInfo(
			String contacts, 
			boolean filterFriends) throws IOException, InterruptedException {

		// The nested ApiSearchResult<ApiSearchResult<User>> type rests on the same raw class
		// literal, so neither element type is checked here.
		return ConnectionServiceImpl.makeServiceRequest(
				new RequestJob(
						"/servlet/api/user/getUsersViaContactInfo.do",
						ApiSearchResult.class,
						new Pair<String, Object>("contacts", contacts),
						new Pair<String, Object>("filterFriends", Boolean.valueOf(filterFriends))));
	}

	/**
	 * Runs in the background like reportUser, but failures are only printed, never reported.
	 */
	@Override
	public void linkToSocialNetwork(
			final SOCIAL_NETWORK socialNetwork, 
			final String networkId,
			final String... friendIds) {
		
		MocoApplication.execute(new Runnable() {

			@Override
			public void run() {
				// Joins friendIds with commas, so ("a","b","c") becomes "a,b,c"; a null or empty
				// array leaves the parameter null.
				String friendIdsParam = null;
				if(friendIds != null) {
					for(String friendId : friendIds) {
						if(friendIdsParam == null) {
							friendIdsParam = friendId;
						} else {
							friendIdsParam += ("," + friendId);
						}
					}
				}
				RequestJob request = new RequestJob(
						"/servlet/api/user/linkToSocialNetwork.do",
						null,
						new Pair<String, Object>("socialNetwork", socialNetwork.toString()),
						new Pair<String, Object>("networkId", networkId),
						new Pair<String, Object>("friendIds", friendIdsParam));
				request.setIsPost(true);
				try {
					ConnectionServiceImpl.makeServiceRequest(request).get(
							ConnectionServiceImpl.TIME_OUT,
							ConnectionServiceImpl.timeUnit);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the worker thread.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					// IOException causes are dropped silently; any other cause is printed.
					if(!(e.getCause() instanceof IOException)) {
						e.printStackTrace();
					}
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
