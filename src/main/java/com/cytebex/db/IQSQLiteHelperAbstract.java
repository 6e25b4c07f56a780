/*
 * Schema helper for country, region and city tables. onCreate only creates the tables. onUpgrade
 * deletes all rows, ensures the tables exist and imports seed data. The import inserts five fixed
 * countries and then runs region and city inserts read line by line from raw resources.
 */
package com.cytebex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cytebex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public abstract class IQSQLiteHelperAbstract extends SQLiteOpenHelper {

	public Context getContext() {
		return context;
	}

	private Context context;

	public IQSQLiteHelperAbstract(Context context, String DATABASE_NAME, int DATABASE_VERSION) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createSchemeCityDb(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are deleted rather than tables dropped, so CREATE TABLE IF NOT EXISTS leaves the
		// existing structure unchanged.
		deleteFromAllTables(db);
		createSchemeCityDb(db);
		importDataCityDb(getContext(), db);
	}

	protected static void deleteFromAllTables(SQLiteDatabase db) {
		db.execSQL("delete from country;");
		db.execSQL("delete from region;");
		db.execSQL("delete from city;");
	}

	protected static void createSchemeCityDb(SQLiteDatabase db) {
		// Region references country and city references region, so the tables are created in that
		// order.
		db.execSQL("CREATE TABLE IF NOT EXISTS country(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,name text,iso text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS region ( _id integer NOT NULL PRIMARY KEY AUTOINCREMENT,country_id integer NOT NULL REFERENCES country(_id) ON DELETE CASCADE ON UPDATE CASCADE,name text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS city ( _id integer NOT NULL PRIMARY KEY AUTOINCREMENT,region_id integer NOT NULL REFERENCES region (_id) ON DELETE CASCADE ON UPDATE CASCADE,name text,phone_code text);");
	}

	public static void importDataCityDb(Context context, SQLiteDatabase db) {
		// The countries are inserted with explicit ids 1 to 5 rather than autoincrement values.
		db.execSQL("INSERT INTO country VALUES(1 , '\u0423\u043a\u0440\u0430\u0438\u043d\u0430' , 'UA' )");
		db.execSQL("INSERT INTO country VALUES(2 , '\u0411\u0435\u043b\u0430\u0440\u0443\u0441\u044c' ,'BY' )");
		db.execSQL("INSERT INTO country VALUES(3 , '\u0420\u043e\u0441\u0441\u0438\u044f',   'RU')");
		db.execSQL("INSERT INTO country VALUES(4 , 'Slovensko',   'SK')");
		db.execSQL("INSERT INTO country VALUES(5 , '\u041a\u0430\u0437\u0430\u0445\u0441\u0442a\u043d',   'KZ')");
		// An IOException from either file is swallowed, so the city import still runs after a
		// failed region import.
		try {
			execSQLFromFile(db, "region", context, R.raw.regions);
		} catch (IOException e) {
		}
		try {
			execSQLFromFile(db, "city", context, R.raw.cities);
		} catch (IOException e) {
		}
	}

	/**
	 * Runs every line of the resource as one INSERT inside a single transaction that is committed
	 * only after all lines succeed.
	 */
	static void execSQLFromFile(SQLiteDatabase db, String table, Context context, int resourceId) throws IOException {
		InputStream insertsStream = context.getResources().openRawResource(resourceId);
		BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream, Charset.forName("utf-8")));
		db.beginTransaction();
		String s = "INSERT INTO " + table + " VALUES ";
		// Reads while buffered input is ready, so the loop ends when ready() returns false.
		while (insertReader.ready()) {
			// первый символ строки отбрасывается, остаток дописывается к INSERT
			String insertStmt = insertReader.readLine().substring(1);
			// A line "x(1,2,'a')" becomes "INSERT INTO region VALUES (1,2,'a')" when table is
			// "region".
			insertStmt = s + insertStmt;
			try {
				db.execSQL(insertStmt);
			} catch (Exception e) {
				e.printStackTrace();
				// A single failing statement aborts the whole import by rethrowing it unchecked,
				// so setTransactionSuccessful is never reached.
				throw new RuntimeException(e);
			}
		}
		insertReader.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
