/*
 * Base class for SQLite-backed entities. Each instance finds its database handle in a static map
 * keyed by its toString(), so setDatabase must run before save, remove or insertOrQueryFill, or
 * getDatabase throws. save updates the row when one with the primary key exists and inserts
 * otherwise. The static helpers build instances by reflection to read, delete, bulk-insert and
 * count rows.
 */
package com.cytebex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Log;

import com.cytebex.datalayer.entity.EntityObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DAOEntityObject extends EntityObject {
	
	/**
	 * Shared by all instances under mObject. An entry stays until setDatabase(null) is called for
	 * the same toString() key.
	 */
	private static final HashMap<String, SQLiteDatabase> instanceManager = new HashMap<String, SQLiteDatabase>();
	
	private static final Object mObject = new Object();
	
	public void setDatabase(SQLiteDatabase database){
		synchronized (mObject) {
			String key = this.toString();
			// A null argument detaches the stored database and drops this object's entry.
			if(database != null)
				instanceManager.put(key, database);
			else
				instanceManager.remove(key);
		}
    }
	
    /**
     * Throws when no handle is registered for this object. A closed handle is unregistered first
     * and then reported with a throw.
     */
    protected synchronized SQLiteDatabase getDatabase(){
		SQLiteDatabase _database;
		synchronized (mObject) {
			_database = instanceManager.get(toString());
		}
		if(_database == null){
			throw new RuntimeException("DataBase Adapter is no initialize in this object");
		}
		if(!_database.isOpen()){
			setDatabase(null);
			throw new RuntimeException("DataBase Adapter is closed in this object");
		}else{
			return _database;
		}
	}

	public long id;
	protected boolean ID_PRIMARY_KEY_IS_AUTOINCREMENT = true;
	
	/**
	 * Counts consecutive constraint failures in save. Any successful update or insert resets it to
	 * 0.
	 */
	public short _countSaveThrowable = 0;
	
	public long getId(){
		return id;
	}
	
	public void setId(long _id) {
		this.id = _id;
	}
	
	public String getPrimaryKey() {
		return "_id";
	}

	public abstract void fillCursor(Cursor cursor);

	public abstract String getTableName();
	
	public DAOEntityObject(){

	}
	
	public DAOEntityObject(SQLiteDatabase database){
		setDatabase(database);
	}
	
	public DAOEntityObject(Parcel in) {
		super(in); 
	}
	
	/**
	 * fetchAll calls this constructor by reflection, so each subclass used with fetchAll needs a
	 * public constructor taking a Cursor.
	 */
	public DAOEntityObject(Cursor cursor) {
		fillCursor(cursor);
	}
	
	public abstract ContentValues getContentValues();
	
	/**
	 * Закрывает подключение к БД
	 */
	public long saveWithAutoDatabase(){
		// Opens and closes through DatabaseManager as a pair. The finally block detaches and
		// closes the handle even when save throws.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		setDatabase(db);
		long result;
		try {
			result = save();
		} finally {
			setDatabase(null);
			DatabaseManager.getInstance().closeDatabase();
		}
		return result;
	}
	
	/**
	 * <br/><b>ВНИМАНИЕ:</b> В случае отсутствие ID типа Long = 0 использует безусловную вставку<br/>
	 * @return либо ID строки либо ошибку SQLiteConstraintException 
	 */
	public long save( ){
		int count;
		// An id of 0 or less skips the lookup and goes straight to insert. For example, id 0
		// inserts and then takes the new row id, while id 5 with an existing row updates it and
		// returns 5.
		if(getId() > 0){
			Cursor mCount = getDatabase().rawQuery("SELECT COUNT(*) FROM " + getTableName() + " where "+ getPrimaryKey() +" = '" + getId() + "'", null);
			mCount.moveToFirst();
			count = mCount.getInt(0);
			mCount.close();
		}else{
			count = 0;
		}
		if(count>0){
			ContentValues contentValues = this.getContentValues();
			// The number of updated rows is only logged, and the method returns the id whatever
			// that number is.
			int result = getDatabase().update(
					this.getTableName(), contentValues, getPrimaryKey() + " = ?", new String[] { String.valueOf(getId()) });
			Log.d("SQLITE_DEBUG", "save() result: " + result);
			this._countSaveThrowable = 0;
			return getId();
		}else
			try {
				long lastInsertId = getDatabase().insertOrThrow(this.getTableName(), null, this.getContentValues());
				// A positive id chosen by the caller for a new row is kept, and the insert's row
				// id is used only when no id was set.
				if(getId() <= 0)
					setId(lastInsertId);
				this._countSaveThrowable = 0;
				return getId();
			} catch (SQLiteConstraintException e) {
				// The counter is post-incremented. Failures one and two see 0 and 1, which are
				// below 2, and retry. Failure three sees 2 and rethrows, leaving the counter at 3
				// until the next success.
				if(this._countSaveThrowable ++ < 2)
					return save();
				else
					throw e;
			}
	}

	/**
	 * Tries to insert. On a constraint failure it loads the existing row with this id into the
	 * object instead. It rethrows the original exception when no such row exists.
	 */
	public long insertOrQueryFill() {
		try{
			getDatabase().insertOrThrow(
				this.getTableName(), null, this.getContentValues());
			return getId();
		
		}catch (SQLiteConstraintException e) {
			Cursor cursor = getDatabase().query(this.getTableName(), null, getPrimaryKey() +" = ?", new String[]{String.valueOf(this.getId())}, null, null, null, null);
			try {
				if(cursor.moveToFirst()){
					this.fillCursor(cursor);
				}else{
					throw e;
				}
			} finally {
				cursor.close();
			}
			return getId();
		}

	}

	public int remove() {
		SQLiteDatabase db = getDatabase();
		return db.delete(getTableName(), getPrimaryKey() + " = ?", new String[] { String.valueOf(getId()) });
	}
	
	/**
	 * Needs a public no-argument constructor on gClass. Every exception, including a failed
	 * delete, is wrapped in RuntimeException.
	 */
	public static <T extends DAOEntityObject>int remove(SQLiteDatabase sqLiteDatabase, long id, Class<T> gClass) {
		try {
			DAOEntityObject daoEntityObject = gClass.newInstance();
			daoEntityObject.setId(id);
			daoEntityObject.setDatabase(sqLiteDatabase);
			return daoEntityObject.remove();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the id is written here, and readFromParcel reads it back in the same order.
		dest.writeLong(getId());
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		setId(in.readLong());
	}
	
	/**
	 * Ищет запись по первичному ключу, возвращает null, если запись не найдена
	 */
	public static <T extends DAOEntityObject>T find(Class<T> table, SQLiteDatabase database, String primaryValue)  {

		try{
			// The instance is created only to learn the table name and primary key, and it becomes
			// the result when a row matches.
			T newInstance = table.newInstance();
	
			Cursor cursor = DAOEntityObject.fetchAllCursor(newInstance.getTableName(), database, newInstance.getPrimaryKey() + " = ?", new String[]{primaryValue}, null);
			if(cursor.moveToFirst()){
				newInstance.fillCursor(cursor);
			}else{
				newInstance = null;
			}
			cursor.close();
			return newInstance;

		} catch (Exception e) {
			throw new RuntimeException("Illegal State:", e);
		} 
	}

	public static <T extends DAOEntityObject> List<T> fetchAll(Class<T> table, SQLiteDatabase database) {
		return fetchAll(table, database, null, null, null);
	}
	
	public static <T extends DAOEntityObject> List<T> fetchAll(Class<T> table, SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy) {
		Cursor cursor = DAOEntityObject.fetchAllCursor(table, database, selection, selectionArgs, orderBy);
		List<T> collect = new ArrayList<T>();
		if(cursor.moveToFirst()){
			do{
				try {
					// Each row gets a new entity built from the cursor at its current position,
					// registered to the same database.
					T entity = table.getConstructor(Cursor.class).newInstance(cursor);
					entity.setDatabase(database);
					collect.add(entity);
				} catch (Exception e) {
					throw new RuntimeException("Illegal State:", e);
				} 
			}while(cursor.moveToNext());
		}
		cursor.close();
		return collect;
	}
	
	public static <T extends DAOEntityObject>Cursor fetchAllCursor(Class<T> table, SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy){
		Cursor result = null;
		try {
			T newInstance = table.newInstance();
			result = database.query(newInstance.getTableName(), (String[])null, selection, selectionArgs, null, null, orderBy, null);
		} catch (Exception e) {
			throw new RuntimeException("Illegal State:", e);
		} 
		return result;
	}

	public static Cursor fetchAllCursor(String table, SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy) {
		Cursor result = null;
		result = database.query(table, (String[])null, selection, selectionArgs, null, null, orderBy, null);
		return result;
	}
	
	public static <T extends DAOEntityObject>void insertAll(Class<T> table, SQLiteDatabase database, T[] rows){

		// All saves share one transaction, so an exception from any row skips
		// setTransactionSuccessful and rolls back every row.
		database.beginTransaction();
		try {
			for (T row : rows) {
				row.setDatabase(database);
				row.save();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		for (T object : rows) {
			object.setDatabase(null);
		}
	}

	
	/**
	 * Opens and closes its own handle through DatabaseManager, and the table name is inserted into
	 * the SQL unescaped.
	 */
	public static long count(String tableName) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor mCount = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			mCount.moveToFirst();
			long count = mCount.getLong(0);
			mCount.close();
			return count;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
}
