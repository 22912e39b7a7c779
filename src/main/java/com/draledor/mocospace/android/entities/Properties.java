/*
 * Copies every key of a server JSON object into this property table as a string value, so callers
 * read the server's values back through getProperty.
 */
package com.draledor.mocospace.android.entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common properties: the server's JSON object of string values as a java.util.Properties.
 */
public class Properties extends java.util.Properties implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	public Properties(JSONObject json) throws JSONException {
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			// getString throws JSONException when a value can't be read as a string, so one bad
			// entry fails the whole construction.
			setProperty(key, json.getString(key));
		}
	}
}
