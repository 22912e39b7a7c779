/*
 * Represents a song read from JSON. Its artist user is required, while its name, url, id and
 * position default to an empty string or 0 when absent.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private User artist;
	private String name;
	private String url;
	private int id;
	private int position;

	public Song(JSONObject json) throws JSONException {
		this.artist = new User(json.getJSONObject("artist"));
		this.name = json.optString("name");
		this.id = json.optInt("id");
		this.position = json.optInt("position");
		this.url = json.optString("url");
	}

	public User getArtist() {
		return artist;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public int getId() {
		return id;
	}

	public int getPosition() {
		return position;
	}

}
