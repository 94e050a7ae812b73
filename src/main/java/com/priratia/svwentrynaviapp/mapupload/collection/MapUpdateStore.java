/*
 * Keeps map update entries in a SQLCipher table named map_watting, one row per region keyed by
 * urId, and rebuilds Mu_UrUpdateInfo objects from those rows. A single instance shares a static
 * helper and a database handle, which is reopened whenever it is found closed. Readers return
 * fresh lists built from the rows. addInfoIfAbsent and removeById first read that list, then
 * change the table and return the edited list. When reading, region names come from
 * RegionNameTable by language flag, not from the stored urName column.
 */
package com.priratia.svwentrynaviapp.mapupload.collection;

import android.content.ContentValues;
import android.content.Context;

import com.priratia.svwentrynaviapp.database.DbHelper;
import com.priratia.vwentrynaviapp.core.jni.Mu_UpdateProgress;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MapUpdateStore {
    private static MapUpdateStore instance = null;
    private static DbHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    /**
     * Creates the instance on the first call. The helper comes from the first context passed, and
     * later contexts are ignored once it is set.
     */
    public static MapUpdateStore getInstance(Context context) {
        if ( instance == null ) {
            instance = new MapUpdateStore();
        }
        if ( null == dbHelper ) {
            dbHelper = DbHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * Reuses the cached handle while it is open and otherwise asks the helper for it again, so
     * callers never get a closed handle from here.
     */
    public SQLiteDatabase getDatabase() {
        if ( null == database || ! database.isOpen() ) {
            database = dbHelper.getReadableDatabase("<DATABASE_PASSWORD>");
        }
        return database;
    }

    /**
     * Reads every row, and only when no row has info's urId does it insert info and append it to
     * that list. The full list is returned either way.
     */
    public List<Mu_UrUpdateInfo> addInfoIfAbsent( Mu_UrUpdateInfo info, boolean isZhCN ) {
        boolean isExists = false;
        List<Mu_UrUpdateInfo> infoList = getAll(isZhCN);
        for ( int i = 0; i < infoList.size(); i ++ ) {
            if ( infoList.get(i).getUrId() == info.getUrId() ) {
                isExists = true;
                break;
            }
        }
        if ( ! isExists ) {
            insert(info);
            infoList.add(info);
        }
        return infoList;
    }

    /**
     * Removes the first list entry with this urId, then deletes every table row that has it. When
     * nothing matches, the table is untouched and the unchanged list is returned.
     */
    public List<Mu_UrUpdateInfo> removeById(int id, boolean isZhCN) {
        int removedIndex = -1;
        List<Mu_UrUpdateInfo> infoList = getAll(isZhCN);
        for ( int i = 0; i < infoList.size(); i ++ ) {
            if ( infoList.get(i).getUrId() == id ) {
                removedIndex = i;
                break;
            }
        }
        if ( removedIndex >= 0 ) {
            infoList.remove(removedIndex);
            deleteById(id);
        }
        return infoList;
    }

    /**
     * Returns an info built from the first row matching urId, or null when no row matches, using
     * the same column mapping as getAll.
     */
    public Mu_UrUpdateInfo findById(int urId, boolean isZCN) {
        Mu_UrUpdateInfo info = null;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        Cursor cursor = db.query("map_watting", null, "urId like " + urId, null, null, null, null);
        if ( cursor.moveToNext() ) {
            info = new Mu_UrUpdateInfo();
            info.setUrId(cursor.getInt(cursor.getColumnIndex("urId")));
            info.setUrName(RegionNameTable.getInstance().getRegionName(info.getUrId(),isZCN));
            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            info.setToVersion(cursor.getInt(cursor.getColumnIndex("toVersion")));
            info.setToVersionName(cursor.getString(cursor.getColumnIndex("toVersionName")));
            info.setUpdatePackageSize(cursor.getInt(cursor.getColumnIndex("updatePackageSize")));
            info.setUpdateType(cursor.getInt(cursor.getColumnIndex("updateType")));
            // Any nonzero stored value reads back as true; insert writes the boolean, which SQLite
            // stores as 1 or 0.
            info.setBindingFlag(cursor.getInt(cursor.getColumnIndex("bindingFlag")) == 0 ? false : true);
            Mu_UpdateProgress progress = new Mu_UpdateProgress();
            progress.setUpdatingStep(cursor.getInt(cursor.getColumnIndex("updatingStep")));
            progress.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
            progress.setSpeed(cursor.getInt(cursor.getColumnIndex("speed")));
            info.setProgress(progress);
            info.setPath(cursor.getString(cursor.getColumnIndex("path")));
            info.setLastStopTime(cursor.getLong(cursor.getColumnIndex("lastStopTime")));
            // If the table has no md5 column, getColumnIndex gives -1 and the MD5 is set to an
            // empty string instead of failing.
            int columnIndex = cursor.getColumnIndex("md5");
            info.setMD5(columnIndex>=0?cursor.getString(columnIndex):"");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return info;
    }

    /**
     * Builds one info per table row, in cursor order. An empty table gives an empty list, never
     * null.
     */
    public List<Mu_UrUpdateInfo> getAll(boolean isZCN) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        List<Mu_UrUpdateInfo> infoList = new ArrayList<Mu_UrUpdateInfo>();
        Cursor cursor = db.query("map_watting",null,null,null,null,null,null);
        while ( cursor.moveToNext() ) {
            Mu_UrUpdateInfo info = new Mu_UrUpdateInfo();
            info.setUrId(cursor.getInt(cursor.getColumnIndex("urId")));
            info.setUrName(RegionNameTable.getInstance().getRegionName(info.getUrId(),isZCN));
            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            info.setToVersion(cursor.getInt(cursor.getColumnIndex("toVersion")));
            info.setToVersionName(cursor.getString(cursor.getColumnIndex("toVersionName")));
            info.setUpdatePackageSize(cursor.getInt(cursor.getColumnIndex("updatePackageSize")));
            info.setUpdateType(cursor.getInt(cursor.getColumnIndex("updateType")));
            info.setBindingFlag(cursor.getInt(cursor.getColumnIndex("bindingFlag")) == 0 ? false : true);
            Mu_UpdateProgress progress = new Mu_UpdateProgress();
            progress.setUpdatingStep(cursor.getInt(cursor.getColumnIndex("updatingStep")));
            progress.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
            progress.setSpeed(cursor.getInt(cursor.getColumnIndex("speed")));
            info.setProgress(progress);
            info.setPath(cursor.getString(cursor.getColumnIndex("path")));
            info.setLastStopTime(cursor.getLong(cursor.getColumnIndex("lastStopTime")));
            int columnIndex = cursor.getColumnIndex("md5");
            info.setMD5(columnIndex>=0?cursor.getString(columnIndex):"");
            infoList.add(info);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return infoList;
    }

    /**
     * Writes every field of info as a new row without checking whether its urId already exists;
     * addInfoIfAbsent does that check before calling here.
     */
    public void insert( Mu_UrUpdateInfo info ) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("urId",info.getUrId());
        cv.put("urName",info.getUrName());
        cv.put("version",info.getVersion());
        cv.put("toVersion",info.getToVersion());
        cv.put("toVersionName",info.getToVersionName());
        cv.put("updatePackageSize",info.getUpdatePackageSize());
        cv.put("updateType",info.getUpdateType());
        cv.put("bindingFlag",info.getBindingFlag());
        cv.put("updatingStep",info.getProgress().getUpdatingStep());
        cv.put("percent",info.getProgress().getPercent());
        cv.put("speed",info.getProgress().getSpeed());
        cv.put("path",info.getPath());
        cv.put("lastStopTime",info.getLastStopTime());
        cv.put("md5",info.getMD5());
        db.insert("map_watting",null,cv);
        cv.clear();
    }

    /**
     * Changes only the step, percent and speed columns of rows with info's urId. A urId with no
     * row updates nothing and raises no error.
     */
    public void updateProgress(Mu_UrUpdateInfo info) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("updatingStep",info.getProgress().getUpdatingStep());
        cv.put("percent",info.getProgress().getPercent());
        cv.put("speed",info.getProgress().getSpeed());
        db.update( "map_watting",cv,"urId like " + info.getUrId(),null);
        cv.clear();
    }

    /**
     * Same pattern as updateProgress, for the path column alone.
     */
    public void updatePath(Mu_UrUpdateInfo info) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("path",info.getPath());
        db.update( "map_watting",cv,"urId like " + info.getUrId(),null);
        cv.clear();
    }

    /**
     * Same pattern, for the md5 column alone.
     */
    public void updateMd5(Mu_UrUpdateInfo info) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("md5",info.getMD5());
        db.update( "map_watting",cv,"urId like " + info.getUrId(),null);
        cv.clear();
    }

    /**
     * Same pattern, for the lastStopTime column alone.
     */
    public void updateLastStopTime(Mu_UrUpdateInfo info) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("lastStopTime",info.getLastStopTime());
        db.update( "map_watting",cv,"urId like " + info.getUrId(),null);
        cv.clear();
    }

    /**
     * All inserts happen inside one transaction and are committed together. An empty list opens
     * and commits an empty transaction.
     */
    public void insertAll( List<Mu_UrUpdateInfo> infoList ) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        for ( int i = 0; i < infoList.size(); i ++ ) {
            ContentValues cv = new ContentValues();
            Mu_UrUpdateInfo info = infoList.get(i);
            cv.put("urId",info.getUrId());
            cv.put("urName",info.getUrName());
            cv.put("version",info.getVersion());
            cv.put("toVersion",info.getToVersion());
            cv.put("toVersionName",info.getToVersionName());
            cv.put("updatePackageSize",info.getUpdatePackageSize());
            cv.put("updateType",info.getUpdateType());
            cv.put("bindingFlag",info.getBindingFlag());
            cv.put("updatingStep",info.getProgress().getUpdatingStep());
            cv.put("percent",info.getProgress().getPercent());
            cv.put("speed",info.getProgress().getSpeed());
            cv.put("path",info.getPath());
            cv.put("lastStopTime",info.getLastStopTime());
            cv.put("md5",info.getMD5());
            db.insert("map_watting",null,cv);
            cv.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteById(int id) {
        SQLiteDatabase db = getDatabase();
        // Removes every row with this urId, so duplicate rows go too.
        db.delete("map_watting","urId like '" + id + "'",null);
    }

    /**
     * Empties the table but keeps its schema.
     */
    public void deleteAll() {
        SQLiteDatabase db = getDatabase();
        db.delete("map_watting",null,null);
    }

    /**
     * All rows are read before the drop, since the drop discards them. They are then reinserted
     * into a freshly created table whose schema includes the md5 column. They are read with the
     * language flag false, so urName is rewritten from that lookup, and the autoincrement id
     * column is numbered anew.
     */
    public void recreateTable() {
        List<Mu_UrUpdateInfo> infoList = getAll(false);
        SQLiteDatabase db = getDatabase();
        db.execSQL("drop table if exists map_watting");
        db.execSQL("create table if not exists map_watting(" +
                "id integer primary key autoincrement ," +
                "urId integer," +
                "urName varchar(20)," +
                "version integer," +
                "toVersion integer," +
                "toVersionName varchar(20)," +
                "updatePackageSize integer," +
                "updateType integer," +
                "bindingFlag integer," +
                "updatingStep integer," +
                "percent integer," +
                "speed integer," +
                "path varchar," +
                "lastStopTime integer," +
                "md5 varchar" +
                ");");
        insertAll(infoList);
    }
}
