package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Song;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.android.exceptions.RequiredParamMissingException;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Declares user lookups and profile updates: finding users by social network id, contact info or
 * name, counting friends and users online, setting status, birthday and area code, profile songs,
 * linking a social network, fetching a user and reporting one. Only the WithoutSession count,
 * setBirthday and setAreaCode declare exceptions beyond I/O and interruption.
 */
public interface UserService {
	/**
	 * Selects the network for getUsersBySocialNetworkId and linkToSocialNetwork.
	 */
	public enum SOCIAL_NETWORK {
		FACEBOOK,
		MYSPACE
	};

	/**
	 * networkIds is a single String, not a collection.
	 */
	public Future<ApiSearchResult<User>> getUsersBySocialNetworkId(SOCIAL_NETWORK socialNetwork, String networkIds, boolean includeExistingFriends, int limit, int page) throws IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumberFriendsOnline(boolean fromNotification) throws java.io.IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumberFriendsOnlineWithoutSession() throws NotAuthorizedException, IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumbersUsersOnline(boolean fromNotification) throws java.io.IOException, InterruptedException;

	/**
	 * The result is nested: an ApiSearchResult whose entries are themselves ApiSearchResult of
	 * User.
	 */
	public Future<ApiSearchResult<ApiSearchResult<User>>> getUsersViaContactInfo(String contacts, boolean filterFriends) throws IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike setBirthday.
	 */
	public Future<Object> updateStatus(String newStatus);

	public java.util.concurrent.Future<Object> setBirthday(int month, int day, int year) throws NotAuthorizedException, IOException, InterruptedException;

	public Future<User> getUserByName(String name) throws IOException, InterruptedException;
	
	/**
	 * friendIds is varargs, so a call with no ids still compiles. The method is void and
	 * declares no checked exceptions.
	 */
	public void linkToSocialNetwork(SOCIAL_NETWORK socialNetwork, String networkId, String... friendIds);

	public Future<ApiSearchResult<Song>> getProfileSongs(int userId, int page, int limit) throws IOException, InterruptedException;

	/**
	 * Takes the area code as a short, while signup takes an int, and may throw
	 * RequiredParamMissingException.
	 */
	public Future<Object> setAreaCode(short areaCode) throws RequiredParamMissingException, IOException, InterruptedException;

	/**
	 * Returns nothing and declares no checked exceptions.
	 */
	public void registerSongPlay(int songId, int songPosition);

	/**
	 * The one-argument overload below omits fromNotification. Neither overload declares checked
	 * exceptions.
	 */
	public Future<User> getUser(int userId, boolean fromNotification);
	public Future<User> getUser(int userId);
	/**
	 * Argument order is id, comment, reason, unlike AlbumService.reportPhoto.
	 */
	public void reportUser(int reportedUserID, String comment, String reason);
}
