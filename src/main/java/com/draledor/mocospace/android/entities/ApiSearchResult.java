/*
 * Holds one page of search results of a single entity type, together with a total count that can
 * differ from the page size. Results come either from ready lists or from JSON, where a type name
 * picks the class each element is built as. Every path copies the list into a
 * CopyOnWriteArrayList, so callers may iterate getSearchResults while removeSearchResult runs.
 */
package com.draledor.mocospace.android.entities;

import com.draledor.mocospace.android.api.service.impl.JsonSerializableFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiSearchResult<T extends JsonSerializable> implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	private CopyOnWriteArrayList<T> searchResults;
	private int totalNumberResults = 0;

	public ApiSearchResult() {
		this.searchResults = new CopyOnWriteArrayList<T>();
		this.totalNumberResults = 0;
	}

	public ApiSearchResult(List<T> searchResults) {
		this.setSearchResults(searchResults);
		this.totalNumberResults = searchResults.size();
	}

	public ApiSearchResult(List<T> searchResults, int totalNumberResults) {
		this.setSearchResults(searchResults);
		this.totalNumberResults = totalNumberResults;
	}

	public ApiSearchResult(JSONObject json) throws Exception {
		this.totalNumberResults = json.getInt("totalNumberResults");

		JSONArray searchablesArray = json.getJSONArray("searchResults");
		List<T> searchablesList = new ArrayList<T>(searchablesArray.length());

		// Without a type key the list stays empty even when the JSON array has elements, while the
		// total is still taken from the JSON.
		if (json.has("type")) {
			// The type name is resolved inside this package, so "ChatRoom" loads
			// com.draledor.mocospace.android.entities.ChatRoom.
			Class<?> searchablesType = Class.forName(this.getClass().getPackage().getName() + "." + json.getString("type"));

			searchablesArray = json.getJSONArray("searchResults");
			for (int i = 0; i < searchablesArray.length(); i++) {
				searchablesList.add((T) JsonSerializableFactory.deserialize(searchablesType, searchablesArray, i));
			}
		}
		this.setSearchResults(searchablesList);
	}

	public int getTotalNumberResults() {
		return this.totalNumberResults;
	}

	public List<T> getSearchResults() {
		return this.searchResults;
	}

	/**
	 * A null list is ignored, so the field keeps what it held before, which is null when this runs
	 * from a constructor.
	 */
	private void setSearchResults(List<T> searchResults) {
		if (searchResults != null) {
			this.searchResults = new CopyOnWriteArrayList<T>(searchResults);
		}
	}

	public boolean removeSearchResult(Object result) {
		if (this.searchResults == null) {
			return false;
		}

		// The total is lowered only when an element was actually removed, keeping it in step with
		// the list.
		boolean sucess = this.searchResults.remove(result);
		if (sucess) {
			this.totalNumberResults--;
		}
		return sucess;
	}
}
