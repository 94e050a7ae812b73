/*
 * Persists app settings as key/value pairs in one private SharedPreferences file, through paired
 * static getters and setters. Every getter reads through a cached SharedPreferences, and every
 * setter goes through one cached Editor, putting the value and then committing it synchronously
 * before returning. Both caches are created from the Context passed on first use and kept for the
 * life of the process. Unset keys fall back to per-method defaults (an empty string, null, false,
 * true or 0), so callers must handle each case accordingly.
 */
package com.priratia.svwentrynaviapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Static accessors over the single "priratia" preferences file. The key strings are the stored
 * names, so renaming one, even a misspelled one, leaves previously saved values unreadable.
 */
public class PreferenceStore2 {

	/**
	 * One Editor is shared by all setters and by AreaPrefs, so a value one caller has put but not
	 * yet committed is written by the next commit from any caller.
	 */
	private static SharedPreferences.Editor editor = null;
	private static SharedPreferences preferences = null;

	/**
	 * Only the first Context is used to open the file; later calls return the cached object
	 * whatever Context they pass.
	 */
	public static SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("priratia", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * Built from getPreferences, so calling it first also fills the preferences cache.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		if (editor == null) {
			editor = getPreferences(context).edit();
		}
		return editor;
	}

	public static void setBeginTime(Context context, String property) {
		// The second getEditor call returns the same cached Editor, so commit writes the string
		// just put; commit blocks the calling thread until the disk write ends.
		getEditor(context).putString("begintime", property);
		getEditor(context).commit();
	}

	public static String getBeginTime(Context context) {
		// Returns an empty string, not null, when no begin time has been saved.
		return getPreferences(context).getString("begintime", "");
	}

	public static void setReminderTime(Context context, String property) {
		getEditor(context).putString("remindertime", property);
		getEditor(context).commit();
	}

	public static String getReminderTime(Context context) {
		return getPreferences(context).getString("remindertime", "");
	}

	public static void setRepeatTime(Context context, String property) {
		getEditor(context).putString("repeattime", property);
		getEditor(context).commit();
	}

	public static String getRepeatTime(Context context) {
		return getPreferences(context).getString("repeattime", "");
	}

	public static void setRestopRepeatTime(Context context, String property) {
		// Getter and setter use the identical key "restoppeattime", so values round-trip even
		// though the key differs from the method name.
		getEditor(context).putString("restoppeattime", property);
		getEditor(context).commit();
	}

	public static String getRestopRepeatTime(Context context) {
		return getPreferences(context).getString("restoppeattime", "");
	}

	public static void setAddress(Context context, String property) {
		getEditor(context).putString("address", property);
		getEditor(context).commit();
	}

	public static String getAddress(Context context) {
		return getPreferences(context).getString("address", "");
	}

	// 车码
	public static boolean isCarCode(Context context) {
		// False until setCarCode stores a value.
		return getPreferences(context).getBoolean("carcode", false);
	}

	/**
	 * property must be non-null, because it is unboxed for putBoolean and a null Boolean throws
	 * NullPointerException.
	 */
	public static void setCarCode(Context context, Boolean property) {
		getEditor(context).putBoolean("carcode", property);
		getEditor(context).commit();
	}

	/**
	 * Kept under its own key, so it is independent of the "hureject" flag below.
	 */
	public static boolean isHureject3(Context context) {
		return getPreferences(context).getBoolean("hureject3", false);
	}

	public static void setHureject3(Context context, Boolean property) {
		getEditor(context).putBoolean("hureject3", property);
		getEditor(context).commit();
	}

	/**
	 * Declared as Boolean but never null, because the primitive result, false by default, is
	 * boxed.
	 */
	public static Boolean getHureject(Context context) {
		return getPreferences(context).getBoolean("hureject", false);
	}

	public static void setHureject(Context context, Boolean property) {
		getEditor(context).putBoolean("hureject", property);
		getEditor(context).commit();
	}

	/**
	 * Stored under the key "subsribeerro", so any reader must use that exact spelling.
	 */
	public static void setSubscribeError(Context context, Boolean property) {
		getEditor(context).putBoolean("subsribeerro", property);
		getEditor(context).commit();
	}

	public static void setWifiState(Context context, Boolean property) {
		getEditor(context).putBoolean("wifiState", property);
		getEditor(context).commit();
	}

	// 生成log中文件
	public static void setLogPrint(Context context, boolean b) {
		getEditor(context).putBoolean("logprint", b);
		getEditor(context).commit();
	}

	/**
	 * Off by default until setLogPrint(true) is called.
	 */
	public static boolean isLogPrint(Context context) {
		return getPreferences(context).getBoolean("logprint", false);
	}

	/**
	 * Uses the same cached file and Editor as the outer class; both getters return null, not an
	 * empty string, when nothing is stored.
	 */
	public static class AreaPrefs {
		public static String getProvince(Context context) {
			return getPreferences(context).getString("province", null);
		}

		public static String getAdCode(Context context) {
			return getPreferences(context).getString("adCode", null);
		}

		public static void setProvince(Context context, String property) {
			getEditor(context).putString("province", property);
			getEditor(context).commit();
		}

		public static void setAdCode(Context context, String property) {
			getEditor(context).putString("adCode", property);
			getEditor(context).commit();
		}
	}

	// 自动在wifi下开启数据下载
	private static final String isAutoDownloadCollectionMapDataInWify_KEY = "isAutoDownloadCollectionMapDataInWify";
	private static final String isAutoDownloadDownloadedMapDataInWify_KEY = "isAutoDownloadDownloadedMapDataInWify";
	private static final String isAutoDeleteMapDataAfterSync_KEY = "isAutoDeleteMapDataAfterSync";

	// 存在自动更新新版本是否提示
	private static final String isAllowUpdateNotification_KEY = "isAllowUpdateNotification";

	// 当前版本
	private static final String MapUpdateVersion_KEY = "MapUpdateVersion";
	// 最新版本
	private static final String MapUpdateNewVersion_KEY = "MapUpdateNewVersion";

	private static final String MapUpdateAccessBaseVersion_KEY = "MapUpdateAccessBaseVersion";
	private static final String MapUpdateAccessCaVersion_KEY = "MapUpdateAccessCaVersion";
	private static final String MapUpdateDownloadBaseRemind_KEY = "MapUpdateDownloadBaseRemind";// 需要提示下载base包
	private static final String MapUpdateAccessUrl_KEY = "MapUpdateAccessUrl";
	private static final String MapUpdateAccessKey_KEY = "MapUpdateAccessKey";
	private static final String MapUpdateAccessEncryption_KEY = "MapUpdateAccessEncryption";
	private static final String MapUpdateRefreshEncryption_KEY = "MapUpdateRefreshEncryption";
	private static final String MapUpdateRefreshKey_KEY = "MapUpdateRefreshKey";

	public static void setAutoDeleteMapDataAfterSync(Context context, boolean b) {
		getEditor(context).putBoolean(isAutoDeleteMapDataAfterSync_KEY, b);
		getEditor(context).commit();
	}

	public static boolean isAutoDeleteMapDataAfterSync(Context context) {
		// Defaults to true, so map data counts as auto-deleted after sync until a user turns it
		// off.
		return getPreferences(context).getBoolean(isAutoDeleteMapDataAfterSync_KEY, true);
	}

	public static void setAutoDownloadCollectionMapDataInWifi(Context context, boolean b) {
		getEditor(context).putBoolean(isAutoDownloadCollectionMapDataInWify_KEY, b);
		getEditor(context).commit();
	}

	public static boolean isAutoDownloadCollectionMapDataInWifi(Context context) {
		// Also true by default, like the other Wi-Fi download switch.
		return getPreferences(context).getBoolean(isAutoDownloadCollectionMapDataInWify_KEY, true);
	}

	public static void setAutoDownloadDownloadedMapDataInWifi(Context context, boolean b) {
		getEditor(context).putBoolean(isAutoDownloadDownloadedMapDataInWify_KEY, b);
		getEditor(context).commit();
	}

	public static boolean isAutoDownloadDownloadedMapDataInWifi(Context context) {
		return getPreferences(context).getBoolean(isAutoDownloadDownloadedMapDataInWify_KEY, true);
	}

	public static void setAllowUpdateNotification(Context context, boolean b) {
		getEditor(context).putBoolean(isAllowUpdateNotification_KEY, b);
		getEditor(context).commit();
	}

	public static boolean isAllowUpdateNotification(Context context) {
		// Update notifications are allowed unless explicitly disabled.
		return getPreferences(context).getBoolean(isAllowUpdateNotification_KEY, true);
	}

	public static void setMapUpdateVersion(Context context, int i) {
		getEditor(context).putInt(MapUpdateVersion_KEY, i);
		getEditor(context).commit();
	}

	public static int getMapUpdateVersion(Context context) {
		// Returns 0 when no version has been stored; comparing it with getMapUpdateNewVersion,
		// also 0 by default, gives equal values on a fresh install.
		return getPreferences(context).getInt(MapUpdateVersion_KEY, 0);
	}

	public static void setMapUpdateNewVersion(Context context, int i) {
		getEditor(context).putInt(MapUpdateNewVersion_KEY, i);
		getEditor(context).commit();
	}

	public static int getMapUpdateNewVersion(Context context) {
		return getPreferences(context).getInt(MapUpdateNewVersion_KEY, 0);
	}

	public static void setMapUpdateDownloadBaseRemind(Context context, boolean b) {
		getEditor(context).putBoolean(MapUpdateDownloadBaseRemind_KEY, b);
		getEditor(context).commit();
	}

	public static boolean isMapUpdateDownloadBaseRemind(Context context) {
		// Unlike the other map switches, this one defaults to false.
		return getPreferences(context).getBoolean(MapUpdateDownloadBaseRemind_KEY, false);
	}

	private static final String ConnectionBondCarCodingValue_KEY = "ConnectionBondCarCodingValue";

	public static void setConnectionBondCarCodingValue(Context context, String string) {
		getEditor(context).putString(ConnectionBondCarCodingValue_KEY, string);
		getEditor(context).commit();
	}

	public static String getConnectionBondCarCodingValue(Context context) {
		// Null when no coding value has been saved.
		return getPreferences(context).getString(ConnectionBondCarCodingValue_KEY, null);
	}

	// 地图更新请求版本信息的时间
	private static final String MapConfigRequestDate_KEY = "MapConfigRequestDate";

	/**
	 * Returns an empty string until a value has been stored under "MapConfigRequestDate".
	 */
	public static String getMapConfigRequestDate(Context context) {
		return getPreferences(context).getString(MapConfigRequestDate_KEY, "");
	}

	// 保存POI收藏
	private static final String poiSave_KEY = "poiSave";

	/**
	 * SharedPreferences forbids changing a set obtained from getStringSet, so build a new set,
	 * such as a copy, before passing it here.
	 */
	public static void setPoiSave(Context context, Set<String> set) {
		getEditor(context).putStringSet(poiSave_KEY, set);
		getEditor(context).commit();
	}

	public static Set<String> getPoiSave(Context context) {
		// Returns null, not an empty set, before anything is saved, and the returned set must not
		// be modified.
		return getPreferences(context).getStringSet(poiSave_KEY, null);
	}

	public static int getMapUpdateAccessBaseVersion(Context context) {
		// Both access versions default to 0.
		return getPreferences(context).getInt(MapUpdateAccessBaseVersion_KEY, 0);
	}

	public static void setMapUpdateAccessBaseVersion(Context context, int version) {
		getEditor(context).putInt(MapUpdateAccessBaseVersion_KEY, version);
		getEditor(context).commit();
	}

	public static int getMapUpdateAccessCaVersion(Context context) {
		return getPreferences(context).getInt(MapUpdateAccessCaVersion_KEY, 0);
	}

	public static void setMapUpdateAccessCaVersion(Context context, int version) {
		getEditor(context).putInt(MapUpdateAccessCaVersion_KEY, version);
		getEditor(context).commit();
	}

	public static void setMapUpdateAccessUrl(Context context, String string) {
		getEditor(context).putString(MapUpdateAccessUrl_KEY, string);
		getEditor(context).commit();
	}

	public static String getMapUpdateAccessUrl(Context context) {
		// The URL, key and encryption strings below all return null when absent.
		return getPreferences(context).getString(MapUpdateAccessUrl_KEY, null);
	}

	public static String getMapUpdateAccessKey(Context context) {
		return getPreferences(context).getString(MapUpdateAccessKey_KEY, null);
	}

	public static void setMapUpdateAccessKey(Context context, String path) {
		getEditor(context).putString(MapUpdateAccessKey_KEY, path);
		getEditor(context).commit();
	}

	public static String getMapUpdateAccessEncryption(Context context) {
		return getPreferences(context).getString(MapUpdateAccessEncryption_KEY, null);
	}

	public static void setMapUpdateAccessEncryption(Context context, String string) {
		getEditor(context).putString(MapUpdateAccessEncryption_KEY, string);
		getEditor(context).commit();
	}

	public static String getMapUpdateRefreshEncryption(Context context) {
		return getPreferences(context).getString(MapUpdateRefreshEncryption_KEY, null);
	}

	public static void setMapUpdateRefreshEncryption(Context context, String string) {
		getEditor(context).putString(MapUpdateRefreshEncryption_KEY, string);
		getEditor(context).commit();
	}

	public static String getMapUpdateRefreshKey(Context context) {
		return getPreferences(context).getString(MapUpdateRefreshKey_KEY, null);
	}

	public static void setMapUpdateRefreshKey(Context context, String path) {
		getEditor(context).putString(MapUpdateRefreshKey_KEY, path);
		getEditor(context).commit();
	}

	public static boolean isAuthority(Context context) {

		// Defaults to false, so authority must be granted explicitly by setAuthority(true).
		return getPreferences(context).getBoolean("Authority", false);
	}

	public static void setAuthority(Context context, boolean authority) {

		getEditor(context).putBoolean("Authority", authority);
		getEditor(context).commit();
	}

	public static void setVersion(Context context, String version) {
		getEditor(context).putString("version", version);
		getEditor(context).commit();
	}

	public static String getVersion(Context context) {
		// Null when no version string has been saved.
		return getPreferences(context).getString("version", null);
	}

	/**
	 * Writes the "stick" flag and commits it in the same way as the other setters.
	 */
	public static void setStick(Context context, boolean b) { getEditor(context).putBoolean("stick",b);
		getEditor(context).commit();
	}
}
