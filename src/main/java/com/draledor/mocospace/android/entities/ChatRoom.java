/*
 * Represents a chat room read from JSON, with its capacity, current user count, visibility, type
 * and moderator list. Only the id key is required, and the other keys fall back to defaults.
 * setUsersCount lets the count be updated after construction.
 */
package com.draledor.mocospace.android.entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements JsonSerializable {

	/**
	 * Order matters because roomType arrives as an ordinal into these constants.
	 */
	public enum ROOM_TYPE {
		ROOM_TYPE_PUBLIC, ROOM_TYPE_PROFILE_ROOM, ROOM_TYPE_USER_GENERATED_PUBLIC, ROOM_TYPE_USER_GENERATED_PRIVATE, ROOM_TYPE_USER_GENERATED_INVITE_ONLY
	};

	public static final int DUMMY_ROOM_ID = 0;

	private static final long serialVersionUID = 1L;

	private String displayName;
	private String categoryName;

	/**
	 * Unique ID of a room.
	 */
	private int id = -1;
	private int maxUsers = -1;
	private int usersCount = -1;
	private int nearMeIndex = 0;
	private boolean isPublic;
	private ROOM_TYPE roomType;
	private List<User> moderators = new ArrayList<User>();

	public ChatRoom(JSONObject roomJson) throws JSONException {
		this.id = roomJson.getInt("id");
		this.maxUsers = roomJson.optInt("maxUsers");
		this.usersCount = roomJson.optInt("usersCount");
		// A room with no public key counts as public.
		this.isPublic = roomJson.optBoolean("public", true);
		// With no fallback argument, a missing displayName becomes an empty string rather than
		// null, unlike categoryName.
		this.displayName = roomJson.optString("displayName");
		this.categoryName = roomJson.optString("categoryName", null);

		int roomTypeValue = roomJson.optInt("roomType");

		// Valid ordinals are 0 to 4, and a missing key reads as 0, the public type. Any other
		// value is logged and leaves roomType null instead of failing the whole room.
		if (roomTypeValue >= 0 && roomTypeValue < ROOM_TYPE.values().length) {
			this.roomType = ROOM_TYPE.values()[roomTypeValue];
		} else {
			Log.e(this.getClass().getSimpleName(), "Invalid roomtype ordinal: " + roomTypeValue);
		}

		// Moderators are appended in array order. Without the key the list stays empty, never
		// null.
		if (roomJson.has("moderators")) {
			JSONArray moderatorsArray = roomJson.getJSONArray("moderators");
			User user;
			for (int i = 0; i < moderatorsArray.length(); i++) {
				user = new User(moderatorsArray.getJSONObject(i));
				this.moderators.add(user);
			}
		}
	}

	/**
	 * @return the unique identifier of the ChatRoom
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the index inside the "by nearby" chatrooms.
	 */
	public int getNearMeIndex() {
		return this.nearMeIndex;
	}

	public int getMaxUsers() {
		return this.maxUsers;
	}

	public int getUsersCount() {
		return this.usersCount;
	}

	public void setUsersCount(int usersCount) {
		this.usersCount = usersCount;
	}

	public boolean isPublic() {
		return this.isPublic;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public ROOM_TYPE getRoomType() {
		return roomType;
	}

	public List<User> getModerators() {
		return moderators;
	}

}
