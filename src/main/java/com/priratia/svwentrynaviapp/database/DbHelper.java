/*
 * Keeps one shared SQLCipher-backed helper for the database file "entry_navi.db" at schema version
 * 6, and defines four tables: map_collection, map_watting, app_ver and mapconfig. getInstance
 * loads the native libraries before the first construction. On upgrade, two version checks run
 * first. The version-5 check drops app_ver. The version-6 check posts a rebuild of the map update
 * table for later. onCreate then runs again, and because every statement uses "if not exists", it
 * recreates only the tables that are missing.
 */
package com.priratia.svwentrynaviapp.database;

import android.content.Context;
import android.os.Handler;

import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Set only inside getInstance; once set, every later getInstance call returns this same
     * object.
     */
    public static DbHelper instance = null;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers.
     * loadLibs must run before the first SQLCipher object is created, which is why it comes before
     * the constructor.
     */
    public static synchronized DbHelper getInstance(Context mContext) {
        if (instance == null) {
            SQLiteDatabase.loadLibs(mContext);
            instance = new DbHelper(mContext);
        }
        return instance;
    }

    public DbHelper(Context context) {
        super(context, "entry_navi.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Logger.logDebug("DBHelper", "DBHelper onCreate");

        sqLiteDatabase
                .execSQL("create table if not exists map_collection(id integer primary key autoincrement ,urid integer);");
        sqLiteDatabase
                .execSQL("create table if not exists map_watting(id integer primary key autoincrement ,urId integer,urName varchar(20),version integer,toVersion integer,toVersionName varchar(20),updatePackageSize integer,updateType integer,bindingFlag integer,updatingStep integer,percent integer,speed integer,path varchar,lastStopTime integer,md5 varchar);");
        sqLiteDatabase
                .execSQL("create table if not exists app_ver(id integer primary key autoincrement ,version integer,versionName varchar(20),versionSize integer,isForceUpdate integer,appName varchar(20),publishedTime varchar(20),appKey varchar(20),url varchar,position integer,content text,contentEn text);");
        sqLiteDatabase
                .execSQL("create table if not exists mapconfig(id integer primary key autoincrement ,name varchar(20),version integer,versionName varchar(20),versionSize integer,position integer,md5Code varchar(20),url varchar);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Logger.logDebug("DBHelper", "DBHelper onUpgrade");
        // The two version checks must run before onCreate, so that a dropped app_ver table is
        // created again with the current columns.
        clearMapUploads(sqLiteDatabase, i, i1);
        dropAppVerTable(sqLiteDatabase, i, i1);
        onCreate(sqLiteDatabase);

    }

    // Versions before 6 get their map update table rebuilt once the upgrade has finished
    private void clearMapUploads(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // i is the old version. Upgrading from 4 posts this rebuild and also drops app_ver;
        // upgrading from 5 only posts this rebuild.
        if (i < 6) {
            // new Handler() binds to the calling thread's Looper, so recreateTable runs later on
            // that thread, after this upgrade callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MapUpdateStore.getInstance(MyApp.getAppContext()).recreateTable();
                }
            });
        }

    }

    private void dropAppVerTable(SQLiteDatabase sqLiteDatabase,int i, int i1){
        // Only databases older than version 5 lose app_ver; onUpgrade's following onCreate call
        // then recreates it empty with the version-6 columns.
        if (i<5) {
            sqLiteDatabase
                    .execSQL("drop table if exists app_ver");
        }

    }
}
