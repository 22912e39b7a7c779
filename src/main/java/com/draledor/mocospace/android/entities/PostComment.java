/*
 * Represents a comment on a photo post. It is either read from JSON or built locally from the
 * current user, the post and the comment text.
 */
package com.draledor.mocospace.android.entities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostComment implements JsonSerializable {
	private static final long serialVersionUID = 1L;

	private int uid;
	private int albumId;

	private Date creationTime;

	private User author;

	private String message;

	public PostComment(JSONObject commentJson) throws JSONException {
		this.uid = commentJson.optInt("uid");
		this.author = new User(commentJson.getJSONObject("author"));
		this.message = commentJson.optString("message");
		this.albumId = commentJson.optInt("albumId");
		// The JSON key is creationtime in lower case. If it is missing, the time is the epoch.
		this.creationTime = new Date(commentJson.optLong("creationtime"));
	}

	public PostComment(User currentUser, PhotoPost photoPost, String comment) {
		// The local id keeps only the low 32 bits of the current millisecond clock, so it may be
		// negative.
		this.uid = (int) System.currentTimeMillis();
		this.author = currentUser;
		this.message = comment;
		this.albumId = photoPost.getAlbumId();
		this.creationTime = new Date();
		this.creationTime.setTime(System.currentTimeMillis());
	}

	public int getUid() {
		return uid;
	}

	public int getAlbumId() {
		return albumId;
	}

	public User getAuthor() {
		return author;
	}

	public String getMessage() {
		return message;
	}

	public Date getCreationTime() {
		return creationTime;
	}

}
