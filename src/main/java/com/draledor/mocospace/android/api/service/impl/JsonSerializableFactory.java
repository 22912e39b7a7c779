/*
 * Chooses how to read a body from the requested type and the collection flag. A collection is
 * parsed as a JSON array, and each element goes through deserialize. JsonSerializable and Map
 * types go through fromJSONObject, and everything else goes through fromText. Parse failures
 * surface as exceptions from org.json or from the valueOf calls, and none are caught here.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.entities.JsonSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a response body into the request's return type. A null type gives null; a collection is a
 * JSON array of elements; String, Integer, Long and Boolean come from their text (a String
 * body is the plain text); a JsonSerializable comes from a JSON object through its
 * (JSONObject) constructor; a Map is the JSON object's keys and values.
 */
public class JsonSerializableFactory {

	private JsonSerializableFactory() {
	}

	public static Object deserializeJSONResponse(Class<?> type, boolean collection, String body) throws Exception {
		if (type == null) {
			return null;
		}
		// The collection check comes before the type check, so a collection of Map elements is an
		// array of JSON objects that each become their own map.
		if (collection) {
			JSONArray array = new JSONArray(body);
			List<Object> result = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				result.add(deserialize(type, array, i));
			}
			return result;
		}
		if (isJSONObjectType(type)) {
			return fromJSONObject(type, new JSONObject(body));
		}
		return fromText(type, body);
	}

	/**
	 * The element at i of a JSON array, as type.
	 */
	public static Object deserialize(Class<?> type, JSONArray array, int i) throws Exception {
		if (isJSONObjectType(type)) {
			return fromJSONObject(type, array.getJSONObject(i));
		}
		// Android's getString coerces a JSON number or boolean to its text, so fromText can parse
		// it: the element 42 becomes the text 42 and then the Integer 42.
		return fromText(type, array.getString(i));
	}

	private static boolean isJSONObjectType(Class<?> type) {
		return JsonSerializable.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
	}

	private static Object fromJSONObject(Class<?> type, JSONObject json) throws Exception {
		if (JsonSerializable.class.isAssignableFrom(type)) {
			// A JsonSerializable type needs a public constructor taking a JSONObject; otherwise
			// getConstructor throws NoSuchMethodException.
			return type.getConstructor(JSONObject.class).newInstance(json);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			// Values stay as org.json gives them, so nested objects and arrays remain JSONObject
			// and JSONArray.
			map.put(key, json.get(key));
		}
		return map;
	}

	private static Object fromText(Class<?> type, String text) {
		if (String.class.equals(type)) {
			return text;
		} else if (Integer.class.equals(type)) {
			// Surrounding whitespace is trimmed first, so a body of 7 followed by a newline gives
			// 7, while non-numeric text throws NumberFormatException.
			return Integer.valueOf(text.trim());
		} else if (Long.class.equals(type)) {
			return Long.valueOf(text.trim());
		} else if (Boolean.class.equals(type)) {
			// Boolean.valueOf gives true only for the text true, ignoring case; any other text
			// gives false.
			return Boolean.valueOf(text.trim());
		}
		throw new IllegalArgumentException("Cannot deserialize type " + type.getName());
	}
}
