/*
 * Opens the app's SQLite database through SQLiteOpenHelper and lets each registered
 * DatabaseTableProvider supply its table SQL. initialize must run before getInstance, which
 * otherwise returns null. The helper calls onCreate when the database file is first made and
 * onUpgrade when the stored version is below DB_VERSION. A failure in one provider's SQL is
 * logged, and the loop moves on to the next provider.
 */
package com.draledor.mocospace.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MocoDB extends SQLiteOpenHelper {

	private static MocoDB instance;

	private static final DatabaseTableProvider[] databaseTableProviders;

	private static final int DB_VERSION = 2;

	private static final String DB_NAME = "moco_db";

	static
	{
		// Array order is the order in which tables are created and upgraded.
		databaseTableProviders = new DatabaseTableProvider[]
				{
				new OfflineMessageDB()
		};

	}


	private MocoDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static void initialize(Context context) {
		instance = new MocoDB(context);
	}


	static MocoDB getInstance() {
		return instance;
	}

	public void onCreate(SQLiteDatabase sqlDB) {

		Log.i(this.getClass().getSimpleName(), "onCreate");
		for(DatabaseTableProvider databaseTableProvider : databaseTableProviders)
		{
			Log.i(this.getClass().getSimpleName(), "Creating table for class " + databaseTableProvider.getClass().getSimpleName());
			try{ sqlDB.execSQL(databaseTableProvider.getTableCreateSQL()); } catch (SQLException e) {Log.e(databaseTableProvider.getClass().getSimpleName(), "Error creating table", e);}
		}
	}

	public void onUpgrade(SQLiteDatabase sqlDB, int oldVersion, int newVersion) {
		Log.i(this.getClass().getSimpleName(), "onUpgrade");
		for(DatabaseTableProvider databaseTableProvider : databaseTableProviders)
		{
			// Providers returning null are skipped; OfflineMessageDB always returns null, so with
			// this array an upgrade runs no SQL.
			String sql = databaseTableProvider.getOnUpdateSQL(oldVersion, newVersion);
			if(sql != null)
			{
				Log.i(this.getClass().getSimpleName(), "Updating table for class " + databaseTableProvider.getClass().getSimpleName());
				try{ sqlDB.execSQL(sql); } catch (SQLException e) {Log.e(databaseTableProvider.getClass().getSimpleName(), "Error updating table", e);}
			}
		}
	}
}
