package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Declares account and profile operations: login and logout in async and blocking forms, username
 * suggestions, searching users, profile counts and signup. Most methods return a Future;
 * synchronousLogin and synchronousLogout block and return directly.
 */
public interface ProfileService {
	/**
	 * Selects which profile count getProfileCount reads for a user.
	 */
	enum COUNT_TYPE {
		FAVORITE,
		PHOTO,
		VIDEO,
		BLOG,
		GUEST_BOOK
	}

	/**
	 * Declares no checked exceptions, so login errors can only surface from the Future;
	 * synchronousLogin also declares none.
	 */
	public Future<User> login(String name, String password, boolean rememberMe, String locale);

	public Future<Object> logout() throws IOException, InterruptedException;

	public User synchronousLogin(String name, String password, boolean rememberMe, String locale);

	/**
	 * Declares only IOException, unlike logout, which also declares InterruptedException.
	 */
	public void synchronousLogout() throws IOException;

	/**
	 * Takes a name and a date and returns up to numberOfSuggestions candidate names.
	 */
	public Future<List<String>> getAvailableUserNames(String userName, GregorianCalendar date, int numberOfSuggestions) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>> findOnlineUsersByGender(int page, int limit, boolean male) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>> findUsersNearMe(int page, int limit) throws IOException, InterruptedException;

	public Future<ApiSearchResult<User>>  getFeaturedUsers(int page, int limit) throws IOException, InterruptedException;

	public Future<Integer> getProfileCount(final ProfileService.COUNT_TYPE countType, int userId) throws IOException, InterruptedException;

	/**
	 * Takes the gender as a boolean and the birth date as a GregorianCalendar;
	 * NotAuthorizedException is declared beside I/O and interruption.
	 */
	public java.util.concurrent.Future<User> signup(
			String userName, 
			String password, 
			int areaCode, 
			boolean isMale, 
			GregorianCalendar calendar, 
			String locale, 
			String sourceOrigin 
	)
		throws NotAuthorizedException, IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike signup.
	 */
	public Future<User> signupFromFacebook(String userName, 
			String password, 
			int areaCode, 
			boolean isMale, 
			GregorianCalendar calendar, 
			int fbId, 
			String aboutMe, 
			String firstName, 
			String lastName, 
			int lookingFor, 
			int relStatus, 
			int sexOrient, 
			String photoUrl, 
			List<Integer> idList, 
			String locale, 
			String sourceOrigin); 
}
