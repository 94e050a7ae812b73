/*
 * Stores the single map config record in an encrypted SQLCipher database through a shared
 * DbHelper. Callers get the one instance from getInstance, and every method then goes through
 * getDatabase, which reopens the connection if it was closed. Only the first row is ever read, so
 * the writer keeps one row by deleting before it inserts, as MapUpdateManager.updateLocalConfig
 * does.
 */
package com.priratia.svwentrynaviapp.mapupload.config;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.priratia.svwentrynaviapp.database.DbHelper;

public class MapConfigDao {
    private static MapConfigDao instance = null;
    /**
     * Static, so the helper from the first context passed to getInstance is kept for the life of
     * the process.
     */
    private static DbHelper dbHelper = null;
    private static SQLiteDatabase database = null;


    public static MapConfigDao getInstance(Context context){
        if (instance==null){
            instance=new MapConfigDao();
        }
        if(dbHelper==null){
            dbHelper=DbHelper.getInstance(context);
        }


        return instance;
    }


    public SQLiteDatabase getDatabase(){

        // Also reopens when another caller closed the shared handle, so a stale closed database is
        // never returned.
        if(database==null || !database.isOpen()){


            database= dbHelper.getReadableDatabase("DB_PASSWORD");
        }

        return database;
    }

    /**
     * Returns null when the table is empty; if there are several rows, only the first one the
     * query yields is mapped and the rest are ignored.
     */
    public MapConfig getMapConfig(){
        MapConfig config=null;

        SQLiteDatabase db=getDatabase();

        Cursor cursor=db.query("mapconfig",null,null,null,null,null,null);

        if(cursor.moveToNext()){
            config=new MapConfig();

            config.setName(cursor.getString(cursor.getColumnIndex("name")));
            config.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            config.setVersionName(cursor.getString(cursor.getColumnIndex("versionName")));
            config.setVersionSize(cursor.getInt(cursor.getColumnIndex("versionSize")));
            config.setMd5Code(cursor.getString(cursor.getColumnIndex("md5Code")));
            config.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            config.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        }

        cursor.close();

        return config;
    }

    /**
     * Inserts a new row rather than replacing one, so without a prior deleteMapConfig the table
     * would gain rows and getMapConfig would keep returning the oldest.
     */
    public void saveMapConfig(MapConfig mapConfig){
        SQLiteDatabase db=getDatabase();

        ContentValues values=new ContentValues();

        values.put("name",mapConfig.getName());
        values.put("version",mapConfig.getVersion());
        values.put("versionName",mapConfig.getVersionName());
        values.put("versionSize",mapConfig.getVersionSize());
        values.put("position",mapConfig.getPosition());
        values.put("md5Code",mapConfig.getMd5Code());
        values.put("url",mapConfig.getUrl());

        db.insert("mapconfig",null,values);

        values.clear();
    }

    /**
     * Rewrites every row to versionSize 0 and md5Code null while keeping the name and url, so
     * hasLocalMap turns false and checkForUpdate treats the map as not yet downloaded.
     */
    public void clearChecksum() {
        SQLiteDatabase db=getDatabase();

        ContentValues values=new ContentValues();

        values.put("versionSize",0);
        values.put("md5Code",(String)null);

        db.update("mapconfig",values,null,null);

        values.clear();
    }

    public void deleteMapConfig() {
        SQLiteDatabase db=getDatabase();

        db.delete("mapconfig",null,null);
    }
}
