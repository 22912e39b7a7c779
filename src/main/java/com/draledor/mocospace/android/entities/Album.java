/*
 * Builds an album record from a JSON object. The constructor reads every field once and the
 * getters only return them. Missing numeric keys read as 0, and missing text keys read as null.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONObject;

public class Album implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String coverImagePath;
	private int id = -1;
	private int size = -1;
	private PhotoPost.Privacy privacy;
	private boolean containsNewPhoto;

	public Album(JSONObject json) throws Exception {
		this.name = json.optString("name", null);
		this.coverImagePath = json.optString("coverImagePath", null);
		this.id = json.optInt("id");
		this.size = json.optInt("size");
		// An absent privacy key reads as 0, which getPrivacy maps to public. Any key outside 0 to
		// 3 throws IllegalArgumentException out of this constructor.
		this.privacy = PhotoPost.Privacy.getPrivacy(json.optInt("privacy"));
		this.containsNewPhoto = json.optBoolean("containsNewPhoto");
	}

	public String getName() {
		return name;
	}

	public String getCoverImagePath() {
		return coverImagePath;
	}

	public int getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public PhotoPost.Privacy getPrivacy() {
		return privacy;
	}

	public boolean isContainsNewPhoto() {
		return containsNewPhoto;
	}

}
