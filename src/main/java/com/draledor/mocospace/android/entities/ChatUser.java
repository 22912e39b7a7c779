/*
 * Pairs a user, which must be present in the JSON, with moderator, owner and kicked flags that
 * default to false when their keys are missing.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private boolean moderator;
	private boolean owner;
	private boolean kicked;
	private User user;

	/**
	 * A missing or non-object user key makes getJSONObject throw JSONException, so the chat user
	 * is not built.
	 */
	public ChatUser(JSONObject chatUserJson) throws JSONException {
		this.moderator = chatUserJson.optBoolean("isModerator");
		this.owner = chatUserJson.optBoolean("isOwner");
		this.kicked = chatUserJson.optBoolean("isKicked");
		this.user = new User(chatUserJson.getJSONObject("user"));
	}

	public boolean isModerator() {
		return moderator;
	}

	public boolean isOwner() {
		return owner;
	}

	public boolean isKicked() {
		return kicked;
	}

	public User getUser() {
		return user;
	}

}
