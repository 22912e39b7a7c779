package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.List;

/**
 * Declares reads of new offline messages: their count, paged messages and their ids. Each
 * WithoutSession variant declares NotAuthorizedException and drops a parameter its session form
 * has.
 */
public interface OfflineMessageService {
	public java.util.concurrent.Future<Integer> getNumberOfNewMessages(boolean forOtherProfile) throws java.io.IOException, InterruptedException;

	/**
	 * Paged by offset and limit; deleteMessage also asks for deletion of what is read.
	 */
	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<com.draledor.mocospace.android.entities.OfflineMessage>> 
		getNewMessages(int offset, int limit, boolean deleteMessage) throws java.io.IOException, InterruptedException;

	/**
	 * Takes a profile id and limit but no offset or delete flag.
	 */
	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<com.draledor.mocospace.android.entities.OfflineMessage>>
		getNewMessagesWithoutSession(int profileId, int limit) throws NotAuthorizedException, IOException, InterruptedException;

	public java.util.concurrent.Future<List<Integer>> getNewMessageIdsWithoutSession() throws NotAuthorizedException, IOException, InterruptedException;

	public java.util.concurrent.Future<List<Integer>> getNewMessageIds(boolean deleteMessages) throws IOException, InterruptedException;
}
