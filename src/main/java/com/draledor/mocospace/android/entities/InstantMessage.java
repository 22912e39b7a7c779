/*
 * Represents one instant message between two users, either created locally for sending or read
 * from JSON. Both paths fill the same fields. Text and background colors are six-character color
 * strings, with defaults when the JSON lacks them.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessage implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private long timestamp = -1;
	private String content;
	private User toUser;
	private User fromUser;
	private boolean isRead;
	private String textColor;
	private String bgColor;

	/**
	 * A locally built message is stamped with the current time in milliseconds and starts unread.
	 */
	public InstantMessage(String content, User toUser, User fromUser, String textColor, String bgColor) {
		this.timestamp = System.currentTimeMillis();
		this.content = content;
		this.toUser = toUser;
		this.fromUser = fromUser;
		this.isRead = false;
		this.textColor = textColor;
		this.bgColor = bgColor;
	}

	public InstantMessage(JSONObject json) throws JSONException {
		this.timestamp = json.optLong("timestamp");
		this.content = json.optString("content");
		this.toUser = new User(json.getJSONObject("toUser"));
		this.fromUser = new User(json.getJSONObject("fromUser"));
		this.isRead = json.optBoolean("isRead");

		// Colors are taken only as a pair. If either key is missing, both fall back to black text
		// on a white background.
		if (json.has("textColor") && json.has("bgColor")) {
			this.textColor = json.getString("textColor");
			this.bgColor = json.getString("bgColor");
		} else {
			this.textColor = "000000";
			this.bgColor = "FFFFFF";
		}

	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getContent() {
		return content;
	}

	public User getToUser() {
		return toUser;
	}

	public User getFromUser() {
		return fromUser;
	}

	public boolean isRead() {
		return isRead;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getBgColor() {
		return bgColor;
	}
}
