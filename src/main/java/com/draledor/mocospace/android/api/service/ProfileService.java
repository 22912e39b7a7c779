package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Future;

public interface ProfileService {
	enum COUNT_TYPE {
		FAVORITE,
		PHOTO,
		VIDEO,
		BLOG,
		GUEST_BOOK
	}

	/**
	 * login returns a Future and declares no checked exceptions, while synchronousLogin returns
	 * the User directly and blocks the caller.
	 */
	public Future<User> login(String username, String password, boolean staySignedIn, String facebookAppId);

	public Future<Object> logout() throws IOException, InterruptedException;

	public User synchronousLogin(String username, String password, boolean staySignedIn, String facebookAppId);

	/**
	 * Declares IOException but not InterruptedException, unlike logout.
	 */
	public void synchronousLogout() throws IOException;

	public Future<List<String>> getAvailableUserNames(String userName, GregorianCalendar birthday, int numUserNames) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>> findOnlineUsersByGender(int genderId, int offset, boolean getProfilePicsOnly) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>> findUsersNearMe(int offset, int limit) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>>  getFeaturedUsers(int offset, int limit) throws IOException, InterruptedException;

	public Future<Integer> getProfileCount(final ProfileService.COUNT_TYPE countType, int entityId) throws IOException, InterruptedException;

	/**
	 * Takes both age and dob, and nothing in this signature ties the two together, so they can
	 * disagree. Gender is a boolean isMale here.
	 */
	public java.util.concurrent.Future<User> signup(
			String username, 
			String password, 
			int age, 
			boolean isMale, 
			GregorianCalendar dob, 
			String countryCode, 
			String postalCode 
	)
		throws NotAuthorizedException, IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike signup, and takes gender as an int rather than a
	 * boolean.
	 */
	public Future<User> signupFromFacebook(String fbEmail, 
			String fbPassword, 
			int gender, 
			boolean hasContents, 
			GregorianCalendar dob, 
			int matchRadius, 
			String zipCode, 
			String countryCode, 
			String facebookId, 
			int minAge, 
			int maxAge, 
			int jsonN, 
			String facebookAccessToken, 
			List<Integer> interestIds, 
			String firstName, 
			String lastName); 
}
