/*
 * Reads and writes the version record in the app_ver table of the encrypted database behind
 * DbHelper. A lazily created singleton keeps the helper and one cached database handle in static
 * fields shared by every method. getInstance must run before any other call, because getDatabase
 * dereferences the helper. saveAppVersion inserts a row without removing existing ones, while
 * queryAppVersion reads only the first row returned. Clearing before a save therefore makes the
 * new row the one read back.
 */
package com.priratia.svwentrynaviapp.about.update;

import android.content.ContentValues;
import android.content.Context;

import com.priratia.svwentrynaviapp.database.DbHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AppVersionDao {
	
	private static AppVersionDao instance = null;
	
	private static DbHelper dbHelper = null;
	
	private static SQLiteDatabase database = null;
	
	/**
	 * The context matters only on the first call; later calls keep the helper created then.
	 */
	public static AppVersionDao getInstance(Context context){
		if (instance == null){
			instance = new AppVersionDao();
		}
		if (dbHelper == null){
			dbHelper = DbHelper.getInstance(context);
		}
		return instance;
	}
	
	/**
	 * Reopens when the cached handle is missing or was closed elsewhere, so callers always receive
	 * an open handle.
	 */
	public SQLiteDatabase getDatabase(){
		if (database == null || !database.isOpen()){
			// Opens the database through the SQLCipher helper with a fixed passphrase and caches
			// the handle statically.
			database = dbHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
		}
		
		return database;
	}
	
	
	public AppVersionInfo  queryAppVersion(){
        AppVersionInfo appVersionInfo = null;
        // No selection or ordering, so which row comes first is left to the table.
        Cursor cursor = getDatabase().query("app_ver", null, null, null, null, null, null);
        // An empty table yields null, so callers must handle a missing record.
        if (cursor.moveToNext()) {
        	appVersionInfo = new AppVersionInfo();
        	appVersionInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
			appVersionInfo.setVersionName(cursor.getString(cursor.getColumnIndex("versionName")));
			appVersionInfo.setVersionSize(cursor.getInt(cursor.getColumnIndex("versionSize")));
			appVersionInfo.setForceUpdate(cursor.getInt(cursor.getColumnIndex("isForceUpdate")));
			appVersionInfo.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
			appVersionInfo.setPublishedTime(cursor.getString(cursor.getColumnIndex("publishedTime")));
			appVersionInfo.setAppKey(cursor.getString(cursor.getColumnIndex("appKey")));
			appVersionInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			appVersionInfo.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
			appVersionInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
			appVersionInfo.setContentEn(cursor.getString(cursor.getColumnIndex("contentEn")));
        }
        // The cursor is closed before returning, whether or not a row was found.
        cursor.close();
        return appVersionInfo;
    }
	
	public void saveAppVersion(AppVersionInfo appVersionInfo){
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put("version", appVersionInfo.getVersion());
		values.put("versionName", appVersionInfo.getVersionName());
		values.put("versionSize", appVersionInfo.getVersionSize());
		values.put("isForceUpdate", appVersionInfo.getForceUpdate());
		values.put("appName", appVersionInfo.getAppName());
		values.put("publishedTime", appVersionInfo.getPublishedTime());
		values.put("appKey", appVersionInfo.getAppKey());
		values.put("url", appVersionInfo.getUrl());
		values.put("position", appVersionInfo.getPosition());
		values.put("content", appVersionInfo.getContent());
		values.put("contentEn", appVersionInfo.getContentEn());
        db.insert("app_ver", null, values);
        values.clear();
	}
	
	/**
	 * Deletes every row in the table.
	 */
	public void clearAppVersion(){
		getDatabase().delete("app_ver", null, null);
	}
	
	public void updatePosition(int position){
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put("position", position);
		// A null where clause updates the position of every row, not just the first.
		db.update("app_ver", values, null, null);
        values.clear();
	}
	
}
