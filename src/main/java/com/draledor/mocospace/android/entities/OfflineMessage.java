/*
 * Represents a stored message from another user, parsed from JSON. The uid, sender, message text
 * and folder are required, and url, subject and image1 stay null when absent. The creation time is
 * accepted in two formats.
 */
package com.draledor.mocospace.android.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessage implements JsonSerializable {
	private static final long serialVersionUID = 1L;

	private int uid;
	private User sendingUser;
	private String message;
	private String subject;
	private String image1;
	private String folder;
	private String url;
	private Date creationTime;

	public OfflineMessage(JSONObject json) throws JSONException {
		this.uid = json.getInt("uid");

		// First tries the value as epoch milliseconds. Any failure there, such as a string value,
		// drops to the text parse below.
		try {
			this.creationTime = new Date(json.getLong("creationTime"));
		} catch (Exception e) {
			// creationTime may come as a formatted date string instead of milliseconds, with a 24-hour
			// clock and six fraction digits (microseconds), of which the first three are the milliseconds
			try {
				String creationTime = json.getString("creationTime");
				// Cutting at 23 characters keeps exactly three fraction digits, so a 26-character
				// value loses its last three digits before parsing. If parsing still fails, the
				// time stays null. A missing key's JSONException escapes the constructor.
				this.creationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(creationTime.substring(0, Math.min(creationTime.length(), 23)));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		this.sendingUser = new User(json.getJSONObject("user"));
		this.message = json.getString("message");

		if (json.has("url")) {
			this.url = json.getString("url");
		}
		if (json.has("subject")) {
			this.subject = json.getString("subject");
		}
		if (json.has("image1")) {
			this.image1 = json.getString("image1");
		}

		this.folder = json.getString("folder");
	}

	public int getUid() {
		return uid;
	}

	public User getSendingUser() {
		return sendingUser;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getImage1() {
		return image1;
	}

	public String getFolder() {
		return folder;
	}

	public String getUrl() {
		return url;
	}

	public Date getCreationTime() {
		return creationTime;
	}
}
