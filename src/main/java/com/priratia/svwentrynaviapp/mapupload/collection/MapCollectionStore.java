/*
 * Stores the UrIds of collected maps in the map_collection table of the database that DbHelper
 * opens through SQLCipher. getInstance creates the single store and captures DbHelper from the
 * first context passed in. Each query or change goes through getDatabase, which reopens the shared
 * handle whenever it has been closed. Reads return every stored urid; add inserts a row and remove
 * deletes matching rows.
 */
package com.priratia.svwentrynaviapp.mapupload.collection;

import android.content.ContentValues;
import android.content.Context;

import com.priratia.svwentrynaviapp.database.DbHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 收藏库
 */

public class MapCollectionStore{
    private static MapCollectionStore instance = null;
    /**
     * Both fields are static, so every caller shares one helper and one open database handle.
     */
    private static DbHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    public static MapCollectionStore getInstance(Context context) {
        if (instance == null) {
            instance = new MapCollectionStore();
        }
        // Only the first context is used; later calls ignore their context argument.
        if (dbHelper == null) {
            dbHelper = DbHelper.getInstance(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // Reopening on a closed handle lets close() be called between uses without breaking later
        // queries.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getReadableDatabase("<db-password>");
        }
        return database;
    }

    /**
     * 获取改手机收藏的地图
     * @return
     */
    public List<Integer> getCollectedUrIds() {

        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        List<Integer> list = new ArrayList<>();
        Cursor cursor = database.query(
                "map_collection",
                null,
                null,
                null,
                null,
                null,
                null);
        // Each row adds one urid in cursor order; duplicate rows come back as duplicate entries,
        // and an empty table gives an empty list.
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(cursor.getColumnIndex("urid")));
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        cursor.close();
        return list;
    }

    /**
     * Each call inserts a new row, so collecting the same UrId twice stores it twice.
     */
    public void addCollection(int urId) {
        // 收藏
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("urid", urId);
        db.insert("map_collection", null, contentValues);
        contentValues.clear();
    }

    public void removeCollection(int urId) {
        // 取消收藏
        SQLiteDatabase db = getDatabase();
        // The LIKE pattern is built from the number, so every row whose urid matches it is
        // removed, duplicates included.
        db.delete(
                "map_collection",
                "urid like '" + urId + "'",
                null
        );
    }

    /**
     * Leaves the static handle in place; the next getDatabase call sees it closed and opens it
     * again.
     */
    public void close(){
        if (database!=null&&database.isOpen()){
            database.close();
        }
    }
}
