/*
 * Collects static helpers for an Android app: resource lookups, reused toasts, view measuring,
 * network and permission checks, file deletion and hashing, thumbnail decoding, status bar styling
 * and credential storage. The largest part orders favorite places. sortFavourites fills each
 * model's order text and pinyin, then sortByOrderKey's comparator walks both strings position by
 * position, using charType, compareCharTypes, findNumber, stringToUnicode and toDigitValue so that
 * symbols, digit runs, letters and ideographs sort by class and digit runs sort by numeric value.
 * Other comparators order reminders by time and send-to-car messages by status. Static state is
 * limited to two reused toasts and one log writer that initLogStorage starts and stopLogging
 * halts.
 */
package com.priratia.svwentrynaviapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.log.PinyinConverter;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.vwentrynaviapp.core.iav.JsonBasedCredentialsStore;

import de.tellero.viwi.mib3.library.api.credentials.PersistentCredentials;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Every member, including those of the nested NetworkUtils, is static, so no instance is needed.
 * The shared fields (the two toasts, logWriter, processId) are not guarded by locks.
 */
public class CommonUtils2 {

    /**
     * Thin wrapper over Resources.getString; an unknown id throws Resources.NotFoundException, as
     * the platform does.
     */
    public static String getString2(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * Uses the single-argument Resources.getColor, which does not apply the theme; an unknown id
     * throws Resources.NotFoundException.
     */
    public static int getColor2(Context context, int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Encodes into memory as PNG; the quality of 100 has no effect because PNG is lossless.
     * Compression runs before the optional recycle, since a recycled bitmap can no longer be
     * compressed. The returned array does not depend on the bitmap afterwards.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = out.toByteArray();
        // Closing a ByteArrayOutputStream has no effect on bytes already copied out, so a failure
        // here cannot change the result.
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * One Toast is shared by all short messages, so a new call replaces the visible text instead
     * of queueing another toast. The context of the first caller stays held by this toast for the
     * life of the process.
     */
    private static Toast shortToast = null;

    public static void showShortToast(Context context, String text) {
        if (shortToast == null) {
            shortToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            shortToast.setText(text);
        }
        shortToast.show();
    }

    private static Toast longToast = null;

    /**
     * Same reuse scheme as showShortToast, but with its own instance, so short and long messages
     * do not overwrite each other's text.
     */
    public static void showLongToast(Context context, String text) {
        if (longToast == null) {
            longToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            longToast.setText(text);
        }
        longToast.show();
    }

    /**
     * Returns 0 when the package info cannot be found, so 0 means unknown rather than a real
     * version code.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 获取应用程序本地版本号
    public static String getVersionName(Context context) {
        // Falls back to "0" only when the lookup throws; otherwise whatever versionName the
        // PackageInfo holds is returned.
        String localVersion = "0";
        try {
            // ---get the package info---
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            localVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 计算ListView高度
     * 注意：确保每个Item已自适应
     *
     * @param listView
     * @return 所有Item高度之和
     */
    public static int getListViewHeight(ListView listView) {
        // Returns 0 without an adapter. Each row is built fresh through getView with no recycled
        // view, then measured with UNSPECIFIED specs so it takes its natural size. Dividers and
        // list padding are not added. Rows whose height depends on the parent width may measure
        // differently than on screen.
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // pre-condition
            return 0;
        }
        int totalHeight = 0;
        int adaptCount = adapter.getCount();
        // Example: three rows measuring 48, 48 and 96 px give a total of 192.
        for (int i = 0; i < adaptCount; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        return totalHeight;
    }

    /**
     * Measures with UNSPECIFIED width and height, so the text is laid out with no width limit. The
     * result is the view's natural height, not the height it gets inside a narrower parent.
     */
    public static int getTextViewHeight(TextView textView) {
        // WRAP_CONTENT
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = textView.getMeasuredHeight();
        return height;
    }

    public static boolean isNullOrEmpty(String value) {
        // True for null or a zero-length string; whitespace-only text such as " " counts as
        // non-empty.
        if (null == value || "".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * 判断程序是否在后台
     */
    public static boolean isAppInBackground(Context context) {
        // Returns false as soon as this package is found in the foreground. Above API 20 it scans
        // running processes for one with IMPORTANCE_FOREGROUND whose package list holds this
        // package. Older versions look only at the top activity of the newest task. With no
        // ActivityManager, or with no match, it reports true (background).
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        } else if (activityManager != null) {
            // Relies on getRunningTasks returning at least one task before reading element 0.
            List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);
            ComponentName componentInfo = task.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTopActivity(Activity activity) {
        // True only when the newest task's top activity has both the same package and the same
        // class name as the given activity. The three distinct error logs separate three cases: no
        // ActivityManager, no task, and a different top activity.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            Log.e("MapTokenBranch", "MapTokenBranch_error 1");
            return false;
        }
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = null;
        if (taskInfos != null && !taskInfos.isEmpty()) {
            runningTaskInfo = taskInfos.get(0);
        }
        if (runningTaskInfo != null) {
            ComponentName topActivity = runningTaskInfo.topActivity;
            Log.e("MapTokenBranch", "MapTokenBranch topActivity pname:" + topActivity.getPackageName()
                    + " cname:" + topActivity.getClassName()
                    + "   activity pname:" + activity.getPackageName()
                    + " cname:" + activity.getClass().getName());
            if (topActivity.getPackageName().equals(activity.getPackageName())
                    && topActivity.getClassName().equals(activity.getClass().getName())) {
                return true;
            }
            Log.e("MapTokenBranch", "MapTokenBranch_error 3");
            return false;
        }
        Log.e("MapTokenBranch", "MapTokenBranch_error 2");
        return false;
    }

    /**
     * 网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Checks only the active network; a null context or a missing ConnectivityManager gives
        // false. isAvailable can be true before a connection is set up, which is what separates
        // this method from isNetworkConnected.
        if (context == null) {
            return false;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            return !(networkinfo == null) && networkinfo.isAvailable();
        }
    }

    /**
     * 网络是否已连接
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // Same lookup as isNetworkAvailable, but requires isConnected, the stricter state in which
        // data can actually be sent.
        if (context == null) {
            return false;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            return !(networkinfo == null) && networkinfo.isConnected();
        }
    }

    /**
     * 取消弹出框
     *
     * @param dialog 弹出框
     */
    public static void dismissDialog(Dialog dialog) {
        // Null-safe and repeatable: a dialog that is null or already hidden is left alone.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 计算百分比
     *
     * @param total 总数
     * @param value 当前值
     * @return 百分比
     */
    public static String calcPercent(int total, int value) {
        // Computed in float, so a total of 0 does not throw. DecimalFormat "0" rounds to a whole
        // number with HALF_EVEN, its default mode. Total 3 and value 1 give 33.33 and "33"; total
        // 8 and value 1 give 12.5 and "12". No percent sign is added.
        float per = value * 100.0F / total;
        DecimalFormat fmt = new DecimalFormat("0");
        return fmt.format(per);
    }

    /**
     * 获取可用空间
     *
     * @param dir
     * @return
     */
    public static long getAvailableSpace(Context context, File dir) {
        // Free bytes are available blocks times block size. API 18 and later use the long getters;
        // older versions use the int getters. The product is still taken in long, because the
        // locals are long. Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        StatFs stats = new StatFs(dir.getPath());
        long blockSize = 0;
        long availableBlocks = 0;
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            blockSize = stats.getBlockSizeLong();
            availableBlocks = stats.getAvailableBlocksLong();
        } else {
            blockSize = stats.getBlockSize();
            availableBlocks = stats.getAvailableBlocks();
        }
        return (availableBlocks * blockSize);
    }

    /**
     * Checks the system data partition, not external storage; an available space exactly equal to
     * unpackedSize counts as enough.
     */
    public static boolean hasEnoughSpace(Context context, long unpackedSize) {
        File filesDir = Environment.getDataDirectory();
        long availableSpace = getAvailableSpace(context, filesDir);
        if (availableSpace >= unpackedSize) {
            return true;
        } else {
            return false;
        }
    }

    // 将指定Task移到前台
    public static void bringTaskToFront(Context context, int taskId) {
        // MOVE_TASK_WITH_HOME brings the home activity along with the task, so leaving the task
        // returns to the home screen.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
    }

    /**
     * 判断某个activity 是否在运行
     *
     * @param context
     * @param cls
     * @return
     */
    public static boolean isActivityRunning(Context context, Class cls) {

        // First resolves the class through the package manager, so a class the system cannot
        // resolve returns false without looking at tasks. Then up to 10 running tasks are checked,
        // comparing only each task's base activity. An activity running above the root of its task
        // is therefore not found.
        Intent intent = new Intent(context, cls);

        ComponentName cmpName = intent.resolveActivity(context.getPackageManager());

        boolean flag = false;

        if (cmpName != null) { // 说明系统中存在这个activity

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10); // 获取运行的栈

            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了

                    flag = true;
                    break; // 跳出循环，优化效率
                }
            }
        }

        return flag;
    }

    /**
     * 判断系统语言是否不是中文
     *
     * @param context
     * @return
     */
    public static boolean isNotChineseLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        boolean isNotChinese = false;
        // Checks only the language code, not the region. Both zh-CN and zh-TW have the language
        // "zh", so both return false.
        if (!config.locale.getLanguage().endsWith("zh")) {
            isNotChinese = true;
        }
        String language = config.locale.getLanguage();
        Log.e("afasdfd", (language) + "");
        return isNotChinese;
    }

    public static boolean isLetterStart(String value) {
        // Throws on an empty string, since charAt(0) needs one character. Only ASCII A–Z and a–z
        // pass; accented or full-width letters return false.
        char start_char = value.charAt(0);
        //(start_char >= 65 && start_char <= 90) || (start_char >= 97 && start_char <= 122)
        return (start_char >= 0x41 && start_char <= 0x5A) || (start_char >= 0x61 && start_char <= 0x7A);
    }

    public static boolean allZero(int[] datas) { // 判断 int 数组是否全为0
        // An empty array returns true, since no element is non-zero; the scan stops at the first
        // non-zero value.
        boolean isZero = true;
        for (int item : datas) {
            if (item != 0) {
                isZero = false;
                return isZero;
            }
        }
        return isZero;
    }

    public static void openAppSettings(Context context) {//用于打开权限设置
        // The package: URI selects this app's details page, where the user can change its
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static List<FavoritesModel> sortFavourites(List<FavoritesModel> orderlist) {
        // Fills the two sort keys on each model in place before sorting. orderString is the user's
        // custom name when that name is non-empty, otherwise the POI name. orderPinyin is that
        // same text run through PinyinConverter. The list is then sorted in place and the same
        // list is returned.
        for (int i = 0; i < orderlist.size(); i++) {
            if (isNullOrEmpty(orderlist.get(i).getModifyName())) {
                orderlist.get(i).setOrderString(orderlist.get(i).getPoiModel().getName());//修改备注为空则根据名称排序
                String pinyin1 = PinyinConverter.getInstance().toPinyin(orderlist.get(i).getPoiModel().getName());//拼音
                Logger.logError("sortFavouriteList", "pinyin1 " + pinyin1);
                orderlist.get(i).setOrderPinyin(pinyin1);
            } else {
                orderlist.get(i).setOrderString(orderlist.get(i).getModifyName());//修改备注不为空则根据修改备注排序
                String pinyin2 = PinyinConverter.getInstance().toPinyin(orderlist.get(i).getModifyName());//拼音
                Logger.logError("sortFavouriteList", "pinyin2 " + pinyin2);
                orderlist.get(i).setOrderPinyin(pinyin2);
            }
        }
        return sortByOrderKey(orderlist);
    }

    public static List<FavoritesModel> sortByOrderKey(List<FavoritesModel> orderlist) {
        // Sorts in place with a raw Comparator and returns the same list. The keys come from
        // sortFavourites, so orderString and orderPinyin have to be set on every element first, or
        // the length calls below throw.
        Collections.sort(orderlist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FavoritesModel f1 = (FavoritesModel) o1;
                FavoritesModel f2 = (FavoritesModel) o2;
                return compareFavorites(f1, f2); // 从小到大
            }

            // sumTF and pinyinSumTF are the shorter of the two order-string lengths and of the two
            // pinyin lengths. Only that common prefix is compared position by position. Equal
            // order strings end in compareTo and give 0.
            private int compareFavorites(FavoritesModel f1, FavoritesModel f2) {
                int sumTF = f1.getOrderString().length();
                if (sumTF > f2.getOrderString().length()) {
                    sumTF = f2.getOrderString().length();
                }
                int pinyinSumTF = f1.getOrderPinyin().length();
                if (pinyinSumTF > f2.getOrderPinyin().length()) {
                    pinyinSumTF = f2.getOrderPinyin().length();
                }
                if (!f1.getOrderString().equals(f2.getOrderString())) {
                    Logger.logError("sortFavouriteList", "截取对比内容相同 sortFTList1 长");
                    // The prefixes differ, so a difference exists inside the loops below. Pinyin
                    // is compared first. The original text is used only when the pinyin prefixes
                    // are identical, for example for two names whose characters share readings.
                    if (!f1.getOrderString().substring(0, sumTF).equals(f2.getOrderString().substring(0, sumTF))) {
                        Logger.logError("sortFavouriteList", "截取对比内容不同");
                        int typeResult;
                        if (!f1.getOrderPinyin().substring(0, pinyinSumTF).equals(f2.getOrderPinyin().substring(0, pinyinSumTF))) {
                            // 拼音不同时按拼音逐位比较
                            for (int i = 0; i < pinyinSumTF; i++) {
                                f1.setOrderInt(stringToUnicode(f1.getOrderPinyin(), i));
                                f2.setOrderInt(stringToUnicode(f2.getOrderPinyin(), i));
                                typeResult = compareCharTypes(f1.getOrderInt(), f2.getOrderInt(), false);
                                if (typeResult != 0) {
                                    return typeResult;
                                }
                                // The classes are equal at this point, so f1's class stands for
                                // both.
                                int type = charType(f1.getOrderInt(), false);
                                Logger.logError("sortFavouriteList", "拼音截取不同 分类相同 " + type);
                                if (type == 2) {
                                    // Reads the whole digit run from this position, so numbers
                                    // compare by value instead of by their first digit.
                                    int num1 = findNumber(f1.getOrderPinyin(), i);
                                    int num2 = findNumber(f2.getOrderPinyin(), i);
                                    Logger.logError("sortFavouriteList", "拼音截取不同 第" + i + "位为数字 " + num1 + " " + num2);
                                    if (num1 < num2) {
                                        return -1;
                                    }
                                    if (num1 > num2) {
                                        return 1;
                                    }
                                } else {
                                    if (f1.getOrderInt() < f2.getOrderInt()) {
                                        return -1;
                                    }
                                    if (f1.getOrderInt() > f2.getOrderInt()) {
                                        return 1;
                                    }
                                }
                                Logger.logError("sortFavouriteList", "拼音截取不同 第" + i + "位相同");
                            }
                        } else {
                            // 拼音相同时按原字符串逐位比较
                            Logger.logError("sortFavouriteList", "拼音截取相同");
                            // Text loop, reached when the pinyin prefixes match. Letters and
                            // ideographs are merged into class 3 so the class check does not split
                            // them; they are told apart inside the type 3 branch.
                            for (int i = 0; i < sumTF; i++) {
                                f1.setOrderInt(stringToUnicode(f1.getOrderString(), i));
                                f2.setOrderInt(stringToUnicode(f2.getOrderString(), i));
                                typeResult = compareCharTypes(f1.getOrderInt(), f2.getOrderInt(), true);
                                if (typeResult != 0) {
                                    return typeResult;
                                }
                                int type = charType(f1.getOrderInt(), true);
                                Logger.logError("sortFavouriteList", "拼音截取相同 分类相同 " + type);
                                if (type == 2) {
                                    int num1 = findNumber(f1.getOrderString(), i);
                                    int num2 = findNumber(f2.getOrderString(), i);
                                    Logger.logError("sortFavouriteList", "拼音截取相同 第" + i + "位为数字 " + num1 + " " + num2);
                                    if (num1 < num2) {
                                        return -1;
                                    }
                                    if (num1 > num2) {
                                        return 1;
                                    }
                                } else if (type == 3) {
                                    Logger.logError("sortFavouriteList", "拼音截取相同 第" + i + "位为字母或汉字");
                                    // Inside the merged class, compareCharTypes with merging off
                                    // orders lowercase before uppercase before ideographs. Only
                                    // two characters of the same basic class go further.
                                    int basicType = basicCharType(f1.getOrderInt());
                                    typeResult = compareCharTypes(f1.getOrderInt(), f2.getOrderInt(), false);
                                    if (typeResult != 0) {
                                        return typeResult;
                                    }
                                    // Two ideographs are compared by the pinyin of each single
                                    // character, ignoring case. An exception from the converter is
                                    // printed, and the raw codes below decide instead.
                                    if (basicType == 5) {
                                        try {
                                            String pinyin1 = PinyinConverter.getInstance().toPinyin(f1.getOrderString().substring(i, i + 1));
                                            String pinyin2 = PinyinConverter.getInstance().toPinyin(f2.getOrderString().substring(i, i + 1));
                                            int compareResult = pinyin1.compareToIgnoreCase(pinyin2);
                                            Logger.logError("sortFavouriteList", "拼音截取相同 pinyin1 :" + pinyin1 + " pinyin2 :"
                                                    + pinyin2 + " " + compareResult + " " + i);
                                            if (compareResult < 0) {
                                                return -1;
                                            }
                                            if (compareResult > 0) {
                                                return 1;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Logger.logError("sortFavouriteList", "拼音截取相同 拼音相同 汉字unicode比较 "
                                            + f1.getOrderInt() + " " + f2.getOrderInt());
                                    // Reached when the pinyin is the same, or for Latin letters of
                                    // one case: the raw character codes decide.
                                    if (f1.getOrderInt() < f2.getOrderInt()) {
                                        return -1;
                                    }
                                    if (f1.getOrderInt() > f2.getOrderInt()) {
                                        return 1;
                                    }
                                } else {
                                    if (f1.getOrderInt() < f2.getOrderInt()) {
                                        return -1;
                                    }
                                    if (f1.getOrderInt() > f2.getOrderInt()) {
                                        return 1;
                                    }
                                }
                            }
                        }
                    } else {
                        // One order string starts with the other over the shorter length. A longer
                        // f1 sorts after; a shorter f1 sorts before through the final compareTo.
                        if (f1.getOrderString().length() > f2.getOrderString().length()) {
                            return 1;
                        }
                        if (f1.getOrderString().length() > f2.getOrderString().length()) {
                            return -1;
                        }
                        Logger.logError("sortFavouriteList", "截取对比内容相同");
                    }
                } else {
                    Logger.logError("sortFavouriteList", "完整对比内容相同");
                }
                Logger.logError("sortFavouriteList", "比较位数相同");
                // Reached when the strings are equal or every compared position matched; plain
                // String.compareTo gives the final order.
                return f1.getOrderString().compareTo(f2.getOrderString());
            }
        });
        return orderlist;
    }

    /**
     * Maps both codes to charType classes and orders by class number. Class 1 (symbols and
     * punctuation) comes before 2 (digits), then 3, 4 and 5, and 6 for anything unclassified.
     * Returns 0 when both share a class, which tells callers to look deeper.
     */
    public static int compareCharTypes(float item1, float item2, boolean numberNext) {//比较两个字符的类别
        int sortFTList1 = charType(item1, numberNext);
        int sortFTList2 = charType(item2, numberNext);
        Logger.logError("sortFavouriteList", "compareType " + sortFTList1 + " " + sortFTList2);
        if (sortFTList1 < sortFTList2) {
            return -1;
        } else if (sortFTList1 > sortFTList2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Collects the run of digit-class characters starting at trueFlag and appends each one's value
     * from toDigitValue as decimal text. It stops at the first character that is not a digit or
     * has no value. Example: "a12b" from index 1 gives "12" and so 12; a Roman numeral worth 10
     * adds "10" to the text. Returns -1 when nothing is read, including an index past the end, and
     * Integer.MAX_VALUE when the text overflows an int.
     */
    public static int findNumber(String value, int trueFlag) {//从trueFlag开始 读取数字
        String numString = "";
        int i = trueFlag;
        if (trueFlag < value.length()) {
            for (; i < value.length(); i++) {
                if (charType(value.charAt(i), true) == 2) {
                    int num = toDigitValue(value.charAt(i));
                    if (num != -1) {
                        numString = numString + num;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Drops one leading zero: "007" becomes "07", which still parses to 7, so the value is
        // unchanged.
        if (numString.startsWith("0") && numString.length() > 1) {
            numString = numString.substring(1);//删除开头的0
        }
        Logger.logError("sortFavouriteList", "findNum num:" + numString);
        if (numString.isEmpty()) {
            return -1;
        }
        try {
            return Integer.valueOf(numString);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Takes the UTF-16 code unit at flag as a number, or 0 past the end; the hex round trip gives
     * back the same value. The result then goes through fullWidthToHalf, so full-width punctuation
     * lands half a step after its half-width match.
     */
    public static float stringToUnicode(String value, int flag) {//返回该位置的 unicode码
        int code = 0;
        if (value.length() > flag) {
            code = Integer.parseInt(Integer.toHexString(value.charAt(flag)), 16);
        }
        float result = fullWidthToHalf(code);
        Logger.logError("sortFTList ", "string2Unicode :" + value + " " + flag + " " + result);
        return result;
    }

    /**
     * Classifies a code into sort classes: 1 for half- and full-width punctuation and symbols; 2
     * for digits, including the full-width, Roman-numeral, circled and parenthesized forms; 3 for
     * lowercase a–z; 4 for uppercase A–Z; 5 for the ideograph range the comparator converts to
     * pinyin; 6 for anything else, such as 0. With mergeLetters true, uppercase and ideographs
     * also return 3. Fractional inputs from fullWidthToHalf are tested against the same bounds.
     */
    public static int charType(float unicode, boolean mergeLetters) {//获取int值 的类别
        if (((unicode >= 32 && unicode <= 47)
                || (unicode >= 58 && unicode <= 64)
                || (unicode >= 91 && unicode <= 95)
                || (unicode >= 123 && unicode <= 126)
                || (unicode >= 163 && unicode <= 191)
                || unicode == 161
                || unicode == 215
                || unicode == 247
                || unicode == 8364)) {
            return 1;
        } else if (unicode >= 48 && unicode <= 57) {
            return 2;
        } else if ((unicode >= 8544 && unicode <= 8555)
                || (unicode >= 8560 && unicode <= 8569)) {
            return 2;
        } else if ((unicode >= 9312 && unicode <= 9321)
                || (unicode >= 9332 && unicode <= 9371)) {
            return 2;
        } else if (unicode >= 12832 && unicode <= 12841) {
            return 2;
        } else if ((unicode >= 97 && unicode <= 122)) {
            return 3;
        } else if (unicode >= 65 && unicode <= 90) {
            if (mergeLetters) {
                return 3;
            } else {
                return 4;
            }
        } else if (unicode >= 19968 && unicode <= 40869) {
            if (mergeLetters) {
                return 3;
            } else {
                return 5;
            }
        } else if (((unicode >= 65281 && unicode <= 65295)
                || (unicode >= 65306 && unicode <= 65312)
                || (unicode >= 65339 && unicode <= 65344)
                || (unicode >= 65371 && unicode <= 65374)
                || unicode == 65504
                || unicode == 65505
                || unicode == 65507
                || unicode == 65509)) {
            return 1;
        } else if (unicode >= 65296 && unicode <= 65305) {
            return 2;
        }
        return 6;
    }

    /**
     * Like charType with letters kept apart, but it returns 0 for everything outside lowercase,
     * uppercase and the ideograph range. The comparator calls it only after charType has placed
     * the character in class 3.
     */
    public static int basicCharType(float unicode) {
        if (unicode >= 97 && unicode <= 122) {
            return 3;
        } else if (unicode >= 65 && unicode <= 90) {
            return 4;
        } else if (unicode >= 19968 && unicode <= 40869) {
            return 5;
        }
        return 0;
    }

    /**
     * Maps one code to the number it stands for, using the forms named in the case comments. ASCII
     * and full-width digits give 0 to 9, Roman numerals up to 12, and circled and full-stop forms
     * up to 20. Any code not listed returns -1, which makes findNumber end the run.
     */
    public static int toDigitValue(int num) {//转换 unicode 数值:返回 值
        Logger.logError("sortFavouriteList", "changeNum " + num);
        switch (num) {
            case 48://阿拉伯数字
            case 65296://全角
                return 0;
            case 49://阿拉伯数字
            case 65297://全角
            case 8544://罗马数字 用 unicode 表
            case 8560:
            case 9312://带圈
            case 9332://带括号
            case 9352://带句号
            case 12832://带括号汉字
                return 1;
            case 50://阿拉伯数字
            case 65298://全角
            case 9313://带圈
            case 9333://带括号
            case 9353://带句号
            case 8545://罗马数字 用 unicode 表
            case 8561:
            case 12833://带括号汉字
                return 2;
            case 51://阿拉伯数字
            case 65299://全角
            case 9314://带圈
            case 9334://带括号
            case 9354://带句号
            case 8546://罗马数字 用 unicode 表
            case 8562:
            case 12834://带括号汉字
                return 3;
            case 52://阿拉伯数字
            case 65300://全角
            case 9315://带圈
            case 9335://带括号
            case 9355://带句号
            case 8547://罗马数字 用 unicode 表
            case 8563:
            case 12835://带括号汉字
                return 4;
            case 53://阿拉伯数字
            case 65301://全角
            case 9316://带圈
            case 9336://带括号
            case 9356://带句号
            case 8548://罗马数字 用 unicode 表
            case 8564:
            case 12836://带括号汉字
                return 5;
            case 54://阿拉伯数字
            case 65302://全角
            case 9317://带圈
            case 9337://带括号
            case 9357://带句号
            case 8549://罗马数字 用 unicode 表
            case 8565:
            case 12837://带括号汉字
                return 6;
            case 55://阿拉伯数字
            case 65303://全角
            case 9318://带圈
            case 9338://带括号
            case 9358://带句号
            case 8550://罗马数字 用 unicode 表
            case 8566:
            case 12838://带括号汉字
                return 7;
            case 56://阿拉伯数字
            case 65304://全角
            case 9319://带圈
            case 9339://带括号
            case 9359://带句号
            case 8551://罗马数字 用 unicode 表
            case 8567:
            case 12839://带括号汉字
                return 8;
            case 57://阿拉伯数字
            case 65305://全角
            case 9320://带圈
            case 9360://带句号
            case 8552://罗马数字 用 unicode 表
            case 8568:
            case 12840://带括号汉字
                return 9;
            case 8553://罗马数字 用 unicode 表
            case 8569:
            case 9321://带圈
            case 9361://带句号
            case 12841://带括号汉字
                return 10;
            case 8554://罗马数字 用 unicode 表
            case 9322://带圈
            case 9362://带句号
                return 11;
            case 8555://罗马数字 用 unicode 表
            case 9323://带圈
            case 9363://带句号
                return 12;
            case 9324://带圈
            case 9364://带句号
                return 13;
            case 9325://带圈
            case 9365://带句号
                return 14;
            case 9326://带圈
            case 9366://带句号
                return 15;
            case 9327://带圈
            case 9367://带句号
                return 16;
            case 9328://带圈
            case 9368://带句号
                return 17;
            case 9329://带圈
            case 9369://带句号
                return 18;
            case 9330://带圈
            case 9370://带句号
                return 19;
            case 9331://带圈
            case 9371://带句号
                return 20;
        }
        return -1;
    }

    // 全角标点转换为对应半角标点之后的值（加0.5）
    private static float fullWidthToHalf(float item) {
        // Only the full-width punctuation ranges are shifted; full-width digits and letters pass
        // through unchanged. Subtracting 65248 gives the half-width code, and the 0.5 keeps the
        // two forms distinct while placing the full-width one right after. Example: 65281 becomes
        // 33.5, just after 33.
        if (item >= 65281 && item <= 65295) {
            item = (float) ((item - 65248) + 0.5);
        } else if (item >= 65306 && item <= 65312) {
            item = (float) ((item - 65248) + 0.5);
        } else if (item >= 65339 && item <= 65344) {
            item = (float) ((item - 65248) + 0.5);
        } else if (item >= 65371 && item <= 65374) {
            item = (float) ((item - 65248) + 0.5);
        }
        return item;
    }

    public static void sortByStartTime(List<ReminderModel> reminderList) {
        // Sorts in place: the earlier start time comes first, and for equal start times the
        // earlier creation time. Long.compareTo avoids the overflow that subtracting two longs
        // could cause.
        Collections.sort(reminderList, new Comparator() {
            @Override
            public int compare(Object o1, Object
                    o2) {
                return compareByStartTime((ReminderModel) o1, (ReminderModel) o2);
            }

            private int compareByStartTime(ReminderModel reminder1, ReminderModel reminder2) {
                Logger.logDebug("判断顺序", "" + Long.valueOf(reminder1.getStarttime()).compareTo(reminder2.getStarttime()));
                long starttime1 = reminder1.getStarttime();
                long starttime2 = reminder2.getStarttime();
                if (Long.valueOf(starttime1).compareTo(starttime2) == 0) {
                    // 时间相同则判断创建时间
                    long creatTime1 = reminder1.getCreatTime();
                    long creatTime2 = reminder2.getCreatTime();
                    return Long.valueOf(creatTime1).compareTo(creatTime2);
                } else {
                    return Long.valueOf(starttime1).compareTo(starttime2);
                }
            }
        });
    }

    /**
     * 发送到车消息排序,先处理等待发送，发送失败
     *
     * @param sendList
     * @return
     */
    public static List<PoiSendToCarModel> sortBySendStatus(List<PoiSendToCarModel> sendList) {
        // Sorts in place and returns the same list. Status 1 comes first, then status 2, then all
        // others. Within status 1, 2 or 3, and among the other statuses, the newer sendTime comes
        // first because the times are compared in reverse. Example: a status-3 message sent at 900
        // sorts before one sent at 500, and any status-2 message sorts before both.
        Collections.sort(sendList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareBySendStatus((PoiSendToCarModel) o1, (PoiSendToCarModel) o2);
            }

            private int compareBySendStatus(PoiSendToCarModel message1, PoiSendToCarModel message2) {
                int result = -1;
                if ((message1.getSendStatus() == 1 && message2.getSendStatus() == 1) ||
                        (message1.getSendStatus() == 2 && message2.getSendStatus() == 2) ||
                        (message1.getSendStatus() == 3 && message2.getSendStatus() == 3)) {
                    Logger.logError("sortSTC", "相同  " + message1.getSendStatus());
                    long sendTime1 = message1.getSendTime();
                    long sendTime2 = message2.getSendTime();
                    return Long.valueOf(sendTime2).compareTo(sendTime1);
                } else if (message1.getSendStatus() == 1) {
                    Logger.logError("sortSTC", "前者 SENDTOCAR_WAIT " + message1.getSendStatus());
                    return result;
                } else if (message2.getSendStatus() == 1) {
                    Logger.logError("sortSTC", "后者 SENDTOCAR_WAIT " + message1.getSendStatus());
                    return 1;
                } else if (message1.getSendStatus() == 2) {
                    Logger.logError("sortSTC", "前者 SENDTOCAR_FAILURE " + message1.getSendStatus());
                    return result;
                } else if (message2.getSendStatus() == 2) {
                    Logger.logError("sortSTC", "后者 SENDTOCAR_FAILURE " + message1.getSendStatus());
                    return 1;
                } else {
                    Logger.logError("sortSTC", "其他 " + message1.getSendStatus() + " " + message2.getSendStatus());
                    long sendTime1 = message1.getSendTime();
                    long sendTime2 = message2.getSendTime();
                    return Long.valueOf(sendTime2).compareTo(sendTime1);
                }
            }
        });
        return sendList;
    }

    /**
     * 根据反射, 获取状态栏高度
     *
     * @param activity Activity
     * @return 高度
     */
    public static int getStatusBarHeight(Context activity) {
        // Reads the internal status bar dimension id by reflection, then resolves it to pixels for
        // the given context. Any failure, such as the class or field not being reachable, is
        // printed and leaves the result at 0.
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.getConstructor().newInstance();
            field = c.getField("status_bar_height");
            x = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static boolean isAllDigits(String value) {//判断是否为数字类型
        // Empty text returns false. Otherwise every character has to pass Character.isDigit, which
        // also accepts non-ASCII digits such as full-width ones. Each character is also written to
        // standard output.
        boolean flag = false;
        if (value.length() != 0) {
            for (int i = 0; i < value.length(); i++) {
                System.out.println(value.charAt(i));
                if (!Character.isDigit(value.charAt(i))) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    public static int defaultFlag = 1;

    /**
     * 申请多个权限，不需要再调用ActivityCompat.requestPermissions(activity, permissions, reqCode);
     *
     * @param activity
     * @param permissions
     * @param reqCode
     * @return true: 表示已经获取到所有权限，不会回调onRequestPermissionsResult方法, false: 表示正在申请权限
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions, int reqCode) {
        // Requests only the permissions getDeniedPermissions reports, under reqCode. Returns true
        // when none are pending, and then makes no request.
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), reqCode);
            return false;
        } else {//说明权限都已经通过
            return true;
        }
    }

    /**
     * 判断是否获取了需要的权限
     *
     * @param activity
     * @param permissions
     * @return true: 表示权限都已经获取了
     */
    public static boolean hasAllPermissions(Activity activity, String[] permissions) {
        // Same check as requestPermissionsIfNeeded, without asking the user.
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {//有权限没有通过，需要申请
            return false;
        } else {//说明权限都已经通过
            return true;
        }
    }

    public static boolean requestWriteSettings(Context context, Activity activity) {
        // Before API 23 this permission is granted at install time, so true is returned. From API
        // 23 on, if it is missing, the system screen opens with request code 101 and false is
        // returned. The outcome arrives in onActivityResult, and the caller checks again there.
        if (Build.VERSION.SDK_INT >= 23) {//6.0才用动态权限
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                activity.startActivityForResult(intent, 101);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param activity
     * @param permissions
     * @return
     */
    private static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        // A permission is listed when it is not granted, or when the system says a rationale
        // should be shown. Order follows the input array.
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * 检测GPS是否打开
     *
     * @return
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // False when there is no LocationManager; only the GPS provider is checked, not network
        // location.
        return locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }


    /**
     * 判断手机是否锁屏
     *
     * @return True    锁屏    False    未锁屏
     */
    public static boolean isScreenLocked(Context context) {
        // inKeyguardRestrictedInputMode is true while the keyguard is shown; with no
        // KeyguardManager the screen is reported as not locked.
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyguardManager != null) {
            boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
            if (flag) {
                Logger.logError("LMNManager", "isLockedScreen 锁屏");
                return true;
            } else {
                Logger.logError("LMNManager", "isLockedScreen 未锁屏");
                return false;
            }
        }
        return false;
    }

    /**
     * 设置小米系统状态栏字体颜色
     *
     * @param activity
     * @param isFontDark
     * @return
     */
    public static boolean setMiuiStatusBarDark(Activity activity, boolean isFontDark) {
        // Finds a vendor-specific layout-params class and its dark-mode flag by reflection, then
        // calls the window's setExtraFlags with that flag as the mask. The value is the flag to
        // set it, or 0 to clear it, so other extra flags are left alone. Returns false where the
        // class or method does not exist.
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag = 0;
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), isFontDark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置魅族状态栏字体颜色
     *
     * @param activity
     * @param darkIcon
     */
    public static boolean setMeizuStatusBarDark(Activity activity, boolean darkIcon) {
        // Toggles a vendor-specific bit in a hidden layout-params field found by reflection: OR
        // sets it for dark icons, AND with its inverse clears it. The params have to be written
        // back through setAttributes for the window to apply them. Returns false for a null
        // activity or when the fields are absent.
        if (null != activity) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkIcon) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                activity.getWindow().setAttributes(lp);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 设置状态栏中字体颜色
     */
    public static void setLightStatusBar(Activity activity, boolean dark) {
        // dark true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which requests dark status bar content.
        // The current value is read and modified, so other visibility flags are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (dark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    /**
     * 删除文件路径
     */
    public static void deletePath(String path) {
        // A missing path is ignored; an existing path is removed together with its contents.
        File file = new File(path);
        if (file.exists()) { // 判断是否存在
            deleteRecursively(file); // 删除所有文件
        }
    }

    /**
     * 递归删除
     *
     * @param dirFile
     */
    public static void deleteRecursively(File dirFile) {
        // Deletes children before their directory, because a directory has to be empty to be
        // deleted. Results of delete are not checked, so anything that cannot be removed stays
        // without an error. listFiles gives null when the directory cannot be read, and then only
        // the directory itself is tried.
        if (dirFile.exists()) {
            if (dirFile.isFile()) {
                dirFile.delete();
            } else if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                if (files == null || files.length == 0) {
                    dirFile.delete();
                } else {
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        deleteRecursively(files[i]);
                    }
                    dirFile.delete();
                }
            }
        }
    }

    /**
     * 生成缩略图，采样率至少为8
     *
     * @param path
     * @return
     */
    public static Bitmap getThumbnail(String path, int w, int h) {
        // The first pass sets inJustDecodeBounds, so only the image size is read. The sample size
        // is the larger of the width and height ratios, raised to at least 8; the decoder may
        // round it down to a power of two. Example: 4000x3000 for 100x100 gives 40 and 30, so 40;
        // a 400x300 image gives 4 and 3, so 8. w and h have to be positive, or the division
        // throws.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int beWidth = options.outWidth / w;
        int beHeight = options.outHeight / h;
        int beSize = beWidth > beHeight ? beWidth : beHeight;
        if (beSize <= 8) {
            beSize = 8;
        }
        options.inSampleSize = beSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // extractThumbnail center-crops and scales to exactly w by h. OPTIONS_RECYCLE_INPUT
        // recycles the decoded bitmap, so only the returned bitmap stays usable.
        Bitmap tchbitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return tchbitmap;
    }

    /**
     * 统计相同日期的元素数，这是按天划分！
     *
     * @param reminderModels
     */
    public static List<Integer> countSameDayItems(List<ReminderModel> reminderModels) {
        // Returns one number per reminder: its position within the current run of consecutive
        // reminders on the same yyyy-MM-dd day. Example: start days D1, D1, D2, D2, D2 give 1, 2,
        // 1, 2, 3. The list cannot be empty, because element 0 is read first. The counts are per
        // day only when the list is already grouped by day, since each item is compared only with
        // the day of the current run.
        List<Integer> valuableList = new ArrayList<Integer>();
        int count = 1;
        String oldDate = DateUtil.formatMillis(reminderModels.get(0).getStarttime(), "yyyy-MM-dd");
        valuableList.add(count);
        for (int i = 1; i < reminderModels.size(); i++) {
            if (oldDate.equals(DateUtil.formatMillis(reminderModels.get(i).getStarttime(), "yyyy-MM-dd"))) {
                count++;
                valuableList.add(count);
            } else {
                count = 1;
                valuableList.add(count);
                oldDate = DateUtil.formatMillis(reminderModels.get(i).getStarttime(), "yyyy-MM-dd");
            }
        }
        return valuableList;
    }

    /**
     * 消息日志写入 sd卡中
     *
     * @param myContext 上下文
     */
    public static void initLogStorage(Context myContext, Activity activity) {
        // Does nothing unless external storage is mounted. On API 23 and later without write
        // permission, it requests the permission with request code 102 and returns, so it has to
        // be called again after the grant. Otherwise it creates the directories and starts logging
        // into the general log directory.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Logger.logError("Util", "判断sd卡不存在");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (myContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return;
            }
        }
        DirUtils.createDirectory(StoragePaths.fvmEntryDirectory);
        Logger.logError("Util", StoragePaths.allDirectory);
        startLogging(DirUtils.createDirectory(StoragePaths.allDirectory));
        DirUtils.createDirectory(StoragePaths.crashDirectory);
    }

    /**
     * The single log writer for the process; startLogging creates it once, and stopLogging leaves
     * the reference in place.
     */
    public static LogcatDumper logWriter = null;
    /**
     * Process id, passed to the writer as text; it is read again when the writer is created.
     */
    private static int processId = android.os.Process.myPid();

    /**
     * 开始 写入操作
     *
     * @param logDir
     */
    public static void startLogging(File logDir) {
        // A null directory only logs an error. The writer is created once, targeting a file named
        // by the current time in the pattern yyyy-MM-dd-HH-mm-ss plus .txt. It is started only
        // when isAlive reports false, so repeated calls do not start it twice.
        if (logDir != null) {
            if (logWriter == null) {
                processId = android.os.Process.myPid();
                SimpleDateFormat formatterFile = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String fileDate = formatterFile.format(new Date());
                String fileDate2 = fileDate + ".txt";
                Logger.logError("Util", logDir.getPath() + File.separator + fileDate2);
                logWriter = new LogcatDumper(String.valueOf(processId), logDir.getPath() + File.separator + fileDate2);
            }
            if (!logWriter.isAlive()) {
                logWriter.start();
            }
        } else {
            Logger.logError("Util", "startLogs logFile is null");
        }
    }

    /**
     * 停止写入
     */
    public static void stopLogging() {
        // Clears a static running flag on LogcatDumper that is shared by every instance; logWriter
        // itself is not reset.
        LogcatDumper.running = false;
    }

    public static void setVisibilityIfChanged(View v, int toVisibility) {//避免重复设置visibility
        // Compares first, so setVisibility runs only on a real change.
        if (toVisibility != v.getVisibility()) {
            v.setVisibility(toVisibility);
        }
    }

    private static DateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * 获取文件 md5   对比文件有没有改变用
     *
     * @param dataFile
     * @return
     */
    public static synchronized String getFileMd5(File dataFile) {
        // Returns "" for a null or missing file and for any read or digest error, so "" means no
        // hash. The file is streamed in 512 KiB chunks. The 16-byte digest is printed as lowercase
        // hex, left-padded with zeros to 32 characters. The method is synchronized on the class,
        // so one hash runs at a time.
        if (dataFile == null) {
            return "";
        }
        if (!dataFile.exists()) {
            return "";
        }
        BigInteger bi = null;
        RandomAccessFile in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new RandomAccessFile(dataFile, "r");
            byte[] dataBuffer = new byte[512 * 1024];
            int len;
            while ((len = in.read(dataBuffer)) != -1) {
                md.update(dataBuffer, 0, len);
            }
            byte[] b = md.digest();
            // Signum 1 makes the digest a positive number. toString(16) drops leading zero digits,
            // which the loop below restores. Example: a digest whose first byte is 0x0f prints 31
            // characters until padded.
            bi = new BigInteger(1, b);
            String md5 = bi.toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            md.reset();
            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally, so the file handle is released on success and on every error
                // path.
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getDeviceId(Context context) {//获取当前设备的 唯一序列号
        // Returns "" when there is no telephony service; otherwise it returns what
        // TelephonyManager.getDeviceId gives, which needs the phone-state permission.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            return "";
        }
        String id = tm.getDeviceId();
        return id;
    }


    public static String getLocalIpAddress() {
        // Collects non-loopback, non-link-local addresses that isValidIpv4 accepts. It then
        // prefers the first one starting with "192.", then the first starting with "172.". A
        // SocketException, an empty list, or a list with neither prefix all end in the fixed
        // default at the bottom.
        List<String> interfaceAddressList = new ArrayList<String>();
        StringBuilder res = new StringBuilder();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface itf = en.nextElement();
                Log.d("LocalIp", "name" + "：" + itf.getName());
                Enumeration<InetAddress> enumIP = itf.getInetAddresses();
                while (enumIP.hasMoreElements()) {
                    InetAddress inetAddress = enumIP.nextElement();
                    Log.d("LocalIp", "ip地址" + "：" + inetAddress.getHostAddress().toString());
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        if (isValidIpv4(inetAddress.getHostAddress().toString())) {
                            Log.d("LocalIp", "ip地址" + "：" + inetAddress.getHostAddress().toString());
                            interfaceAddressList.add(inetAddress.getHostAddress().toString());
                        }
                    }
                }
            }
            // 优先返回192开头的地址，其次172开头的地址
            if (interfaceAddressList != null) {
                for (int i = 0; i < interfaceAddressList.size(); i++) {
                    if (interfaceAddressList.get(i).startsWith("192.")) {
                        Log.d("LocalIp", "192 ip地址" + "：");
                        return interfaceAddressList.get(i);
                    }
                }

                for (int i = 0; i < interfaceAddressList.size(); i++) {
                    if (interfaceAddressList.get(i).startsWith("172.")) {
                        Log.d("LocalIp", "172 ip地址" + "：");
                        return interfaceAddressList.get(i);
                    }
                }
            }
        } catch (SocketException ex) {
            Log.d("LocalIp", "异常");
        }
        return "192.168.43.1";
    }

    /**
     * 判断是否是ipv4的格式
     *
     * @return
     */
    public static boolean isValidIpv4(String text2) {
        if (text2.contains(".")) {
            String[] addressBytes3 = text2.split("\\.");
            if (addressBytes3.length == 4 && !text2.startsWith("10")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存车辆鉴权信息
     *
     * @param credentials
     */
    public static void saveCredentials2(Map<MIBIdentifier, PersistentCredentials> credentials) {
        // Creates a fresh store on each call and hands it the whole map; JsonBasedCredentialsStore
        // decides how and where it is written.
        JsonBasedCredentialsStore mJsonBasedCredentialsStore = new JsonBasedCredentialsStore();
        mJsonBasedCredentialsStore.saveCredentials(credentials);
    }

    /**
     * 获取保存的车辆鉴权信息
     */
    public static Map<MIBIdentifier, PersistentCredentials> loadCredentials2() {
        // Turns an empty result into null, so callers test for null rather than size. The store's
        // map is taken to be non-null, since size is called on it.
        JsonBasedCredentialsStore mJsonBasedCredentialsStore = new JsonBasedCredentialsStore();
        Map<MIBIdentifier, PersistentCredentials> credentialsStore = mJsonBasedCredentialsStore.loadCredentials();
        Log.d("JsonBased", "get file " + credentialsStore.size());
        if (credentialsStore.size() == 0) {
            credentialsStore = null;
        }
        return credentialsStore;
    }


    public static void deleteCredentials() {
        // A new store instance performs the removal of the saved credentials.
        JsonBasedCredentialsStore mJsonBasedCredentialsStore = new JsonBasedCredentialsStore();
        mJsonBasedCredentialsStore.deleteFromFile();
    }

    /**
     * 设置沉浸式全屏
     *
     * @param activity
     */
    public static void setImmersiveStatusBar(Activity activity) {
        // Sets fullscreen layout and hidden navigation on the window params first, then overrides
        // the decor view's flags. From API 19 the sticky immersive flags are added, so swiped-in
        // bars hide again on their own; before that, plain fullscreen and hidden navigation are
        // used.
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }

    /**
     * 网络直接获取工具
     */
    public static class NetworkUtils {
        // 没有网络连接
        private final static int NETWORN_NONE = 0;
        // wifi模式下
        private final static int NETWORN_WIFI = 1;
        // 手机 2G网络下
        private final static int NETWORN_2G = 2;
        // 手机 3G网络下
        private final static int NETWORN_3G = 3;
        // 手机 4G网络下
        private final static int NETWORN_4G = 4;

        /**
         * The type constants run from 0 to 4, but getNetworkType can also return 5 for mobile
         * subtypes it does not list; neither isWifi nor is3GOr4G matches that value.
         */
        public static boolean isWifi(Context mContext) {
            return getNetworkType(mContext) == NETWORN_WIFI;
        }

        public static boolean is3GOr4G(Context mContext) {
            // Calls getNetworkType up to twice, so the two reads may see different network states.
            if (getNetworkType(mContext) == NETWORN_4G || getNetworkType(mContext) == NETWORN_3G) {
                return true;
            }
            return false;
        }

        public static int getNetworkType(Context mContext) {
            // Returns NETWORN_NONE without a ConnectivityManager or a connected active network. A
            // connected network that is neither mobile nor Wi-Fi, such as Ethernet, also gives 0.
            // Mobile subtypes map to 2G, 3G, or 4G for LTE.
            int netType = NETWORN_NONE;
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return netType;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            netType = NETWORN_2G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            netType = NETWORN_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = NETWORN_4G;
                            break;
                        default:
                            // 其他移动网络
                            netType = 5;
                            break;
                    }
                } else if (nType == ConnectivityManager.TYPE_WIFI) {
                    netType = NETWORN_WIFI;
                }
            }
            return netType;
        }
    }
}
