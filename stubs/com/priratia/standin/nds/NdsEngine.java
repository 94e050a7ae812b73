package com.priratia.standin.nds;

import com.priratia.vwentrynaviapp.core.jni.Mu_AuthInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_CAInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_NetSettingInfo;
import com.priratia.vwentrynaviapp.core.jni.Mu_UpdateProgress;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;
import com.priratia.vwentrynaviapp.core.jni.NdsIuInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native map-update engine (libNdsIuInterface.so and
 * libnds_lib_interface_entrynavi.so), which can't be had here. The stand-in libraries built from
 * stubs/native/ answer each Mu_* native of NdsIuInterface by calling the method of the same name
 * here. The installed version of each region is read from the data file GLOBE/regions.tsv under
 * the data folder given to Mu_Initialize (lines "urId&lt;TAB&gt;version"); the versions on offer
 * come from the map-update server named by Mu_SetAuthInfo (GET url/versions), and packages are
 * fetched from it (GET url/package/urId, resumed with Range) into the folder that cacheDir in the
 * configuration folder's mu.properties names under the folder of Mu_SetConfiguration. Progress goes through NdsIuInterface.Mu_UpdateStatusCallback
 * as (updating step, percent, speed in bytes/s, region id, error code).
 */
public class NdsEngine {

    private static String baseDir = null;
    private static String cacheDir = null;
    private static boolean initialized = false;
    private static String url = null;
    private static String token = null;
    private static int connectTimeout = 15;
    private static int serverVersion = 0;
    private static final Map<Integer, Integer> installed = new HashMap<>();
    /** urId to the region's offer: {toVersion, package size}; names in offerNames. */
    private static final Map<Integer, int[]> offers = new TreeMap<>();
    private static final Map<Integer, String> offerNames = new HashMap<>();
    /** Regions being fetched, with their stop request. */
    private static final Map<Integer, Boolean> fetching = new ConcurrentHashMap<>();

    public static synchronized int Mu_SetConfiguration(String path) {
        baseDir = path;
        return 0;
    }

    public static int Mu_SetConfiguration_language(int language) {
        return 0;
    }

    public static synchronized int Mu_Initialize(String resPath, String tmpPath) {
        if (baseDir == null || resPath == null || tmpPath == null) {
            return NdsIuInterface.MU_ERROR_INVALID_PARAMETER;
        }
        installed.clear();
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(new File(tmpPath, "mu.properties"))) {
            settings.load(reader);
        } catch (IOException e) {
            return NdsIuInterface.MU_ERROR_CONFIGURATION_UNSUPPORTED;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(resPath, "GLOBE/regions.tsv")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\t");
                if (fields.length == 2 && !line.startsWith("#")) {
                    installed.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return NdsIuInterface.MU_ERROR_INVALID_LOCAL_DATABASE;
        }
        cacheDir = baseDir + "/" + settings.getProperty("cacheDir");
        initialized = true;
        return 0;
    }

    public static synchronized int Mu_Release() {
        initialized = false;
        offers.clear();
        offerNames.clear();
        serverVersion = 0;
        return 0;
    }

    public static synchronized int Mu_SetAuthInfo(Mu_AuthInfo info) {
        url = info.getUrl();
        token = info.getToken();
        return 0;
    }

    public static int Mu_SetCAInfo(Mu_CAInfo info) {
        return 0;
    }

    public static synchronized int Mu_SetNetSettingInfo(Mu_NetSettingInfo info) {
        if (info.getNetConnectTimeout() > 0) {
            connectTimeout = info.getNetConnectTimeout();
        }
        return 0;
    }

    public static int Mu_SetUpdateStatusCallback() {
        return 0;
    }

    public static int Mu_SyncVersionWithCloud(int product) {
        if (!initialized) {
            return NdsIuInterface.MU_ERROR_SDK_NOT_INITIALIZED;
        }
        if (url == null) {
            return NdsIuInterface.MU_ERROR_VERSION_SERVICE_UNREACHABLE;
        }
        HttpURLConnection conn = null;
        try {
            conn = open("/versions", 0);
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) {
                return NdsIuInterface.MU_ERROR_AUTHENTICATION_FAILED;
            }
            if (code != 200) {
                return NdsIuInterface.MU_ERROR_VERSION_SERVICE_UNREACHABLE;
            }
            JSONObject versions = new JSONObject(readText(conn.getInputStream()));
            JSONArray regions = versions.getJSONArray("regions");
            synchronized (NdsEngine.class) {
                offers.clear();
                offerNames.clear();
                serverVersion = versions.getInt("version");
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject region = regions.getJSONObject(i);
                    offers.put(region.getInt("urId"), new int[]{serverVersion, region.getInt("size")});
                    offerNames.put(region.getInt("urId"), versions.getString("versionName"));
                }
            }
            return 0;
        } catch (IOException e) {
            return NdsIuInterface.MU_ERROR_NETWORK_UNAVAILABLE;
        } catch (JSONException e) {
            return NdsIuInterface.MU_ERROR_VERSION_SERVICE_UNREACHABLE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Asks the server again; null when the token is refused, empty when it can't be reached.
     */
    public static int[] Mu_SyncVersionInRealTime(int product, int source, int count) {
        int state = Mu_SyncVersionWithCloud(product);
        if (state == NdsIuInterface.MU_ERROR_AUTHENTICATION_FAILED) {
            return null;
        }
        return state == 0 ? new int[]{serverVersion} : new int[0];
    }

    public static synchronized List<Mu_UrUpdateInfo> Mu_GetUrUpdateInfoList(int product, int source, int count) {
        List<Mu_UrUpdateInfo> list = new ArrayList<>();
        for (Integer urId : offers.keySet()) {
            if (list.size() < count) {
                list.add(Mu_GetUrUpdateInfo(source, product, urId));
            }
        }
        return list;
    }

    public static synchronized Mu_UrUpdateInfo Mu_GetUrUpdateInfo(int source, int product, int urId) {
        int[] offer = offers.get(urId);
        if (offer == null) {
            return null;
        }
        Mu_UrUpdateInfo info = new Mu_UrUpdateInfo();
        info.setUrId(urId);
        Integer version = installed.get(urId);
        info.setVersion(version == null ? 0 : version);
        info.setToVersion(offer[0]);
        info.setToVersionName(offerNames.get(urId));
        info.setUpdatePackageSize(offer[1]);
        long fetched = packageFile(urId).length();
        Mu_UpdateProgress progress = new Mu_UpdateProgress();
        if (fetching.containsKey(urId)) {
            progress.setUpdatingStep(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCHING);
        } else if (fetched >= offer[1]) {
            progress.setUpdatingStep(NdsIuInterface.UPDATE_STEP_PACKAGE_READY);
        } else if (fetched > 0) {
            progress.setUpdatingStep(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCH_STOPPED);
        } else {
            progress.setUpdatingStep(NdsIuInterface.UPDATE_STEP_NOT_START);
        }
        progress.setPercent(percent(fetched, offer[1]));
        info.setProgress(progress);
        return info;
    }

    public static synchronized int Mu_GetUrCount(int position) {
        return offers.size();
    }

    public static int[] Mu_GetBindingUrIds(int source, int product, int urId, int type) {
        return new int[0];
    }

    /**
     * Fetches the region's package from where an earlier fetch stopped; blocks until it is
     * complete (0), stopped (-107), refused (-304) or failed (-403).
     */
    public static int Mu_FetchUpdateRegion(int product, int urId) {
        int[] offer;
        synchronized (NdsEngine.class) {
            if (!initialized) {
                return NdsIuInterface.MU_ERROR_SDK_NOT_INITIALIZED;
            }
            offer = offers.get(urId);
            if (offer == null) {
                return NdsIuInterface.MU_ERROR_INVALID_PARAMETER;
            }
            if (fetching.putIfAbsent(urId, false) != null) {
                return NdsIuInterface.MU_ERROR_ALREADY_WORKING;
            }
        }
        File file = packageFile(urId);
        file.getParentFile().mkdirs();
        long fetched = file.length();
        HttpURLConnection conn = null;
        try {
            if (fetched >= offer[1]) {
                report(NdsIuInterface.UPDATE_STEP_PACKAGE_READY, 100, 0, urId, 0);
                return 0;
            }
            report(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCHING, percent(fetched, offer[1]), 0, urId, 0);
            conn = open("/package/" + urId + "?toVersion=" + offer[0], fetched);
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) {
                report(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCH_STOPPED, percent(fetched, offer[1]), 0, urId,
                        NdsIuInterface.MU_ERROR_AUTHENTICATION_FAILED);
                return NdsIuInterface.MU_ERROR_AUTHENTICATION_FAILED;
            }
            if (code != 206 && code != 200) {
                throw new IOException("HTTP " + code);
            }
            long start = System.currentTimeMillis();
            long received = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file, code == 206)) {
                if (code == 200) {
                    fetched = 0;
                }
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    fetched += count;
                    received += count;
                    int percent = percent(fetched, offer[1]);
                    long millis = Math.max(1, System.currentTimeMillis() - start);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCHING, percent, (int) (received * 1000 / millis), urId, 0);
                    }
                    if (fetching.get(urId)) {
                        report(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCH_STOPPED, percent, 0, urId, NdsIuInterface.MU_ERROR_UPDATE_CANCEL);
                        return NdsIuInterface.MU_ERROR_UPDATE_CANCEL;
                    }
                }
            }
            if (fetched != offer[1]) {
                throw new IOException("package ended at " + fetched + " of " + offer[1]);
            }
            report(NdsIuInterface.UPDATE_STEP_PACKAGE_READY, 100, 0, urId, 0);
            return 0;
        } catch (IOException e) {
            report(NdsIuInterface.UPDATE_STEP_PACKAGE_FETCH_STOPPED, percent(file.length(), offer[1]), 0, urId,
                    NdsIuInterface.MU_ERROR_PACKAGE_FETCH_FAILED);
            return NdsIuInterface.MU_ERROR_PACKAGE_FETCH_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            fetching.remove(urId);
        }
    }

    public static int Mu_StopUpdateRegion(int product, int urId) {
        return fetching.replace(urId, true) != null ? 0 : NdsIuInterface.MU_ERROR_CANCEL_FAILED;
    }

    public static synchronized String Mu_GetFetchPackgeFile(int product, int urId) {
        int[] offer = offers.get(urId);
        File file = packageFile(urId);
        return offer != null && file.length() >= offer[1] ? file.getAbsolutePath() : null;
    }

    public static int Mu_CleanFetchPackage(int source, int product, int urId, int version, int toVersion) {
        return Mu_CleanUpdateRegion(source, product, urId);
    }

    public static int Mu_CleanUpdateRegion(int source, int product, int urId) {
        if (fetching.containsKey(urId)) {
            return NdsIuInterface.MU_ERROR_ALREADY_WORKING;
        }
        File[] files = packageFile(urId).getParentFile().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(urId + "_") && !files[i].delete()) {
                return NdsIuInterface.MU_ERROR_PATH_NOT_WRITABLE;
            }
        }
        return 0;
    }

    private static File packageFile(int urId) {
        int[] offer = offers.get(urId);
        return new File(cacheDir, urId + "_" + (offer == null ? 0 : offer[0]) + ".nds");
    }

    private static int percent(long fetched, int size) {
        return size <= 0 ? 0 : (int) Math.min(100, fetched * 100 / size);
    }

    private static void report(int step, int percent, int speed, int urId, int errorCode) {
        NdsIuInterface.Mu_UpdateStatusCallback(step, percent, speed, urId, errorCode);
    }

    private static HttpURLConnection open(String path, long from) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setConnectTimeout(connectTimeout * 1000);
        conn.setReadTimeout(connectTimeout * 1000);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        return conn;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
