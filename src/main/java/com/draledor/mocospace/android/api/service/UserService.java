package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Song;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.android.exceptions.RequiredParamMissingException;

import java.io.IOException;
import java.util.concurrent.Future;

public interface UserService {
	public enum SOCIAL_NETWORK {
		FACEBOOK,
		MYSPACE
	};

	/**
	 * idList is a single String, not a collection. pageNumber and language are plain ints.
	 */
	public Future<ApiSearchResult<User>> getUsersBySocialNetworkId(SOCIAL_NETWORK networkId, String idList, boolean withAvatars, int pageNumber, int language) throws IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumberFriendsOnline(boolean onlyOnline) throws java.io.IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumberFriendsOnlineWithoutSession() throws NotAuthorizedException, IOException, InterruptedException;

	public java.util.concurrent.Future<Integer> getNumbersUsersOnline(boolean onlineOnly) throws java.io.IOException, InterruptedException;

	/**
	 * Results are nested: each entry of the outer ApiSearchResult is itself an ApiSearchResult of
	 * users.
	 */
	public Future<ApiSearchResult<ApiSearchResult<User>>> getUsersViaContactInfo(String contactInfo, boolean incrementInvites) throws IOException, InterruptedException;

	public Future<Object> updateStatus(String status);

	public java.util.concurrent.Future<Object> setBirthday(int profileId, int month, int day) throws NotAuthorizedException, IOException, InterruptedException;

	/**
	 * The parameter named profileId is a String here, while getUser takes an int userId.
	 */
	public Future<User> getUserByName(String profileId) throws IOException, InterruptedException;
	
	/**
	 * accessTokens is varargs, so a call with no tokens still compiles. The method is void and
	 * declares no checked exceptions.
	 */
	public void linkToSocialNetwork(SOCIAL_NETWORK network, String socialId, String... accessTokens);

	public Future<ApiSearchResult<Song>> getProfileSongs(int limitType, int entityId, int offset) throws IOException, InterruptedException;

	/**
	 * areaCode is a short, so values above 32767 cannot be passed. RequiredParamMissingException
	 * is declared on the call itself.
	 */
	public Future<Object> setAreaCode(short areaCode) throws RequiredParamMissingException, IOException, InterruptedException;

	public void registerSongPlay(int userId, int songId);

	/**
	 * The one-argument overload below omits optimizeImages. Neither overload declares checked
	 * exceptions.
	 */
	public Future<User> getUser(int userId, boolean optimizeImages);
	public Future<User> getUser(int userId);
	public void reportUser(int userId, String targetUserName, String reason);
}
