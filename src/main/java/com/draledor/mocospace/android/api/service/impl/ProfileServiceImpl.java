/*
 * Builds and submits the profile API calls: login, logout, sign-up, user searches, profile counts
 * and user-name suggestions. Each public method fills a RequestJob with an endpoint path, the
 * expected result class and named parameters. It then sets the job's login and POST flags and
 * hands it to ConnectionServiceImpl. Most calls go out as asynchronous requests returning a
 * Future, while synchronousLogin and synchronousLogout block. The class keeps no per-call state,
 * and its only instance is created eagerly and reached through getInstance.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.util.Log;

import com.draledor.mocospace.android.api.service.ProfileService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProfileServiceImpl implements ProfileService
{
	/**
	 * Kept as a class constant and used by the logout job builder.
	 */
	protected static final String		logoutURL	= "/servlet/api/profile/logout.do";
	/**
	 * Created at class initialisation; the private constructor keeps this the single instance.
	 */
	private static final ProfileService	instance	= new ProfileServiceImpl();

	private ProfileServiceImpl()
	{
	}

	public static ProfileService getInstance()
	{
		return instance;
	}

	@Override
	public Future<User> login(final String name, final String password, final boolean rememberMe, String locale)
	{
		// if the user is already logged in, immediately return the user
		final User loggedInUser = MocoApplication.getLoggedInUser();
		Future<User> future;
		if (loggedInUser != null) {
			Log.w(getClass().getSimpleName(), "User already logged in! "+loggedInUser.getUid());
			// The returned Future is already complete and cannot be cancelled. Both get variants
			// return the cached user at once, and the timeout is ignored.
			future = new Future<User>()
			{
				@Override
				public boolean cancel(boolean mayInterruptIfRunning)
				{
					return false;
				}

				@Override
				public User get() throws InterruptedException, ExecutionException
				{
					return loggedInUser;
				}

				@Override
				public User get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
					return loggedInUser;
				}

				@Override
				public boolean isCancelled()
				{
					return false;
				}

				@Override
				public boolean isDone()
				{
					return true;
				}
			};
		} else {
			// Otherwise the login job goes out asynchronously. synchronousLogin builds the same
			// job but skips the logged-in check above, so it always contacts the server.
			future = ConnectionServiceImpl.makeServiceRequest(ProfileServiceImpl.getLoginRequestJob(name, password, rememberMe, locale));
		}
		return future;
	}

	@Override
	public User synchronousLogin(final String name, final String password, final boolean rememberMe, String locale)
	{
		try
		{
			// The result type is unchecked; a wrong payload type fails here. Since no checked exception
			// is declared, every failure, I/O included, reaches callers as ApiServiceException.
			return ConnectionServiceImpl.makeServiceSyncRequest(ProfileServiceImpl.getLoginRequestJob(name, password, rememberMe, locale));
		}
		catch (Exception e)
		{
			throw new ApiServiceException(e);
		}
	}

	@Override
	public void synchronousLogout() throws IOException
	{
		// IOException is rethrown unchanged to match the declared throws clause, and any other
		// failure is wrapped in ApiServiceException. The analytics visit is already ended while
		// the job is built, so it ends even when the logout request fails.
		try
		{
			ConnectionServiceImpl.makeServiceSyncRequest(ProfileServiceImpl.getLogoutRequestJob());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ApiServiceException(e);
		}
	}

	/**
	 * requiresLogin is cleared here, overriding RequestJob's default of true. As a POST with no
	 * File values, name and password travel in the form body rather than the URL. rememberMe
	 * arrives as the text true or false, since each value is sent by its toString().
	 */
	private static RequestJob getLoginRequestJob(String name, String password, boolean rememberMe, String locale) {
		RequestJob requestJob = new RequestJob("/servlet/api/profile/login.do", User.class, new Pair<String, Object>("name", name),
				new Pair<String, Object>("password", password), new Pair<String, Object>("rememberMe", rememberMe), new Pair<String, Object>("locale", locale));
		requestJob.setRequiresLogin(false);
		requestJob.setIsPost(true);
		return requestJob;
	}

	@Override
	public Future<Object> logout() throws IOException, InterruptedException
	{
		return ConnectionServiceImpl.makeServiceRequest(ProfileServiceImpl.getLogoutRequestJob());
	}

	/**
	 * Each logout job, sync or async, ends the analytics visit as a side effect of being built, on
	 * the calling thread. It keeps the default requiresLogin of true.
	 */
	private static RequestJob getLogoutRequestJob() {
		// stop the visit for the Google Analytics tracker 
		MocoApplication.endGoogleAnalyticsVisit();

		// logout from the api server
		RequestJob requestJob = new RequestJob(logoutURL, null);
		requestJob.setIsPost(true);
		return requestJob;
	}

	@Override
	public Future<ApiSearchResult<User>> findOnlineUsersByGender(int page, int limit, boolean male) throws IOException, InterruptedException
	{
		// No setIsPost call makes this a GET, so the parameters land in the URL query, e.g. ?<hash
		// pairs>&male=true&page=1&limit=20&r=<random>. ApiSearchResult.class is passed raw, so the
		// User element type is not checked here.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/findOnlineUsersByGender.do", ApiSearchResult.class, new Pair<String, Object>("male", male),
				new Pair<String, Object>("page", page), new Pair<String, Object>("limit", limit));
		requestJob.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ApiSearchResult<User>> findUsersNearMe(int page, int limit) throws IOException, InterruptedException
	{
		// Without setRequiresLogin(false), this search keeps the default requiresLogin of true,
		// unlike the other searches. Here limit precedes page in the query.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/profile/findUsersNearMe.do", ApiSearchResult.class,
				new Pair<String, Object>("limit", limit), new Pair<String, Object>("page", page)));
	}

	@Override
	public Future<Integer> getProfileCount(ProfileService.COUNT_TYPE countType, int userId) throws IOException, InterruptedException
	{
		// countType is sent as its toString() text, and the call works without a login.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/getProfileCount.do", Integer.class, new Pair<String, Object>("countType", countType), new Pair<String, Object>(
				"userId", userId));
		requestJob.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<User> signup(String userName, String password, int areaCode, boolean isMale, GregorianCalendar calendar, String locale , String sourceOrigin)
			throws NotAuthorizedException, IOException, InterruptedException {
		// Calendar.MONTH is zero-based, hence the +1: a birth date in March gives 2 and sends
		// month=3. terms is always true, and gender goes as m or f.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/signup.do", User.class, new Pair<String, Object>("name", userName), new Pair<String, Object>("password", password),
				new Pair<String, Object>("areacode", Integer.valueOf(areaCode)), new Pair<String, Object>("day", Integer.valueOf(calendar.get(Calendar.DATE))),
				new Pair<String, Object>("month", Integer.valueOf(calendar.get(Calendar.MONTH) + 1)), new Pair<String, Object>("year", Integer.valueOf(calendar.get(Calendar.YEAR))),
				new Pair<String, Object>("terms", true), new Pair<String, Object>("gender", isMale ? "m" : "f"), new Pair<String, Object>("locale", locale));
		// The optional source_origin is added after locale, so it becomes the last caller
		// parameter.
		if (sourceOrigin != null) {
			requestJob.addParameter(new Pair<String, Object>("source_origin", sourceOrigin));
		}
		requestJob.setRequiresLogin(false);
		requestJob.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<User> signupFromFacebook(String userName, String password, int areaCode, boolean isMale, GregorianCalendar calendar, int fbId, String aboutMe, String firstName,
			String lastName, int lookingFor, int relStatus, int sexOrient, String photoUrl, List<Integer> idList, String locale, String sourceOrigin)
	{
		// Joins the friend ids with commas, e.g. [5, 9, 12] becomes 5,9,12. A null or empty list
		// leaves the string null, and generateHttpUriRequest skips pairs with a null value, so
		// fbFriendIds is then omitted.
		String stringIdsList = null;
		if (idList != null)
		{
			for (int id : idList)
			{
				if (stringIdsList == null)
				{
					stringIdsList = Integer.toString(id);
				}
				else
				{
					stringIdsList += "," + id;
				}
			}
		}
		// Same fields as signup plus fromFacebook=true and the profile fields. Any null String
		// here, such as aboutMe or photoUrl, is dropped from the request rather than sent empty.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/signup.do", User.class, new Pair<String, Object>("name", userName), new Pair<String, Object>("password", password),
				new Pair<String, Object>("areacode", Integer.valueOf(areaCode)), new Pair<String, Object>("day", Integer.valueOf(calendar.get(Calendar.DATE))),
				new Pair<String, Object>("month", Integer.valueOf(calendar.get(Calendar.MONTH) + 1)), new Pair<String, Object>("year", Integer.valueOf(calendar.get(Calendar.YEAR))),
				new Pair<String, Object>("terms", true), new Pair<String, Object>("gender", isMale ? "m" : "f"), new Pair<String, Object>("fromFacebook", true), new Pair<String, Object>(
						"fbUid", Integer.valueOf(fbId)), new Pair<String, Object>("aboutMe", aboutMe), new Pair<String, Object>("firstName", firstName), new Pair<String, Object>("lastName",
						lastName), new Pair<String, Object>("lookingFor", Integer.valueOf(lookingFor)), new Pair<String, Object>("relationshipStatus", Integer.valueOf(relStatus)),
				new Pair<String, Object>("sexualOrientation", Integer.valueOf(sexOrient)), new Pair<String, Object>("profileImage", photoUrl), new Pair<String, Object>("fbFriendIds",
						stringIdsList), new Pair<String, Object>("locale", locale));
		if (sourceOrigin != null) {
			requestJob.addParameter(new Pair<String, Object>("source_origin", sourceOrigin));
		}
		requestJob.setRequiresLogin(false);
		requestJob.setIsPost(true);

		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<List<String>> getAvailableUserNames(String userName, GregorianCalendar date, int numberOfSuggestions) throws IOException, InterruptedException
	{
		// The Future is typed as List<String> while the job names String.class;
		// setResultIsCollection(true) marks the payload as a collection of that type. The birth
		// date is split as in signup, with the month shifted from zero-based.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/getAvailableUserNames.do", String.class, new Pair<String, Object>("takenUserName", userName), new Pair<String, Object>(
				"birthdayDay", Integer.valueOf(date.get(Calendar.DATE))), new Pair<String, Object>("birthdayMonth", Integer.valueOf(date.get(Calendar.MONTH) + 1)), new Pair<String, Object>(
				"birthdayYear", Integer.valueOf(date.get(Calendar.YEAR))), new Pair<String, Object>("limit", numberOfSuggestions));
		requestJob.setRequiresLogin(false);
		requestJob.setResultIsCollection(true);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<ApiSearchResult<User>> getFeaturedUsers(int page, int limit) throws IOException, InterruptedException
	{
		// Open to logged-out users; page and limit go in the GET query.
		RequestJob requestJob = new RequestJob("/servlet/api/profile/getFeaturedUsers.do", ApiSearchResult.class, new Pair<String, Object>("page", page), new Pair<String, Object>("limit",
				limit));
		requestJob.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}
}
