/*
 * Keeps the ids of offline messages already counted, so that getCountOfNeverSeenOfflineMessageIds
 * can tell how many ids in a given set are new. Each call counts the given ids that are already
 * stored, records all of them, and prunes old rows. All of this goes through the shared MocoDB
 * instance, which must be initialized first.
 */
package com.draledor.mocospace.android.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Set;

public class OfflineMessageDB extends DatabaseTableProvider {

	private static final String TABLE_NAME = "offline_msgs";

	protected String getTableCreateSQL() {
		// ON CONFLICT IGNORE keeps the first insert of an id, so its timestamp marks when it was
		// first seen, not last seen.
		return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY ON CONFLICT IGNORE, timestamp DATE DEFAULT CURRENT_TIMESTAMP)";
	}

	@Override
	protected String getOnUpdateSQL(int oldVersion, int newVersion) {

		return null;
	}

	protected OfflineMessageDB() {

	}
	/**
	 * Static and synchronized, so concurrent calls run one at a time. A null or empty set returns
	 * 0 without touching the database.
	 */
	public synchronized static int getCountOfNeverSeenOfflineMessageIds(Set<Integer> offlineMessageIds) throws SQLException {

		int unseenCount = 0;
		if (offlineMessageIds != null && !offlineMessageIds.isEmpty()) {
			String offlineIdsString = null;
			for (int offlineId : offlineMessageIds) {
				if(offlineIdsString == null) {
					offlineIdsString = Integer.toString(offlineId);
				} else {
					offlineIdsString += ("," + offlineId);
				}
			}
			SQLiteDatabase myDataBase = null;
			SQLiteStatement statement = null;
			try {
				myDataBase = MocoDB.getInstance().getWritableDatabase();
				String query = "select count(*) from " + TABLE_NAME + " where id in (" + offlineIdsString + ")";
				statement = myDataBase.compileStatement(query);
				// A Set holds each id once, so the stored count cannot exceed its size: with ids
				// {4,7,9} of which only 7 is stored, 3 - 1 gives 2.
				unseenCount = offlineMessageIds.size() - (int)statement.simpleQueryForLong();

				// remember the ids as seen and drop entries older than 30 days
				myDataBase.beginTransaction();
				for(int offlineId : offlineMessageIds)
				{
					myDataBase.execSQL("INSERT INTO " + TABLE_NAME + "(id) values (" + offlineId + ")");
				}
				myDataBase.execSQL("delete from " + TABLE_NAME + " where timestamp < date('now','-30 days')");
				myDataBase.setTransactionSuccessful();
			} catch (Exception e){
				e.printStackTrace();
				// Rethrows after printing, so the caller sees the failure instead of a count.
				throw e;
			} finally {
				// Ends the transaction and closes the database; errors from these steps are
				// swallowed so the result or the original exception goes through.
				if(statement != null) statement.close();
				if(myDataBase != null){
					try{
						myDataBase.endTransaction();
						myDataBase.close();
					} catch (Exception e){}
				}
			}
		}

		return unseenCount;
	}
	
}
