/*
 * Builds the JSON and key/value payloads for the map-upload connection and turns incoming event,
 * result and update messages into calls on one registered ParseResponseListener. The single shared
 * instance from getInstance holds that listener, so setOnParseResponseListener has to be called
 * before handleEvent, handleResult or handleUpdate can deliver anything. The province list comes
 * from MapUpdateStore entries whose update has finished and whose file exists on disk. Incoming
 * messages are routed by their "type" string.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import android.content.Context;
import android.util.Log;

import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUploadParams {
    /**
     * Callbacks fired by the handle methods, synchronously on the thread that passed the message
     * in; one message can cause zero, one or two calls.
     */
    public static interface ParseResponseListener {
        void onResult(int result, TransferInfo info);

        void onProcess(int regionId, int process, int synchronizedLength);
        void onBondList(ArrayList<Integer> regionList);
        void onDownloadTask(TransferInfo info);
        void onSwitch(boolean isSync, ArrayList<Integer> regionList);
        void onUpdate(int status);
        void onRegionStateChanged(int regionId);
    }

    private static MapUploadParams instance = null;
    private ParseResponseListener listener = null;

    /**
     * Creates the shared instance on the first call and returns the same object afterwards; every
     * call also writes a log line at error level.
     */
    public static MapUploadParams getInstance() {
        Log.e("MapUploadParams", "MapUploadParams getInstance");
        if (instance == null) {
            instance = new MapUploadParams();
        }
        return instance;
    }

    public void setOnParseResponseListener(ParseResponseListener listener) {
        this.listener = listener;
    }

    private void cancleOnParseResponseListener(ParseResponseListener listener) {
        this.listener = null;
    }

    public String getProvinceFileUrl() {
        return "/lcnsnavigation/mapupdate/provinceFile";
    }

    public String getProvinceListUrl() {
        return "/lcnsnavigation/mapupdate/jsonProvinceList";
    }

    /**
     * Produces {"name":"jsonProvinceList","data":[...]} with one object per store record that
     * passes the filters, or returns null if building the JSON throws. For example, if the store
     * returns three records and one has a null path, "data" holds two entries. The locale flag
     * from CommonUtils2.isNotChineseLocale is passed straight to getAll, so it decides which
     * records are listed.
     */
    public String buildProvinceListJson(Context context) {
        String json = null;
        List<Mu_UrUpdateInfo> mapList = MapUpdateStore.getInstance(context).getAll(CommonUtils2.isNotChineseLocale(context));
        try {
            JSONArray regionList = new JSONArray();
            Mu_UrUpdateInfo entity = null;
            for (int i = 0; i < mapList.size(); i++) {
                entity = mapList.get(i);
                // Records whose update has not finished, that have no path, or whose file is
                // missing are skipped, so every listed "size" is the length of a file that existed
                // when the list was built.
                if (!NdsUpdateManager.isUpdateFinished(entity))
                    continue;
                if (entity.getPath() == null) {
                    continue;
                }
                File file = new File(entity.getPath());
                if (!file.exists()) {
                    continue;
                }
                JSONObject region = new JSONObject();
                region.put("version", entity.getVersion());
                region.put("toversion", entity.getToVersion());
                // productID is the constant 1 for every entry.
                region.put("productID", 1);
                region.put("urID", entity.getUrId());
                // The size is read from the file at build time, not taken from the stored record.
                region.put("size", file.length());
                region.put("toVersionName", entity.getToVersionName());
                regionList.put(region);
            }
            JSONObject jo = new JSONObject();
            jo.put("name", "jsonProvinceList");
            jo.put("data", regionList);
            json = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The int goes out unchanged under "version"; for example, 64 gives
     * {"name":"mapconfig","version":64}.
     */
    public String buildMapConfigJson(int deviceStorage) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("name", "mapconfig");
            jo.put("version", deviceStorage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * UR file params
     */
    public HashMap<String, String> buildFileParams(File regionFile, String md5) {
        // Describes a transfer of exactly one file: total count and current file number are both
        // "1", and total size equals current size because both come from regionFile.length().
        // Numbers are turned into decimal strings by concatenation, so a 2048-byte file gives
        // "2048" for both size keys. The md5 value is stored exactly as given.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(KEY_FILE_TYPE, "5");
        params.put(KEY_FILE_TOTAL_SIZE, "" + regionFile.length());
        params.put(KEY_FILE_TOTAL_COUNT, "1");

        params.put(KEY_CURRENT_FILE_NUM, "1");
        params.put(KEY_CURRENT_FILE_NAME, regionFile.getName());
        params.put(KEY_CURRENT_FILE_PATH, regionFile.getPath());
        params.put(KEY_CURRENT_FILE_SIZE, "" + regionFile.length());
        params.put(KEY_CURRENT_FILE_MD5_CODE, md5);

        return params;
    }

    public void onProgressReport(JSONObject response) throws JSONException {
        // Progress reports are ignored.
    }

    /**
     * Parameter names used as the map keys in buildFileParams.
     */
    private static final String KEY_FILE_TYPE = "FileType";
    private static final String KEY_FILE_TOTAL_SIZE = "FileTotalSize";
    private static final String KEY_FILE_TOTAL_COUNT = "FileTotalCount";
    private static final String KEY_CURRENT_FILE_NUM = "CurrentFileNum";
    private static final String KEY_CURRENT_FILE_NAME = "CurrentFileName";
    private static final String KEY_CURRENT_FILE_PATH = "CurrentFilePath";
    private static final String KEY_CURRENT_FILE_SIZE = "CurrentFileSize";
    private static final String KEY_CURRENT_FILE_MD5_CODE = "CurrentFileMD5Code";


    /**
     * Builds the subscription request: interval and updatelimit are both 0, and the event path
     * lists the fields the event messages are expected to carry.
     */
    public String buildSubscribeJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("type", "subscribe");
            jo.put("event", "/lcnsnavigation/mapupdate?$fields=selectRegionID,type,uri,state,fileName,filePosition,filesNameDownloaded#<uniqueid-per-session>");
            jo.put("interval", 0);
            jo.put("updatelimit", 0);
            jo.put("Authorization", "token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Routes by "type", ignoring case; unknown types cause no callback. Any missing or mistyped
     * key makes a getString/getInt call throw JSONException, which goes to the caller, and
     * callbacks made before that point are not undone.
     */
    public void handleEvent(JSONObject rsp) throws JSONException {
        String type = rsp.getString("type");
        if (type.equalsIgnoreCase("none") || type.equalsIgnoreCase("interruption")) {
            int regionId = rsp.getInt("selectRegionID");
            // A negative selectRegionID means no download task and no progress callback.
            if (regionId >= 0) {
                String filePath = rsp.getString("filePath");
                int filePosition = rsp.getInt("filePosition");
                int sessionId = rsp.getInt("MXSessionId");
                TransferInfo downloadTaskInfo = new TransferInfo();
                downloadTaskInfo.setRegionId(regionId);
                downloadTaskInfo.setPosition(filePosition);
                downloadTaskInfo.setSessionId(sessionId);
                downloadTaskInfo.setFilePath(filePath);
                listener.onDownloadTask(downloadTaskInfo);
                // Only "none" also reports progress, with 0 as the progress value and filePosition
                // as the synchronized length; for example, filePosition 4096 gives onDownloadTask
                // and then onProcess(regionId, 0, 4096), while "interruption" gives onDownloadTask
                // alone.
                if (type.equalsIgnoreCase("none")) {
                    listener.onProcess(regionId, 0, filePosition);
                }
            }
        } else if (type.equalsIgnoreCase("process")) {
            int regionId = rsp.getInt("selectRegionID");
            int process = rsp.getInt("process");
            int synchronizedLength = rsp.getInt("synchronizedLength");
            listener.onProcess(regionId, process, synchronizedLength);


        } else if (type.equalsIgnoreCase("transferState")) {
            int transferState = rsp.getInt("transferState");
            int regionId = rsp.getInt("selectRegionID");

            // States 1, 2 and 3 each call onRegionStateChanged with the region; any other value
            // makes no call.
            switch (transferState) {
                case 1:
                    listener.onRegionStateChanged(regionId);
                    break;
                case 2:
                    listener.onRegionStateChanged(regionId);
                    break;
                case 3:
                    listener.onRegionStateChanged(regionId);
                    break;
            }
        } else if (type.equalsIgnoreCase("switch")) {
            String state = rsp.getString("state");
            // A state of "ok" or "done" in any letter case counts as synced; for example, "DONE"
            // gives true and "fail" gives false.
            boolean isSync = isOk(state) || state.equalsIgnoreCase("done");
            ArrayList<Integer> bondList = new ArrayList<>();
            // Region ids are copied in array order; an empty array still produces an onSwitch call
            // with an empty list.
            JSONArray ar = rsp.getJSONArray("RegionID");
            for (int i = 0; i < ar.length(); i++) {
                int regionId = ar.getInt(i);
                bondList.add(regionId);
            }
            listener.onSwitch(isSync, bondList);
        }
    }

    /**
     * On an "ok" state with data type "result", onResult gets the data's "result" int and a
     * TransferInfo that starts at position 0. On any other state, onBondList gets a one-element
     * list. An "ok" message of another type gives no callback, and JSON errors are printed and
     * swallowed, so a malformed message may give no callback at all.
     */
    public void handleResult(JSONObject rsp) {
        try {
            String state = rsp.getString("state");
            if (isOk(state)) {
                JSONObject data = rsp.getJSONObject("data");
                String type = data.getString("type");
                if (type.equals("result")) {
                    int selectRegionID = data.getInt("result");
                    int regionId = data.getInt("selectRegionID");
                    String filePath = data.getString("filePath");
                    int sessionId = data.getInt("MXSessionId");
                    TransferInfo transferInfo = new TransferInfo();
                    transferInfo.setRegionId(regionId);
                    transferInfo.setPosition(0);
                    transferInfo.setSessionId(sessionId);
                    transferInfo.setFilePath(filePath);
                    listener.onResult(selectRegionID, transferInfo);
                }
            } else {
                JSONObject data = rsp.getJSONObject("data");
                String type = data.getString("type");
                // Stays -1 unless the data type is "result", so the list passed to onBondList is
                // [-1] in that case.
                int selectRegionID = -1;
                if (type.equals("result")) {
                    selectRegionID = data.getInt("selectRegionID");
                }
                ArrayList<Integer> tempRegionList = new ArrayList<>();
                tempRegionList.add(selectRegionID);
                listener.onBondList(tempRegionList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the "update" int to onUpdate; if that key is missing or not an int, the stack trace
     * is printed and no callback is made.
     */
    public void handleUpdate(JSONObject update) {
        try {
            int value = update.getInt("update");
            listener.onUpdate(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only for "ok" in any letter case; null gives false.
     */
    private boolean isOk(String state) {
        if (state == null) {
            return false;
        }
        if (state.equalsIgnoreCase("ok")) {
            return true;
        }
        return false;
    }
}
