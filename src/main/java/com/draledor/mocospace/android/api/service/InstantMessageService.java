package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.exceptions.ConversationNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Declares the instant-message operations between the current user and a profile: reading a
 * conversation's messages, listing conversations, choosing font and background colors, and
 * sending. Reading a conversation can throw ConversationNotFoundException.
 */
public interface InstantMessageService {
	public Future<ApiSearchResult<InstantMessage>> 
			getInstantMessages(int profileId, 
							   boolean unreadOnly,
							   int messageLength, 
							   boolean deleteMessages,
							   boolean obfuscateAvatars) throws ConversationNotFoundException, IOException, InterruptedException;
	
	public Future<List<InstantMessageConversation>> getInstantMessageConversations(boolean avartars) throws IOException, InterruptedException;

	/**
	 * The setFontColor flag selects the list of colors; setFontColor and setBackgroundColor below
	 * declare no checked exceptions.
	 */
	public Future<List<String>> getPossibleColors(boolean setFontColor) throws IOException, InterruptedException;

	public Future<Object> setFontColor(String color);

	public Future<Object> setBackgroundColor(String color);

	public Future<Object> send(int profileId, String message) throws IOException, InterruptedException;
}
