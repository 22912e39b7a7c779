/*
 * Represents a single photo post read from JSON, with counters, privacy levels, dates, image paths
 * and optional owner and author users. The nested Privacy enum maps numeric privacy keys to
 * constants, and Album also uses it. The constructor is the only place fields are set, and the
 * getters return them unchanged.
 */
package com.draledor.mocospace.android.entities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPost implements JsonSerializable {

	/**
	 * Album category used when the JSON has no albumCategory key.
	 */
	static final int PEOPLE_CATEGORY = 6;

	public static enum Privacy {
		/**
		 * Keys are explicit rather than ordinals, so constant order does not affect parsing: 1 is
		 * public, 2 is friends and 3 is private.
		 */
		PRIVACY_PRIVATE(3), PRIVACY_FRIENDS(2), PRIVACY_PUBLIC(1);

		private int key;

		private Privacy(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}

		/**
		 * Key 0, which optInt yields for a missing key, also means public. So 0 and 1 both give
		 * PRIVACY_PUBLIC, while any key outside 0 to 3 throws IllegalArgumentException.
		 */
		protected static Privacy getPrivacy(int key) {
			if (key == 0) {
				return PRIVACY_PUBLIC;
			}
			for (Privacy privacy : values()) {
				if (privacy.key == key) {
					return privacy;
				}
			}
			throw new IllegalArgumentException("Unknown privacy key: " + key);
		}
	}

	private static final long serialVersionUID = 1L;

	private boolean adminFlag;
	private boolean quarantine;
	private boolean reviewed;

	private int albumId = -1;
	private int commentCount = -1;
	private int ratingCount = -1;
	private int ratingTotal = -1;
	private int topicId = -1;
	private int uid = -1;
	private int viewCount = -1;
	private int albumCategory = -1;
	private int image1Size = -1;

	private Privacy albumPrivacy;
	private Privacy privacy;
	private Date albumCreationTime;
	private Date creationTime;
	private Date lastUpdate;

	private String albumName;
	private String image1;
	private String origImage1;
	private String message;
	private String tags;
	private String topic;

	private User authorUser;
	private User ownerUser;

	public PhotoPost(JSONObject photoJson) throws JSONException {
		this.adminFlag = photoJson.optBoolean("adminFlag");

		this.quarantine = photoJson.optBoolean("quarantine");
		this.reviewed = photoJson.optBoolean("reviewed");
		// Missing numeric keys read as 0, so the -1 field initializers never survive this
		// constructor.
		this.albumId = photoJson.optInt("albumId");
		this.commentCount = photoJson.optInt("commentCount");
		this.ratingCount = photoJson.optInt("ratingCount");
		this.ratingTotal = photoJson.optInt("ratingTotal");
		this.topicId = photoJson.optInt("topicId");
		this.uid = photoJson.optInt("uid");
		this.viewCount = photoJson.optInt("viewCount");
		this.albumCategory = photoJson.optInt("albumCategory", PEOPLE_CATEGORY);
		this.image1Size = photoJson.optInt("image1Size");
		// An unknown privacy key throws from getPrivacy, so one bad value stops the whole post
		// from being built.
		this.albumPrivacy = Privacy.getPrivacy(photoJson.optInt("albumPrivacy"));
		this.privacy = Privacy.getPrivacy(photoJson.optInt("privacy"));

		// Album creation time and last update stay null when absent. creationTime is always set
		// and falls back to the epoch when its key is missing.
		if (photoJson.has("albumCreationTime")) {
			this.albumCreationTime = new Date(photoJson.optLong("albumCreationTime"));
		}
		this.creationTime = new Date(photoJson.optLong("creationTime"));

		if (photoJson.has("lastUpdate")) {
			this.lastUpdate = new Date(photoJson.optLong("lastUpdate"));
		}

		// Text fields use a null fallback, so absent keys give null, not an empty string.
		this.albumName = photoJson.optString("albumName", null);
		this.image1 = photoJson.optString("image1", null);
		this.origImage1 = photoJson.optString("origImage1", null);
		this.message = photoJson.optString("message", null);
		this.tags = photoJson.optString("tags", null);
		this.topic = photoJson.optString("topic", null);

		// Owner and author users are built only when their keys exist, and otherwise they remain
		// null.
		if (photoJson.has("ownerUser")) {
			this.ownerUser = new User(photoJson.optJSONObject("ownerUser"));
		}

		if (photoJson.has("authorUser")) {
			this.authorUser = new User(photoJson.optJSONObject("authorUser"));
		}
	}

	public boolean isAdminFlag() {
		return adminFlag;
	}

	public boolean isQuarantine() {
		return quarantine;
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public int getAlbumId() {
		return albumId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public int getRatingTotal() {
		return ratingTotal;
	}

	public int getTopicId() {
		return topicId;
	}

	public int getUid() {
		return uid;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getAlbumCategory() {
		return albumCategory;
	}

	public int getImage1Size() {
		return image1Size;
	}

	public Privacy getAlbumPrivacy() {
		return albumPrivacy;
	}

	public Privacy getPrivacy() {
		return privacy;
	}

	public Date getAlbumCreationTime() {
		return albumCreationTime;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getMessage() {
		return message;
	}

	public String getTags() {
		return tags;
	}

	public String getTopic() {
		return topic;
	}

	public User getOwnerUser() {
		return ownerUser;
	}

	public User getAuthorUser() {
		return authorUser;
	}

	public String getImage1() {
		return image1;
	}

	public String getOrigImage1() {
		return origImage1;
	}

}
