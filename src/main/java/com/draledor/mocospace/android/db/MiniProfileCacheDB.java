/*
 * Supplies the CREATE TABLE statement for a cache of mini profiles keyed by user id. Each row
 * holds a name, image, about and status text, a friendship flag, a photo count, three photo paths,
 * and three songs given by path, name and artist. Because the id key uses ON CONFLICT REPLACE,
 * inserting an existing id replaces the old row. getOnUpdateSQL returns null for every version
 * pair.
 */
package com.draledor.mocospace.android.db;

public class MiniProfileCacheDB extends DatabaseTableProvider {

	private static final String TABLE_NAME = "mini_profile_cache";

	@Override
	protected String getTableCreateSQL() {
		return "CREATE TABLE " + TABLE_NAME
		+ " ("
		+ "id INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
		+ "timestamp DATE DEFAULT CURRENT_TIMESTAMP,"
		+ "name VARCHAR(100) CHARACTER SET UTF-8 NOT NULL,"
		+ "image1 VARCHAR(255),"
		+ "about TEXT CHARACTER SET UTF-8,"
		+ "status TEXT CHARACTER SET UTF-8,"
		+ "ageGenderFromInfo VARCHAR(255),"
		+ "areFriends BOOLEAN default false,"
		+ "totalPhotoCount INT DEFAULT 0,"
		+ "photo1 VARCHAR(255),"
		+ "photo2 VARCHAR(255),"
		+ "photo3 VARCHAR(255),"
		+ "song1Path VARCHAR(255),"
		+ "song1Name VARCHAR(255) CHARACTER SET UTF-8,"
		+ "song1Artist VARCHAR(255) CHARACTER SET UTF-8,"
		+ "song2Path VARCHAR(255),"
		+ "song2Name VARCHAR(255) CHARACTER SET UTF-8,"
		+ "song2Artist VARCHAR(255) CHARACTER SET UTF-8,"
		+ "song3Path VARCHAR(255),"
		+ "song3Name VARCHAR(255) CHARACTER SET UTF-8,"
		+ "song3Artist VARCHAR(255) CHARACTER SET UTF-8)";
	}

	@Override
	protected String getOnUpdateSQL(int oldVersion, int newVersion) {

		return null;
	}
}
