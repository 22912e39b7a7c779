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
	 * BuddyRequestConfirmationRequiredException is declared on the call itself, before any Future
	 * exists, so callers must catch it at the call site.
	 */
	public Future<Object> sendUserBuddyRequest(int buddyId, String senderName, String message, String code)
			throws BuddyRequestConfirmationRequiredException, IOException, InterruptedException;

	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<User>> 
			getBuddies(int profileId, int offset, int limit, boolean onlineOnly, boolean onlineRecaptcha) throws java.io.IOException, InterruptedException;

	/**
	 * Unlike getBuddies, this variant takes no limit and no onlineOnly flag, and it also declares
	 * NotAuthorizedException.
	 */
	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<User>>
			getBuddiesWithoutSession(int profileId, int offset, boolean recaptcha) throws NotAuthorizedException, IOException, InterruptedException;

	public Future<Object> sendInvites(Collection<String> emails, String message) throws java.io.IOException, InterruptedException;

	public Future<Object> acceptFriendshipRequest(int friendId) throws IOException, InterruptedException;

	public Future<Boolean> areFriends(int friendId) throws IOException, InterruptedException;

	public Future<Object> deleteFriendship(int friendId) throws IOException, InterruptedException;

	/**
	 * Both flags here are ints, while getBuddies takes its online and recaptcha flags as booleans.
	 */
	public Future<ApiSearchResult<BuddyRequest>> getFriendshipRequests(int onlineOnly, int recaptcha) throws IOException, InterruptedException;

	public Future<Object> denyFriendshipRequest(int requesterId) throws IOException, InterruptedException;

	public Future<Object> sendUserBuddyRequests(Collection<Integer> targetIds, String message) throws IOException, InterruptedException;
}
