/*
 * Summarizes a conversation between an initiator and a responder as read from JSON. It holds both
 * users, an unread flag for each side and the message counts. Both user objects are required, and
 * a missing flag or count defaults to false or 0.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessageConversation implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private User initiator;
	private User responder;
	private boolean unreadMessagesForInitiator;
	private int unreadMessageCount;
	private int messageCount;
	private boolean unreadMessagesForResponder;

	public InstantMessageConversation(JSONObject jsonObject) throws JSONException {
		this.initiator = new User(jsonObject.getJSONObject("initiator"));
		this.responder = new User(jsonObject.getJSONObject("responder"));
		// Unread state is tracked per side, so one participant can have unread messages while the
		// other does not. unreadMessageCount is a single number that is not split by side.
		this.unreadMessagesForInitiator = jsonObject.optBoolean("unreadMessagesForInitiator");
		this.unreadMessageCount = jsonObject.optInt("unreadMessageCount");
		this.messageCount = jsonObject.optInt("messageCount");
		this.unreadMessagesForResponder = jsonObject.optBoolean("unreadMessagesForResponder");
	}

	public User getInitiator() {
		return initiator;
	}

	public User getResponder() {
		return responder;
	}

	public boolean isUnreadMessagesForInitiator() {
		return unreadMessagesForInitiator;
	}

	public boolean isUnreadMessagesForResponder() {
		return unreadMessagesForResponder;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public int getMessageCount() {
		return messageCount;
	}

}
