/*
 * Declares the friendship operations: sending single or bulk friend requests, paging through a
 * user's friends, accepting, denying and listing pending requests, checking and deleting a
 * friendship, and sending invites to free-form recipient strings. Each method returns a Future and
 * declares IOException and InterruptedException.
 */
package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.BuddyRequest;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.BuddyRequestConfirmationRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Future;

public interface BuddyService {
	/**
	 * Only this single-recipient form declares BuddyRequestConfirmationRequiredException;
	 * sendUserBuddyRequests takes a collection of ids and a message but no last name or phone.
	 */
	public Future<Object> sendUserBuddyRequest(int receivingUserId, String message, String lastName, String phone)
			throws BuddyRequestConfirmationRequiredException, IOException, InterruptedException;

	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<User>> 
			getBuddies(int userId, int page, int limit, boolean onlineSort, boolean fromNotification) throws java.io.IOException, InterruptedException;

	/**
	 * Unlike getBuddies, this variant takes no user id, and it also declares
	 * NotAuthorizedException.
	 */
	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<User>>
			getBuddiesWithoutSession(int page, int limit, boolean sortByOnline) throws NotAuthorizedException, IOException, InterruptedException;

	public Future<Object> sendInvites(Collection<String> recipients, String message) throws java.io.IOException, InterruptedException;

	/**
	 * Accept and deny take the offline-message id of the request, not a user id.
	 */
	public Future<Object> acceptFriendshipRequest(int buddyRequestOfflineMessageId) throws IOException, InterruptedException;

	/**
	 * The Future yields whether the current user and userId are friends.
	 */
	public Future<Boolean> areFriends(int userId) throws IOException, InterruptedException;

	public Future<Object> deleteFriendship(int friendUserId) throws IOException, InterruptedException;

	public Future<ApiSearchResult<BuddyRequest>> getFriendshipRequests(int page, int limit) throws IOException, InterruptedException;

	public Future<Object> denyFriendshipRequest(int buddyRequestOfflineMessageId) throws IOException, InterruptedException;

	public Future<Object> sendUserBuddyRequests(Collection<Integer> receivingUserIds, String message) throws IOException, InterruptedException;
}
