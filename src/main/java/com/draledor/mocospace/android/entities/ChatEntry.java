/*
 * Represents one chat line parsed from JSON, with a required sender, an optional recipient and
 * display details. The message kind arrives as an ordinal into MESSAGE_TYPE. Two entries are equal
 * when they share the sender's uid and timestamp.
 */
package com.draledor.mocospace.android.entities;

import android.util.Log;

import org.json.JSONObject;

public class ChatEntry implements JsonSerializable {

	/**
	 * Constant order matters because the JSON sends the ordinal, so inserting or reordering
	 * constants changes how incoming messages are read.
	 */
	public enum MESSAGE_TYPE {
		USER_MESSAGE, SYSTEM_MESSAGE, PRIVATE_MESSAGE, USER_ACTION, SYSTEM_BOT, SYSTEM_BOT2, MODERATE_MESSAGE, INVITE_REQUEST_MESSAGE
	};

	private static final long serialVersionUID = 1L;

	private User user;
	private User destinationUser;
	private long timestamp = -1;
	private String color = null;
	private String message = null;
	private String messageWithoutEmoticons = null;
	private String emoticonPath = null;
	private boolean isGag = false;
	private ChatEntry.MESSAGE_TYPE messageType;

	public ChatEntry(JSONObject json) throws Exception {
		this.user = new User(json.getJSONObject("user"));

		if (json.has("destinationUser")) {
			this.destinationUser = new User(json.getJSONObject("destinationUser"));
		}

		this.timestamp = json.optLong("timestamp");
		this.color = json.optString("color", null);
		this.emoticonPath = json.optString("emoticonPath", null);

		if (json.has("message")) {
			this.message = json.getString("message");
			// Both fields receive the same raw message text; nothing in this class strips
			// emoticons.
			this.messageWithoutEmoticons = json.getString("message");
		}

		this.isGag = json.optBoolean("isGag");

		// A missing messageType reads as 0, which gives USER_MESSAGE.
		int messageTypeValue = json.optInt("messageType");

		// There are eight constants, so a value of 8 or more is logged and rejected, and the whole
		// entry fails to build.
		if (messageTypeValue >= MESSAGE_TYPE.values().length) {
			Log.e("Invalid message type", Integer.toString(messageTypeValue));
			throw new IllegalArgumentException("Invalid message type ordinal: " + messageTypeValue);
		}

		this.messageType = MESSAGE_TYPE.values()[messageTypeValue];
	}

	@Override
	public String toString() {
		return "ChatEntry - from user: " + user.getUid() + ", message: " + message + ", timestamp: " + Long.toString(this.timestamp);
	}

	public User getUser() {
		return this.user;
	}

	public User getDestinationUser() {
		return this.destinationUser;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getColor() {
		return this.color;
	}

	public String getMessage() {
		return this.message;
	}

	public String getMessageWithoutEmoticons() {
		return messageWithoutEmoticons;
	}

	public String getEmoticonPath() {
		return this.emoticonPath;
	}

	public boolean isGag() {
		return this.isGag;
	}

	public MESSAGE_TYPE getMessageType() {
		return this.messageType;
	}

	@Override
	public boolean equals(Object obj) {
		ChatEntry entry;

		if (obj instanceof ChatEntry) {
			entry = (ChatEntry) obj;
			return (entry.getUser().getUid() == user.getUid() && entry.getTimestamp() == timestamp);
		}

		return false;
	}

	/**
	 * Adds the uid and the timestamp before narrowing to int, so entries that are equal under
	 * equals always share a hash. For example, uid 5 and timestamp 1000 give 1005.
	 */
	@Override
	public int hashCode() {
		return (int) (this.getUser().getUid() + this.timestamp);
	}

}
