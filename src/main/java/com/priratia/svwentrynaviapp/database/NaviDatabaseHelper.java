/*
 * Stores favorites, send-to-car records, search history, calendar schedules and three per-time
 * records with province, city and counts (USERPOI, USERWALK, USERMAP) in one SQLCipher-encrypted
 * SQLite file, and maps rows to and from model objects. getInstance lazily creates a static
 * helper, and the handle getters open the file through that instance and cache the writable and
 * readable handles in static fields, so getInstance must run first. Every public operation follows
 * one path: begin a transaction on the cached handle, build ContentValues or SQL text from a
 * model, run it, mark success, then call finishTransaction in finally to close any cursor and end
 * the transaction. Reads hand their cursor to a parse method that fills a list. Errors are caught
 * and logged rather than thrown, so a failed read returns an empty or partial list and a failed
 * write is rolled back. closeAll closes both handles and drops the instance.
 */
package com.priratia.svwentrynaviapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.model.SearchHistoryModel;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.userbehavi.UserMapInfo;
import com.priratia.vwentrynaviapp.core.userbehavi.UserPOIInfo;
import com.priratia.vwentrynaviapp.core.userbehavi.UserWalkInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * @Description: 对日历、收藏夹、搜索历史、sendToCar以及用户行为数据的数据库进行初始化和增删改查操作的辅助类
 */
public class NaviDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Cached handles shared by every method here and by any code reading these public statics.
     * getWritableDb and getReadableDb fill them on first use, onCreate also assigns
     * writableDatabase, and closeAll resets both to null.
     */
    public static SQLiteDatabase writableDatabase;
    public static SQLiteDatabase readableDatabase;
    public String TAG = "NewDataBaseHelper";
    /**
     * Key passed to SQLCipher every time the file is opened; an existing encrypted file can only
     * be opened with the key it was created with.
     */
    private String dbPassword = "DB_PASSWORD_PLACEHOLDER";

    /**
     * The factory argument is not forwarded: null is passed to the superclass, so SQLCipher's
     * default cursor factory is used.
     */
    public NaviDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
    }

    /**
     * The one shared helper. getInstance creates it, releaseInstance clears it, and
     * finishTransaction receives it from every operation.
     */
    private static NaviDatabaseHelper instance;

    /**
     * Later calls return the existing helper and ignore their context. The file name and version 1
     * are fixed here; raising that version number is what makes onUpgrade run on an existing file.
     */
    public static NaviDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // SQLCipher's native libraries must be loaded before the first encrypted file can be
            // opened, so this runs before construction.
            SQLiteDatabase.loadLibs(context);
            instance = new NaviDatabaseHelper(context, "entryNaviDB.db", null, 1);
        }
        return instance;
    }

    /**
     * Opens through the static instance rather than this, so when no handle is cached yet it needs
     * getInstance to have run and releaseInstance not since. The first call creates or decrypts
     * the file and triggers onCreate when the file is new.
     */
    public SQLiteDatabase getWritableDb() {
        if (writableDatabase == null) {
            writableDatabase = instance.getWritableDatabase(instance.dbPassword);
        }
        return writableDatabase;
    }

    /**
     * Same lazy caching for reads. All queries in this class use this handle, while inserts,
     * updates and deletes use getWritableDb.
     */
    public SQLiteDatabase getReadableDb() {
        if (readableDatabase == null) {
            readableDatabase = instance.getReadableDatabase(instance.dbPassword);
        }
        return readableDatabase;
    }

    /**
     * Closing the helper closes whatever the superclass opened. The static handle fields are not
     * touched here; closeAll nulls them before calling this. The next getInstance builds a new
     * helper and reloads the native libraries.
     */
    public void releaseInstance() {
        if (instance != null) {
            this.close();
        }
        instance = null;
    }

    /**
     * Send-to-car log with an autoincrement id, the POI serialized as text, and the send time and
     * status as integers. SQLite does not enforce lengths in type names such as text(4096) or
     * integer(30); they only choose the column affinity.
     */
    public final String createPoiSendToCarSql = "create table if not exists PoiSendToCarRecordTable" +
            "(" +
            "id integer primary key autoincrement ," +
            "poiModel text(4096) ," +
            "sendTime integer(30) ," +
            "sendStatus integer(5)" +
            ");";
    /**
     * Latitude and longitude each carry their own UNIQUE constraint. An insert is refused when
     * either coordinate alone already appears in another row, not only when the whole pair
     * matches. The table has no id column; buildFavoriteUpdateSql finds rows by their coordinates
     * instead.
     */
    public final String createFavoritesSql = "create table if not exists FavoritesTable" +
            "(" +
            "date integer(30) ," +
            "favoriteStatus integer(5) ," +
            "poiModel text(4096) ," +
            "modifyName text(200) ," +
            "name text(200) ," +
            "latitude text(20) UNIQUE ," +
            "longitude text(20) UNIQUE" +
            ");";
    /**
     * keywords is UNIQUE, so inserting the same keywords a second time is refused and the first
     * row stays; updateSearchTime can refresh the time of that row. Coordinates are kept as text
     * and parsed back to double when read.
     */
    public final String createSearchHistorySql = "create table if not exists SearchHistoryTable " +
            "(" +
            "name text(200)," +
            "keywords text(200) UNIQUE," +
            "poiModel text(4096) ," +
            "searchType integer(5) ," +
            "time integer(30) ," +
            "latitude text(20) ," +
            "longitude text(20)" +
            ");";
    /**
     * CreateTime is written once at insert and is the key that queryScheduleByCreateTime and
     * updateScheduleByCreateTime match on. The id column is read into the model but is not used
     * for lookups here.
     */
    public final String createScheduleSql = "create table if not exists ScheduleTable " +
            "(" +
            "id integer primary key autoincrement ," +
            "Title text(200) ," +
            "poiModel text(4096) ," +
            "StartTime integer(30) ," +
            "remindNum integer(30) ," +
            "remindSelf text(20) ," +
            "repeatNum integer(30) ," +
            "selfdefinedData text(30) ," +
            "stopRepeatNum integer(20) ," +
            "stopRepeatTime text(20) ," +
            "stopRepeatCount text(20) ," +
            "Note text(200) ," +
            "CreateTime integer(30)" +
            ");";

    /**
     * The three per-time tables share time, province, city and isUpLoad columns. USERPOI adds
     * online and offline counts, and its rows are looked up and updated by the time text.
     */
    public final String createUserPoiSql = "create table if not exists USERPOI " +
            "(" +
            "id integer primary key autoincrement ," +
            "time text(20) ," +
            "useingProvince text(20) ," +
            "useingCity text(20) ," +
            "onlineCount integer(20) ," +
            "isUpLoad integer(10) ," +
            "offlineCount integer(20)" +
            ");";
    /**
     * USERWALK adds a type and a distance. Its rows are read all at once and removed by a single
     * column match in deleteUserWalk.
     */
    public final String createUserWalkSql = "create table if not exists USERWALK " +
            "(" +
            "id integer primary key autoincrement ," +
            "time text(20) ," +
            "useingProvince text(20) ," +
            "useingCity text(20) ," +
            "type integer(10) ," +
            "isUpLoad integer(10) ," +
            "distance integer(20)" +
            ");";
    /**
     * USERMAP adds a city name and a download count. Updates match on the pair of time and
     * cityName.
     */
    public final String createUserMapSql = "create table if not exists USERMAP " +
            "(" +
            "id integer primary key autoincrement ," +
            "time text(20) ," +
            "useingProvince text(20) ," +
            "useingCity text(20) ," +
            "cityName text(30) ," +
            "isUpLoad integer(10) ," +
            "downloadCount integer(20)" +
            ");";
    /**
     * The open helper calls this only when the database file does not exist yet. All seven
     * statements share one try block, so an exception in one skips every table after it; the
     * exception is logged and the open continues.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Caching the handle here means getWritableDb returns it without reopening the file.
        writableDatabase = db;
        try {
            writableDatabase.execSQL(createPoiSendToCarSql);
            writableDatabase.execSQL(createFavoritesSql);
            writableDatabase.execSQL(createSearchHistorySql);
            writableDatabase.execSQL(createScheduleSql);
            writableDatabase.execSQL(createUserPoiSql);
            writableDatabase.execSQL(createUserWalkSql);
            writableDatabase.execSQL(createUserMapSql);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "onCreate exception:" + e.getMessage());
        }
    }

    /**
     * Steps through each version after oldVersion up to newVersion; for example, an upgrade from 1
     * to 3 visits 2 and then 3. Case 2 and every other step only log, so an upgrade leaves the
     * schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    case 2:
                        Logger.logError(TAG, "onUpgrade: V2");
                        break;
                    default:
                        Logger.logError(TAG, "onUpgrade: default");
                        break;
                }
            }
        }
        Logger.logError(TAG, "onUpgrade:" + db.toString());
    }
    //=============================================================================================
    //                                    收藏夹方法组
    //=============================================================================================

    public void insertFavorite(FavoritesModel favorite, String tableName) {
        // Any other table name returns without writing or logging. The same guard appears in each
        // insert and in each query that takes a table name.
        if (!tableName.equals("FavoritesTable")) {
            return;
        }

        try {
            // beginTransaction, setTransactionSuccessful and the endTransaction inside
            // finishTransaction must pair up. If insert throws, endTransaction runs without the
            // success mark and the transaction is rolled back.
            getWritableDb().beginTransaction();
            // A UNIQUE conflict on latitude or longitude does not add a row.
            getWritableDb().insert(tableName, null, buildFavoriteValues(favorite));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertFTDatas Exception:" + e.getMessage());
        } finally {
            // Passing the static instance means no cleanup happens if the singleton has already
            // been released.
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Column names must match createFavoritesSql exactly. Strings the model leaves null are stored
     * as SQL NULL.
     */
    private ContentValues buildFavoriteValues(FavoritesModel favorite) {
        ContentValues values = new ContentValues();
        values.put("date", favorite.getDate());
        values.put("poiModel", favorite.getPoiModelString());
        values.put("modifyName", favorite.getModifyName());
        values.put("name", favorite.getName());
        values.put("latitude", favorite.getLatitude());
        values.put("longitude", favorite.getLongitude());
        values.put("favoriteStatus", favorite.getFavoriteStatus());
        Logger.logDebug(TAG, "getFTContentValues~ ContentValues :" + values.toString());
        return values;
    }

    /**
     * Returns every favorite, newest first, because rows are ordered by date descending.
     */
    public List<FavoritesModel> queryFavorites(String tableName) {
        List<FavoritesModel> favoritesInfoList = new ArrayList<>();
        if (!tableName.equals("FavoritesTable")) {
            return favoritesInfoList;
        }

        Cursor cursor = null;
        try {
            // The read runs inside a transaction as well, so it shares the finishTransaction
            // cleanup with the writes and the cursor is closed there.
            getReadableDb().beginTransaction();
            cursor = getReadableDb().query(tableName, null, null, null, null, null, "date desc", null);
            favoritesInfoList = parseFavoriteCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return favoritesInfoList;
    }

    /**
     * Starts at the first row and reads getCount rows, so an empty cursor yields an empty list. If
     * a column lookup throws partway through, the exception is logged and the rows read so far are
     * returned.
     */
    private List<FavoritesModel> parseFavoriteCursor(Cursor cursor) {
        List<FavoritesModel> favoritesInfoList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    FavoritesModel favoritesInfo = new FavoritesModel();
                    favoritesInfo.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    favoritesInfo.setModifyName(cursor.getString(cursor.getColumnIndex("modifyName")));
                    favoritesInfo.setPoiModel(cursor.getString(cursor.getColumnIndex("poiModel")));
                    favoritesInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    favoritesInfo.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                    favoritesInfo.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                    favoritesInfo.setFavoriteStatus(cursor.getInt(cursor.getColumnIndex("favoriteStatus")));
                    favoritesInfoList.add(favoritesInfo);
                    cursor.moveToNext();
                }
            }
            Logger.logError(TAG, "getFTmessageDatas: favoriteDatas size:" + favoritesInfoList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "getFTmessageDatas Exception:" + e.getMessage());
        }
        return favoritesInfoList;
    }

    /**
     * Builds one literal UPDATE statement and runs it inside a write transaction. If no row
     * matches, the table is unchanged and no error is raised.
     */
    public void updateFavorite(FavoritesModel FavoritesModel) {
        try {
            getWritableDb().beginTransaction();
            String sql = buildFavoriteUpdateSql(FavoritesModel);
            Logger.logError(TAG, "updateDetails:" + sql);
            getWritableDb().execSQL(sql);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Only non-empty string fields are written, so a null or empty name keeps the stored name. The
     * date assignment opens the column list, and every later clause starts with a comma. Example:
     * date 1000, name Home, latitude 31.2 and longitude 121.4 give update FavoritesTable set date
     * = '1000' ,name = 'Home' ,latitude = '31.2' ,longitude = '121.4' where Latitude ='31.2' and
     * Longitude = '121.4'. The quoted date is stored as a number because the column has integer
     * affinity.
     */
    private String buildFavoriteUpdateSql(FavoritesModel FavoritesModel) {
        String sql = "update FavoritesTable set";
        if (FavoritesModel.getDate() != 0) {
            sql = "update FavoritesTable set date = '" + FavoritesModel.getDate() + "'";
        }
        if (!CommonUtils2.isNullOrEmpty(FavoritesModel.getName())) {
            sql += " ,name = " + quote(FavoritesModel.getName());
        }
        if (!CommonUtils2.isNullOrEmpty(FavoritesModel.getModifyName())) {
            sql += " ,modifyName = " + quote(FavoritesModel.getModifyName());
        }
        if (!CommonUtils2.isNullOrEmpty(FavoritesModel.getPoiModelString())) {
            sql += " ,poiModel = " + quote(FavoritesModel.getPoiModelString());
        }
        if (!CommonUtils2.isNullOrEmpty(FavoritesModel.getLatitude())) {
            sql += " ,latitude = " + quote(FavoritesModel.getLatitude());
        }
        if (!CommonUtils2.isNullOrEmpty(FavoritesModel.getLongitude())) {
            sql += " ,longitude = " + quote(FavoritesModel.getLongitude());
        }
        // The row is found by the model's own coordinates, so the latitude and longitude clauses
        // set those columns to the values they already hold. SQLite column names are
        // case-insensitive, so Latitude matches latitude.
        sql += " where Latitude =" + quote(FavoritesModel.getLatitude()) + " and Longitude = " + quote(FavoritesModel.getLongitude());
        return sql;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any quote inside it; for
     * example, it's becomes 'it''s'. String.valueOf turns null into the text null, so a null
     * argument becomes the literal 'null' rather than SQL NULL.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 关闭游标并结束事务（仅在单例实例存在时）
     */
    public void finishTransaction(Cursor cursor, SQLiteDatabase db, NaviDatabaseHelper helper) {
        // Does nothing, not even closing the cursor, when the helper or the handle is null. The
        // cursor is closed before the transaction ends.
        if (helper != null && db != null) {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                // Without a prior setTransactionSuccessful, this rolls back everything done since
                // beginTransaction. It is skipped when the handle has already been closed.
                db.endTransaction();
            }
        }
    }

    //=============================================================================================
    //                                     sendToCar方法组
    //=============================================================================================

    public void insertSendToCar(PoiSendToCarModel poiInfo, String tableName) {
        // Any other table name is a silent no-op.
        if (!tableName.equals("PoiSendToCarRecordTable")) {
            return;
        }

        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert(tableName, null, buildSendToCarValues(poiInfo));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertSTCDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * The keys are the three data columns; id is left out so SQLite assigns the next autoincrement
     * value.
     */
    private ContentValues buildSendToCarValues(PoiSendToCarModel poiInfo) {
        ContentValues values = new ContentValues();
        values.put("sendTime", poiInfo.getSendTime());
        values.put("poiModel", poiInfo.getPoiModelString());
        values.put("sendStatus", poiInfo.getSendStatus());
        Logger.logDebug(TAG, "getSTCContentValues~ ContentValues :" + values.toString());
        return values;
    }

    /**
     * Returns every record, most recent send first.
     */
    public List<PoiSendToCarModel> querySendToCar(String tableName) {
        List<PoiSendToCarModel> sendToCarModelList = new ArrayList<>();
        if (!tableName.equals("PoiSendToCarRecordTable")) {
            return sendToCarModelList;
        }

        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            cursor = getReadableDb().query(tableName, null, null, null, null, null, "sendTime desc", null);
            sendToCarModelList = parseSendToCarCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "querySTCDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return sendToCarModelList;
    }

    /**
     * key is a column name placed into the SQL text, and time is written as a bare number. For
     * example, key sendTime and time 1234 give select * from PoiSendToCarRecordTable where
     * sendTime=1234. Every matching row is returned.
     */
    public List<PoiSendToCarModel> querySendToCarWhere(String tableName, String key, long time) {
        Cursor cursor = null;
        List<PoiSendToCarModel> sendToCarModelList = new ArrayList<>();
        if (!tableName.equals("PoiSendToCarRecordTable")) {
            return sendToCarModelList;
        }

        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + tableName + " where " + key + "=" + time;
            cursor = getReadableDb().rawQuery(sql, null);
            sendToCarModelList = parseSendToCarCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "querySTCDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return sendToCarModelList;
    }

    /**
     * Walks the rows in the same way as parseFavoriteCursor and also reads the id. An error is
     * logged without a stack trace, and the rows read so far are returned.
     */
    private List<PoiSendToCarModel> parseSendToCarCursor(Cursor cursor) {
        List<PoiSendToCarModel> sendToCarModelList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    PoiSendToCarModel sendToCarModel = new PoiSendToCarModel();
                    sendToCarModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    sendToCarModel.setSendStatus(cursor.getInt(cursor.getColumnIndex("sendStatus")));
                    sendToCarModel.setSendTime(cursor.getLong(cursor.getColumnIndex("sendTime")));
                    sendToCarModel.setPoiModel(cursor.getString(cursor.getColumnIndex("poiModel")));
                    sendToCarModelList.add(sendToCarModel);
                    cursor.moveToNext();
                }
            }
            Logger.logError(TAG, "getSTCmessageDatas: sendtoCarDatas size:" + sendToCarModelList.size());
        } catch (Exception e) {
            Logger.logError(TAG, "getSTCmessageDatas Exception:" + e.getMessage());
        }
        return sendToCarModelList;
    }

    /**
     * Same flow as updateFavorite. The target row is the one whose sendTime equals the model's
     * sendTime.
     */
    public void updateSendToCar(PoiSendToCarModel poiInfo) {
        try {
            getWritableDb().beginTransaction();
            String sql = buildSendToCarUpdateSql(poiInfo);
            Logger.logError(TAG, "updateDetails:" + sql);
            getWritableDb().execSQL(sql);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * value is the match for key and newValue is the new content, but they are bound in the
     * opposite order to the signature: newValue fills the first ? and value the second. Example:
     * ("PoiSendToCarRecordTable", "1234", "2", "sendStatus", "sendTime") runs update
     * PoiSendToCarRecordTable set sendStatus = ? where sendTime = ? with "2" and then "1234". A
     * null newValue is stored as the text null.
     */
    public void updateColumn(String tableName, String value, String newValue, String columnName, String key) {
        try {
            getWritableDb().beginTransaction();
            // The table and column names are concatenated into the text, because placeholders can
            // only carry values.
            String sql = "update " + tableName + " set " + columnName + " = ? where " + key + " = ?";
            Logger.logError(TAG, "updateDetails :" + sql);
            getWritableDb().execSQL(sql, new Object[]{String.valueOf(newValue), value});
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Removes every row whose key column equals value. The value is bound, and the table and
     * column names are concatenated.
     */
    public void deleteByColumn(String TableName, String key, String value) {
        try {
            getWritableDb().beginTransaction();
            Logger.logError(TAG, "deleteDetails :" + TableName + " " + key + " " + value);
            String sql = "delete from " + TableName + " where " + key + "=?";
            Logger.logError(TAG, "deleteDetails :" + sql);
            getWritableDb().execSQL(sql, new Object[]{value});
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * The poiModel assignment opens the column list, and each later clause starts with a comma. A
     * sendStatus or sendTime of 0 is treated as absent, so this path cannot set the status to 0.
     * Example: POI text p, status 2 and sendTime 1234 give update PoiSendToCarRecordTable set
     * poiModel = 'p' ,sendStatus =2 ,sendTime =1234 where sendTime =1234.
     */
    private String buildSendToCarUpdateSql(PoiSendToCarModel poiInfo) {
        String sql = "update PoiSendToCarRecordTable set";
        if (!CommonUtils2.isNullOrEmpty(poiInfo.getPoiModelString())) {
            sql = "update PoiSendToCarRecordTable set poiModel = " + quote(poiInfo.getPoiModelString());
        }
        if (poiInfo.getSendStatus() != 0) {
            sql += " ,sendStatus =" + poiInfo.getSendStatus();
        }
        if (poiInfo.getSendTime() != 0) {
            sql += " ,sendTime =" + poiInfo.getSendTime();
        }
        // The WHERE uses the model's sendTime, so the sendTime clause above only rewrites the
        // value already stored.
        sql += " where sendTime =" + poiInfo.getSendTime();
        return sql;
    }

    //=============================================================================================
    //                                     搜索历史方法组
    //=============================================================================================

    private ContentValues buildSearchHistoryValues(SearchHistoryModel history) {
        // Stamps the caller's model with the current time before copying it. The object passed in
        // is changed, and the stored time is always the moment of insertion.
        history.setTime(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("name", history.getName());
        // Without a location, latitude and longitude are left out of the values and stored as
        // NULL. With a location, each double is turned into text; for example, 31.2 becomes
        // "31.2".
        if (history.getLocation() != null) {
            values.put("latitude", history.getLocation().getLatitude() + "");
            values.put("longitude", history.getLocation().getLongitude() + "");
        }

        values.put("searchType", history.getSearchType());
        values.put("poiModel", history.getPoiModelString());
        values.put("time", history.getTime());
        values.put("keywords", history.getKeywords());

        Logger.logDebug(TAG, "getHisContentValues~ ContentValues :" + values.toString());
        return values;
    }

    /**
     * Because keywords is UNIQUE, repeating an earlier search's keywords adds no row.
     */
    public void insertSearchHistory(SearchHistoryModel history, String tableName) {
        if (!tableName.equals("SearchHistoryTable")) {
            return;
        }

        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert(tableName, null, buildSearchHistoryValues(history));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertHisDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    public List<SearchHistoryModel> querySearchHistory(String tableName) {
        List<SearchHistoryModel> historyInfoList = new ArrayList<>();
        if (!tableName.equals("SearchHistoryTable")) {
            return historyInfoList;
        }

        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            // "Time desc" matches the lowercase time column because SQLite column names are
            // case-insensitive, so the newest searches come first.
            cursor = getReadableDb().query(tableName, null, null, null, null, null, "Time desc", null);
            historyInfoList = parseSearchHistoryCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryHisDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return historyInfoList;
    }

    /**
     * Same row walk and partial-result behaviour as the other parse methods.
     */
    private List<SearchHistoryModel> parseSearchHistoryCursor(Cursor cursor) {
        List<SearchHistoryModel> historyInfoList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    SearchHistoryModel historyInfo = new SearchHistoryModel();
                    historyInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    historyInfo.setPoiModel(cursor.getString(cursor.getColumnIndex("poiModel")));
                    historyInfo.setSearchType(cursor.getInt(cursor.getColumnIndex("searchType")));
                    historyInfo.setKeywords(cursor.getString(cursor.getColumnIndex("keywords")));
                    // The location is built whenever at least one coordinate text is present, by
                    // parsing both texts back to double. Rows stored without a location keep a
                    // null location.
                    if (cursor.getString(cursor.getColumnIndex("latitude")) != null || cursor.getString(cursor.getColumnIndex("longitude")) != null) {
                        historyInfo.setLocation(new GeoLocation(Double.valueOf(cursor.getString(cursor.getColumnIndex("latitude"))), Double.valueOf(cursor.getString(cursor.getColumnIndex("longitude")))));
                    }
                    historyInfo.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    historyInfoList.add(historyInfo);
                    cursor.moveToNext();
                }
            }
            Logger.logError(TAG, "getHismessageDatas: poiDatas size:" + historyInfoList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "getHismessageDatas Exception:" + e.toString());
        }
        return historyInfoList;
    }

    /**
     * Sets time to the current milliseconds on every matching row. The value of strValue decides
     * how column is matched: numerically against longValue, or as bound text.
     */
    public void updateSearchTime(String strValue, String column, long longValue) {
        try {
            getWritableDb().beginTransaction();
            String sql;
            Object[] bindArgs;
            if (CommonUtils2.isNullOrEmpty(strValue)) {
                // Empty or null strValue: longValue is inlined. For example, ("", "time", 1234)
                // runs update SearchHistoryTable set time=<now> where time=1234 with no bound
                // arguments.
                sql = "update SearchHistoryTable set time=" + System.currentTimeMillis() + " where " + column + "=" + longValue;
                bindArgs = new Object[0];
            } else {
                // Otherwise strValue is bound and longValue is ignored. For example, ("coffee",
                // "keywords", 0) updates the row whose keywords equal coffee.
                sql = "update SearchHistoryTable set time=" + System.currentTimeMillis() + " where " + column + "= ?";
                bindArgs = new Object[]{strValue};
            }
            Logger.logError(TAG, "updateDetails:" + sql);
            getWritableDb().execSQL(sql, bindArgs);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    //=============================================================================================
    //                                     日历方法组
    //=============================================================================================
    public List<ReminderModel> queryAllSchedules() {
        List<ReminderModel> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            cursor = getReadableDb().query("ScheduleTable", null, null, null, null, null, "StartTime asc", null);
            reminderModelList = parseScheduleCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDatas Exception :" + e.toString());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    public List<ReminderModel> queryScheduleByCreateTime(long CreateTime) {
        List<ReminderModel> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            // CreateTime is inlined as a number. For example, 1234 gives select * from
            // ScheduleTable where CreateTime =1234, and every row sharing that CreateTime is
            // returned.
            String sql = "select * from " + "ScheduleTable where CreateTime =" + CreateTime;
            cursor = getReadableDb().rawQuery(sql, null);
            reminderModelList = parseScheduleCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * Passes true so CreateTime is stored with the row; the id comes from autoincrement.
     */
    public void insertSchedule(ReminderModel reminderModel) {
        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert("ScheduleTable", null, buildScheduleValues(reminderModel, true));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertFTDatas Exception :" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * The createTime flag decides whether CreateTime is written; the only call here passes true.
     * Several getter names differ from the column names (getStarttime for StartTime,
     * getStoprepeatCount for stopRepeatCount), so a new schedule field has to be added here, in
     * parseScheduleCursor and in buildScheduleUpdateSql together.
     */
    private ContentValues buildScheduleValues(ReminderModel reminderModel, boolean createTime) {
        ContentValues values = new ContentValues();
        values.put("Title", reminderModel.getTitle());
        values.put("poiModel", reminderModel.getPoiModelString());
        values.put("StartTime", reminderModel.getStarttime());
        values.put("remindNum", reminderModel.getRemindNum());
        values.put("remindSelf", reminderModel.getSelfRemindString());
        values.put("repeatNum", reminderModel.getRepeatNum());
        values.put("selfdefinedData", reminderModel.getSelfdefinedData());
        values.put("stopRepeatCount", reminderModel.getStoprepeatCount());
        values.put("stopRepeatTime", reminderModel.getStoprepeatTime());
        values.put("stopRepeatNum", reminderModel.getStoprepeatNum());
        values.put("Note", reminderModel.getNote());
        if (createTime) {
            values.put("CreateTime", reminderModel.getCreatTime());
        }
        Logger.logError(TAG, "getCalendarContentValues~ ContentValues :" + values.toString());
        return values;
    }

    /**
     * Reads every ScheduleTable column, including id, back into a ReminderModel. It uses the same
     * row walk and partial-result behaviour as the other parse methods.
     */
    private List<ReminderModel> parseScheduleCursor(Cursor cursor) {
        List<ReminderModel> reminderModelList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    ReminderModel reminderModel = new ReminderModel();
                    reminderModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    reminderModel.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
                    Log.d("database,panduan3", reminderModel.getTitle());
                    reminderModel.setPoiModel(cursor.getString(cursor.getColumnIndex("poiModel")));
                    reminderModel.setStarttime(cursor.getLong(cursor.getColumnIndex("StartTime")));
                    reminderModel.setRemindNum(cursor.getInt(cursor.getColumnIndex("remindNum")));
                    reminderModel.setSelfRemindString(cursor.getString(cursor.getColumnIndex("remindSelf")));
                    reminderModel.setRepeatNum(cursor.getInt(cursor.getColumnIndex("repeatNum")));
                    reminderModel.setSelfdefinedData(cursor.getString(cursor.getColumnIndex("selfdefinedData")));
                    reminderModel.setStoprepeatNum(cursor.getInt(cursor.getColumnIndex("stopRepeatNum")));
                    reminderModel.setStoprepeatCount(cursor.getString(cursor.getColumnIndex("stopRepeatCount")));
                    reminderModel.setStoprepeatTime(cursor.getString(cursor.getColumnIndex("stopRepeatTime")));
                    reminderModel.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    reminderModel.setCreatTime(cursor.getLong(cursor.getColumnIndex("CreateTime")));
                    reminderModelList.add(reminderModel);
                    cursor.moveToNext();
                }
            }
            Logger.logDebug(TAG, "getCalendarDatas~ calendarDatas size:" + reminderModelList.size());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "getCalendarDatas~ Exception:" + e.getMessage());
        }
        return reminderModelList;
    }

    /**
     * buildScheduleUpdateSql supplies the SET part, and this method appends the WHERE with
     * createTime bound. CreateTime has integer affinity, so SQLite converts bound text such as
     * "1234" to a number before comparing, and it matches a stored 1234. CreateTime itself is
     * never changed here.
     */
    public void updateScheduleByCreateTime(ReminderModel reminderModel, String createTime) {
        try {
            getWritableDb().beginTransaction();
            String sql = buildScheduleUpdateSql(reminderModel);
            sql += " where CreateTime = ?";
            Logger.logDebug(TAG, "updateDetails: sql~" + sql);
            getWritableDb().execSQL(sql, new Object[]{createTime});
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Static, so it can build the statement without a helper instance. A non-empty title opens the
     * column list, and both title branches escape it through quote in the same way.
     */
    public static String buildScheduleUpdateSql(ReminderModel reminderModel) {
        String sql = "update ScheduleTable set";
        if (!CommonUtils2.isNullOrEmpty(reminderModel.getTitle())) {
            if (reminderModel.getTitle().contains("'")) {


                String str = reminderModel.getTitle();

                sql = "update ScheduleTable set Title = " + quote(str);
                Log.d("database,panduan1", sql);
            } else {
                sql = "update ScheduleTable set Title = " + quote(reminderModel.getTitle());
                Log.d("database,panduan2", sql);
            }

        }
        if (!CommonUtils2.isNullOrEmpty(reminderModel.getPoiModelString())) {
            sql += " ,poiModel = " + quote(reminderModel.getPoiModelString());
        }
        // The formatted start time is only used for the debug log below.
        String str = DateUtil.formatMillis(reminderModel.getStarttime(), "yyyy-MM-dd HH:mm");
        Log.d("shujukuzhonde", "" + str);

        // A start time of 0 leaves the stored StartTime unchanged.
        if (reminderModel.getStarttime() != 0) {
            sql += " ,StartTime = " + reminderModel.getStarttime();
        }
        // The reminder, repeat and stop-repeat fields are always written, even when they are 0. A
        // null string among them becomes 'null'.
        sql += " ,remindNum = " + reminderModel.getRemindNum();
        sql += " ,remindSelf = " + quote(reminderModel.getSelfRemindString());
        sql += " ,repeatNum = " + reminderModel.getRepeatNum();
        sql += " ,selfdefinedData = " + quote(reminderModel.getSelfdefinedData());
        sql += " ,stopRepeatNum = " + reminderModel.getStoprepeatNum();
        sql += " ,stopRepeatTime = " + quote(reminderModel.getStoprepeatTime());

        sql += " ,stopRepeatCount = " + quote(reminderModel.getStoprepeatCount());

        // A non-empty note is escaped through quote in both branches. An empty or null note is
        // written as '', which clears any stored note.
        if (!CommonUtils2.isNullOrEmpty(reminderModel.getNote())) {
            if (reminderModel.getNote().contains("'")) {
                String str1 = reminderModel.getNote();
                sql += ",Note = " + quote(str1);
                Log.d("database,panduan1", sql);
            } else {
                sql += " ,Note = " + quote(reminderModel.getNote());
                Log.d("database,panduan2", sql);
            }
        } else {
            sql += " ,Note = ''";
        }
        return sql;
    }

    /**
     * A null where clause deletes every row of the named table. The name is not checked against
     * the tables created here.
     */
    public void deleteAllFrom(String tableName) {
        try {
            getWritableDb().beginTransaction();
            getWritableDb().delete(tableName, null, null);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteAll Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

//=============================================================================================
//                                        USERPOI方法组
//=============================================================================================

    public List<UserPOIInfo> queryAllUserPoi() {
        List<UserPOIInfo> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + "USERPOI";
            cursor = getReadableDb().rawQuery(sql, null);
            reminderModelList = parseUserPoiCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * time is bound as text and must equal the stored time text exactly.
     */
    public List<UserPOIInfo> queryUserPoiByTime(String time) {
        List<UserPOIInfo> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + "USERPOI where time = ?";
            cursor = getReadableDb().rawQuery(sql, new String[]{time});
            reminderModelList = parseUserPoiCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * Copies the time, place, count and upload-flag columns into UserPOIInfo; the id column is not
     * read. Same row walk and partial-result behaviour as the other parse methods.
     */
    private List<UserPOIInfo> parseUserPoiCursor(Cursor cursor) {
        List<UserPOIInfo> reminderModelList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    UserPOIInfo reminderModel = new UserPOIInfo();
                    reminderModel.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    reminderModel.setUseingProvince(cursor.getString(cursor.getColumnIndex("useingProvince")));
                    reminderModel.setUseingCity(cursor.getString(cursor.getColumnIndex("useingCity")));
                    reminderModel.setOfflineCount(cursor.getInt(cursor.getColumnIndex("offlineCount")));
                    reminderModel.setOnlineCount(cursor.getInt(cursor.getColumnIndex("onlineCount")));
                    reminderModel.setIsUpLoad(cursor.getInt(cursor.getColumnIndex("isUpLoad")));
                    reminderModelList.add(reminderModel);
                    cursor.moveToNext();
                }
            }
            Logger.logDebug(TAG, "getUserPoiDatas~ getUserPoiDatas size:" + reminderModelList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "getUserPoiDatas~ Exception:" + e.getMessage());
        }
        return reminderModelList;
    }

    /**
     * The row is matched by the time argument, not by the model's time. This lets an entry move to
     * a new time: a model time of b with the argument a gives update USERPOI set time='b' ...
     * where time ='a'.
     */
    public void updateUserPoi(UserPOIInfo userPOIInfo, String time) {
        try {
            getWritableDb().beginTransaction();
            String sql = buildUserPoiUpdateSql(userPOIInfo, time);

            Logger.logError(TAG, "updateDetails:" + sql);
            getWritableDb().execSQL(sql);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updateDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * A non-empty model time opens the column list. Empty province and city keep their stored
     * values.
     */
    private String buildUserPoiUpdateSql(UserPOIInfo userPOIInfo, String time) {
        String sql = "update USERPOI set";
        if (!CommonUtils2.isNullOrEmpty(userPOIInfo.getTime())) {
            sql = "update USERPOI set time=" + quote(userPOIInfo.getTime());
        }
        if (!CommonUtils2.isNullOrEmpty(userPOIInfo.getUseingProvince())) {
            sql += " ,useingProvince=" + quote(userPOIInfo.getUseingProvince());
        }
        if (!CommonUtils2.isNullOrEmpty(userPOIInfo.getUseingCity())) {
            sql += " ,useingCity=" + quote(userPOIInfo.getUseingCity());
        }
        // The two counts and isUpLoad are always written, so a model carrying 0 resets them.
        sql += " ,offlineCount=" + userPOIInfo.getOfflineCount();
        sql += " ,onlineCount=" + userPOIInfo.getOnlineCount();
        sql += " ,isUpLoad=" + userPOIInfo.getIsUpLoad();
        sql += " where time =" + quote(time);
        return sql;
    }

    /**
     * Any other table name is a silent no-op.
     */
    public void insertUserPoi(UserPOIInfo userPOIInfo, String tableName) {
        if (!tableName.equals("USERPOI")) {
            return;
        }

        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert(tableName, null, buildUserPoiValues(userPOIInfo));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertUserPoiDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Column names must match createUserPoiSql; id is left out for autoincrement.
     */
    private ContentValues buildUserPoiValues(UserPOIInfo userPOIInfo) {
        ContentValues values = new ContentValues();
        values.put("time", userPOIInfo.getTime());
        values.put("useingProvince", userPOIInfo.getUseingProvince());
        values.put("useingCity", userPOIInfo.getUseingCity());
        values.put("offlineCount", userPOIInfo.getOfflineCount());
        values.put("onlineCount", userPOIInfo.getOnlineCount());
        values.put("isUpLoad", userPOIInfo.getIsUpLoad());

        Logger.logDebug(TAG, "getUserPoiContentValues~ ContentValues :" + values.toString());
        return values;
    }


//=============================================================================================
//                                        USERWALK方法组
//=============================================================================================

    public List<UserWalkInfo> queryAllUserWalk() {
        List<UserWalkInfo> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + "USERWALK";
            cursor = getReadableDb().rawQuery(sql, null);
            reminderModelList = parseUserWalkCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryUserWalkAll Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * Copies time, place, type, distance and isUpLoad into UserWalkInfo; id is not read. Same row
     * walk and partial-result behaviour as the other parse methods.
     */
    private List<UserWalkInfo> parseUserWalkCursor(Cursor cursor) {
        List<UserWalkInfo> reminderModelList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    UserWalkInfo reminderModel = new UserWalkInfo();
                    reminderModel.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    reminderModel.setUseingProvince(cursor.getString(cursor.getColumnIndex("useingProvince")));
                    reminderModel.setUseingCity(cursor.getString(cursor.getColumnIndex("useingCity")));
                    reminderModel.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    reminderModel.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                    reminderModel.setIsUpLoad(cursor.getInt(cursor.getColumnIndex("isUpLoad")));
                    reminderModelList.add(reminderModel);
                    cursor.moveToNext();
                }
            }
            Logger.logDebug(TAG, "getUserWalkDatas~ getUserPoiDatas size:" + reminderModelList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "getUserWalkDatas~ Exception:" + e.getMessage());
        }
        return reminderModelList;
    }

    /**
     * Deletes the rows of tableName whose where column equals time, with the value bound. The
     * table name is not checked, and the body is the same as deleteUserPoi.
     */
    public void deleteUserWalk(String tableName, String where, String time) {
        try {
            getWritableDb().beginTransaction();
            Logger.logError(TAG, "deleteDetails :" + tableName + " " + where + " " + time);
            getWritableDb().delete(tableName, where + "=?", new String[]{time});
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteUserWalk Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Same body as deleteUserWalk: any table, one column matched against the bound time.
     */
    public void deleteUserPoi(String tableName, String where, String time) {
        try {
            getWritableDb().beginTransaction();
            Logger.logError(TAG, "deleteDetails :" + tableName + " " + where + " " + time);
            getWritableDb().delete(tableName, where + "=?", new String[]{time});
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteUserPoi Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }


    /**
     * 手动关闭数据库
     */
    public void closeAll() {
        if (instance != null) {
            if (getWritableDb().isOpen()) {
                getWritableDb().close();
            }
            writableDatabase = null;
            if (getReadableDb().isOpen()) {
                getReadableDb().close();
            }
            readableDatabase = null;
            releaseInstance();
        }
    }

    /**
     * Any other table name is a silent no-op.
     */
    public void insertUserWalk(UserWalkInfo userWalkInfo, String tableName) {
        if (!tableName.equals("USERWALK")) {
            return;
        }

        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert(tableName, null, buildUserWalkValues(userWalkInfo));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertUserWalkDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Column names must match createUserWalkSql; id is left out for autoincrement.
     */
    private ContentValues buildUserWalkValues(UserWalkInfo userWalkInfo) {
        ContentValues values = new ContentValues();
        values.put("time", userWalkInfo.getTime());
        values.put("useingProvince", userWalkInfo.getUseingProvince());
        values.put("useingCity", userWalkInfo.getUseingCity());
        values.put("type", userWalkInfo.getType());
        values.put("distance", userWalkInfo.getDistance());
        values.put("isUpLoad", userWalkInfo.getIsUpLoad());

        Logger.logDebug(TAG, "getUserWalkContentValues~ ContentValues :" + values.toString());
        return values;
    }


    //=============================================================================================
//                                        USERMAP方法组
//=============================================================================================


    public void insertUserMap(UserMapInfo userMapInfo, String tableName) {
        // Any other table name is a silent no-op.
        if (!tableName.equals("USERMAP")) {
            return;
        }

        try {
            getWritableDb().beginTransaction();
            getWritableDb().insert(tableName, null, buildUserMapValues(userMapInfo));
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertUserMapDatas Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * Column names must match createUserMapSql; id is left out for autoincrement.
     */
    private ContentValues buildUserMapValues(UserMapInfo userMapInfo) {
        ContentValues values = new ContentValues();
        values.put("time", userMapInfo.getTime());
        values.put("useingProvince", userMapInfo.getUseingProvince());
        values.put("useingCity", userMapInfo.getUseingCity());
        values.put("cityName", userMapInfo.getCityName());
        values.put("downloadCount", userMapInfo.getDownloadCount());
        values.put("isUpLoad", userMapInfo.getIsUpLoad());

        Logger.logDebug(TAG, "getUserMapContentValues~ ContentValues :" + values.toString());
        return values;
    }

    /**
     * Returns every USERMAP row in SQLite's own order, since there is no ORDER BY.
     */
    public List<UserMapInfo> queryAllUserMap() {
        List<UserMapInfo> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + "USERMAP";
            cursor = getReadableDb().rawQuery(sql, null);
            reminderModelList = parseUserMapCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryUserMapAll Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * time is bound as text, and every row with that time is returned, whatever its cityName.
     */
    public List<UserMapInfo> queryUserMapByTime(String time) {
        List<UserMapInfo> reminderModelList = new ArrayList<>();
        Cursor cursor = null;
        try {
            getReadableDb().beginTransaction();
            String sql = "select * from " + "USERMAP where time = ?";
            cursor = getReadableDb().rawQuery(sql, new String[]{time});
            reminderModelList = parseUserMapCursor(cursor);
            getReadableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryDetails Exception:" + e.getMessage());
        } finally {
            finishTransaction(cursor, getReadableDb(), instance);
        }
        return reminderModelList;
    }

    /**
     * Copies time, place, city name, download count and isUpLoad into UserMapInfo; id is not read.
     * Same row walk and partial-result behaviour as the other parse methods.
     */
    private List<UserMapInfo> parseUserMapCursor(Cursor cursor) {
        List<UserMapInfo> reminderModelList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    UserMapInfo reminderModel = new UserMapInfo();
                    reminderModel.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    reminderModel.setUseingProvince(cursor.getString(cursor.getColumnIndex("useingProvince")));
                    reminderModel.setUseingCity(cursor.getString(cursor.getColumnIndex("useingCity")));
                    reminderModel.setCityName(cursor.getString(cursor.getColumnIndex("cityName")));
                    reminderModel.setDownloadCount(cursor.getInt(cursor.getColumnIndex("downloadCount")));
                    reminderModel.setIsUpLoad(cursor.getInt(cursor.getColumnIndex("isUpLoad")));
                    reminderModelList.add(reminderModel);
                    cursor.moveToNext();
                }
            }
            Logger.logDebug(TAG, "getUserMapDatas~ getUserPoiDatas size:" + reminderModelList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "getUserMapDatas~ Exception:" + e.getMessage());
        }
        return reminderModelList;
    }

    /**
     * Rewrites the single row identified by the model's own time and cityName.
     */
    public void updateUserMap(UserMapInfo userMapInfo) {
        try {
            getWritableDb().beginTransaction();
            String sql = buildUserMapUpdateSql(userMapInfo);
            Logger.logError(TAG, "userMapInfo:" + sql);
            getWritableDb().execSQL(sql);
            getWritableDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "userMapInfo Exception:" + e.getMessage());
        } finally {
            finishTransaction(null, getWritableDb(), instance);
        }
    }

    /**
     * A non-empty time opens the column list, and empty province, city and cityName keep their
     * stored values. downloadCount and isUpLoad are always written. Example: time t1, cityName X,
     * 3 downloads and flag 1, with an empty province and city, give update USERMAP set time='t1'
     * ,cityName='X' ,downloadCount=3 ,isUpLoad=1 where time ='t1' and cityName='X'.
     */
    private String buildUserMapUpdateSql(UserMapInfo userMapInfo) {
        String sql = "update USERMAP set";
        if (!CommonUtils2.isNullOrEmpty(userMapInfo.getTime())) {
            sql = "update USERMAP set time=" + quote(userMapInfo.getTime());
        }
        if (!CommonUtils2.isNullOrEmpty(userMapInfo.getUseingProvince())) {
            sql += " ,useingProvince=" + quote(userMapInfo.getUseingProvince());
        }
        if (!CommonUtils2.isNullOrEmpty(userMapInfo.getUseingCity())) {
            sql += " ,useingCity=" + quote(userMapInfo.getUseingCity());
        }
        if (!CommonUtils2.isNullOrEmpty(userMapInfo.getCityName())) {
            sql += " ,cityName=" + quote(userMapInfo.getCityName());
        }
        sql += " ,downloadCount=" + userMapInfo.getDownloadCount();
        Log.d("downloadCount:----更新", userMapInfo.getDownloadCount() + "");
        sql += " ,isUpLoad=" + userMapInfo.getIsUpLoad();
        // time and cityName both come from the model, so together they identify the row, and their
        // SET clauses only rewrite the values already stored.
        sql += " where time =" + quote(userMapInfo.getTime()) + " and cityName=" + quote(userMapInfo.getCityName());
        return sql;
    }
}
