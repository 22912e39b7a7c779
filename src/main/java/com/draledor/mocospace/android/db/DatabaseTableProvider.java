/*
 * Contract for each table: its create SQL and its upgrade SQL for each version change.
 */
package com.draledor.mocospace.android.db;

abstract class DatabaseTableProvider {

	protected abstract String getTableCreateSQL();

	protected abstract String getOnUpdateSQL(int oldVersion, int newVersion);
}
