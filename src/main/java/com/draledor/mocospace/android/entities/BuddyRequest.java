/*
 * Represents a pending buddy request read from JSON, whose identity is its offline message id
 * alone.
 */
package com.draledor.mocospace.android.entities;

import java.util.Date;

import org.json.JSONObject;

public class BuddyRequest implements JsonSerializable {
	private static final long serialVersionUID = 1L;

	private int offlineMessageId = -1;
	private Date creationtime;
	private User requestingUser;
	private String message;

	/**
	 * Builds a request that carries only an id. Because equals and hashCode look at nothing else,
	 * it matches any full request with the same id inside collections.
	 */
	public BuddyRequest(int offlineMessageId) {
		this.offlineMessageId = offlineMessageId;
	}

	public BuddyRequest(JSONObject json) throws Exception {
		this.offlineMessageId = json.optInt("offlineMessageId");
		// A missing creationtime reads as 0, which gives the epoch rather than null.
		this.creationtime = new Date(json.optLong("creationtime"));
		this.requestingUser = new User(json.getJSONObject("requestingUser"));

		if (json.has("message")) {
			this.message = json.getString("message");
		}
	}

	public int getOfflineMessageId() {
		return offlineMessageId;
	}

	public Date getCreationtime() {
		return creationtime;
	}

	public User getRequestingUser() {
		return requestingUser;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BuddyRequest)) {
			return false;
		} else {
			return (offlineMessageId == ((BuddyRequest) obj).offlineMessageId);
		}
	}

	@Override
	public int hashCode() {
		return offlineMessageId;
	}

}
