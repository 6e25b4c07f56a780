package com.cytebex.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database connection between threads. Opens nest: every openDatabase must be paired
 * with a closeDatabase, and the database is closed only when the last user closes it.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final SQLiteOpenHelper mDatabaseHelper;

	private SQLiteDatabase mDatabase;

	private int mOpenCounter;

	private DatabaseManager(SQLiteOpenHelper helper) {
		mDatabaseHelper = helper;
	}

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		instance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
