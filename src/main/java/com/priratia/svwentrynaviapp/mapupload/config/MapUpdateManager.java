/*
 * Keeps the downloaded map file in step with a remote config. checkForUpdate reads the saved
 * config and either fetches a new config URL on a background thread or starts a DownloadThread.
 * The fetch, handled by handleResponse, and the download, handled by notifyResult, both finish in
 * updateLocalConfig, which either replaces the saved row or clears its checksum and deletes the
 * map directory. Listener callbacks run on these background threads.
 */
package com.priratia.svwentrynaviapp.mapupload.config;

import android.content.Context;
import android.os.Environment;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map update manager
 */
public class MapUpdateManager {

	/**
	 * Created by the first getInstance call; contexts passed to later calls are ignored.
	 */
	private static MapUpdateManager instance = null;

	private String cacheDir = null;
	private Context appContext = null;

	/**
	 * A single listener; setting a new one replaces the old, and its callbacks arrive on worker
	 * threads.
	 */
	private UpdateListener listener = null;

	/**
	 * The most recent download thread; it is kept after it ends so isDownloading can check its
	 * state.
	 */
	private DownloadThread downloader = null;

	/**
	 * Day-level format, so isNewDay sees a change only once the calendar date differs.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	public MapUpdateManager(Context context) {
		appContext = context.getApplicationContext();
	}

	public static MapUpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new MapUpdateManager(context);
		}
		return instance;
	}

	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	public interface UpdateListener {
		void onConfigReceived(MapConfig newConfig);

		void onFinished();
	}

	class DownloadThread extends Thread {
		private final int STATE_RUNNING = 1;
		private final int STATE_PAUSED = 2;
		private final int STATE_DONE = 3;

		/**
		 * Read between chunks by the copy loop; any value other than running ends the copy after
		 * the current read, and the download then counts as failed.
		 */
		private int state = STATE_RUNNING;
		private Call call = null;

		private MapConfig config = null;

		public DownloadThread(MapConfig config) {
			this.config = config;
		}

		public boolean isRunning() {
			return state == STATE_RUNNING;
		}

		public boolean isDone() {
			return state == STATE_DONE;
		}

		public void continueDownload() {
			state = STATE_RUNNING;
		}

		public void markDone() {
			state = STATE_DONE;
		}

		@Override
		public void run() {
			super.run();
			state = STATE_RUNNING;

			// Asks for the whole file from byte 0, and the file is written from offset 0, so every
			// run downloads from the start.
			Request req = new Request.Builder()
					.url(config.getUrl())
					.header("RANGE", "bytes=0-").build();

			RandomAccessFile raf = null;
			InputStream is = null;

			Response resp = null;
			try {
				call = NetworkUtils.getClient().newCall(req);
				resp = call.execute();
				if (resp != null && resp.body() != null) {
					// get content length
					long totalLen = resp.body().contentLength();

					byte[] buf = new byte[4096];
					is = resp.body().byteStream();

					// create dirs if not exist
					File target = new File(getMapDir());
					if (!target.exists()) {
						target.mkdirs();
					}

					// write to file
					String targetFilePath = getMapFilePath();
					// In "rwd" mode each write of file content is pushed to storage before write
					// returns.
					raf = new RandomAccessFile(targetFilePath, "rwd");
					raf.seek(0);
					while (isRunning()) {
						int n = is.read(buf);
						if (n != -1) {
							raf.write(buf, 0, n);
						} else
							break;
					}

					// finished!
					raf.close();
					// Nulled after closing so the finally block does not close them a second time.
					raf = null;
					is.close();
					is = null;

					// verify file integrity
					if (isRunning()) {
						// Marked done before notifying, so isDownloading already returns false
						// inside the listener callback.
						markDone(); // finished !

						target = new File(targetFilePath);
						// contentLength is -1 when the server sends no length, so such a download
						// never matches and is reported as failed.
						if (target.exists() && target.length() == totalLen) {
							// a fixed marker stands in for the checksum of a complete download
							config.setVersionSize((int) totalLen);
							config.setMd5Code("md5");
							notifyResult(true, config);
						} else {
							notifyResult(false, null);
						}
					} else {
						markDone();
						notifyResult(false, null);
					}
				} else {
					notifyResult(false, null);
					markDone();
				}
			} catch (IOException e) {
				notifyResult(false, null);
				markDone();
			} finally {
				// Releases whatever the success path did not close, including the response on
				// every path.
				try {
					if (raf != null) {
						raf.close();
					}
					if (is != null) {
						is.close();
					}
					if (resp != null)
						resp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * return result to listener
	 */
	private void notifyResult(boolean downloadFinished, MapConfig newConfig) {

		// The local record is changed before the listener hears about it, so loadSavedConfig
		// inside the callback already sees the new state.
		updateLocalConfig(downloadFinished, newConfig);

		if (listener != null) {
			listener.onConfigReceived(newConfig);
		}
	}

	/**
	 * 更新本地
	 */
	private void updateLocalConfig(boolean downloadFinished, MapConfig newConfig) {
		// On failure the config row is kept but its checksum is cleared and the whole map
		// directory is deleted; on success the old row is replaced by newConfig.
		if (!downloadFinished) {
			// reset local config
			MapConfigDao.getInstance(appContext).clearChecksum();
			// delete local map
			CommonUtils2.deletePath(getMapDir());

		} else if (newConfig != null) {
			MapConfigDao.getInstance(appContext).deleteMapConfig();
			MapConfigDao.getInstance(appContext).saveMapConfig(newConfig);
		}

	}

	/**
	 * notify update process finished
	 */
	private void notifyFinished() {
		if (listener != null) {
			listener.onFinished();
		}
	}

	/**
	 * 检查更新
	 */
	public void checkForUpdate(int noDownloadAction) {
		// Mode 0 means no usable saved config, mode 1 means a config exists but no finished map
		// and it is a new day, and mode 2 means a finished map exists and it is a new day; a
		// finished map on the same day leads to no action.
		MapConfig config = loadSavedConfig();

		if (config != null && config.getUrl() != null) {
			if (config.getVersionSize() > 0 && localFileExists()) {
				// local version exists
				if (isNewDay()) {
					fetchConfigAsync(2);
				}
			} else {
				// in downloading ?
				if (!isDownloading()) {
					// not in download
					if (isNewDay()) {
						// resend request
						fetchConfigAsync(1);
					} else {
						// start download
						updateLocalConfig(false, config);
						startDownload(config);
					}
				}
				// already in downloading
			}
		} else {
			fetchConfigAsync(0);
		}
	}

	public String getTodayDate() {
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Runs the blocking request off the calling thread; handleResponse and any listener calls then
	 * run on that new thread.
	 */
	private void fetchConfigAsync(final int updateMode) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				fetchConfig(
						"http://map-config.example/mu/getconfiguration/?category=1&product=1&swVer=sw_6.0&sub_category=3&brand=example-brand&terminalType=smartphone&country_code=chn&terminalVer=mib2_navigation&model=entry",
						updateMode);
			}

		}.start();
	}

	/**
	 * A non-2xx status or an IOException both reach handleResponse with null, so each mode's error
	 * handling runs.
	 */
	private void fetchConfig(String url, int updateMode) {
		Request req = new Request.Builder()
				.url(url).get().build();

		Response resp = null;
		try {
			resp = NetworkUtils.getClient().newCall(req).execute();
			if (resp.isSuccessful()) {
				handleResponse(updateMode, resp.body().string());
			} else {
				handleResponse(updateMode, null);
			}
			if (resp != null)
				resp.close();
		} catch (IOException e) {
			handleResponse(updateMode, null);
			if (resp != null)
				resp.close();
		}
	}

	/**
	 * A body whose httpcode is not 200, or a parse failure, falls through to the error switch just
	 * like a failed request.
	 */
	private void handleResponse(int updateMode, String json) {
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.getInt("httpcode") == 200) {
					String url = jsonObject.getJSONObject("details")
							.getString("mapconfig");
					MapConfig newConfig = new MapConfig();
					newConfig.setUrl(url);
					newConfig.setName(this.extractFileName(url));
					newConfig.setVersion(this.parseVersion(url));

					switch (updateMode) {
					case 0: // no local config: save the latest config
						updateLocalConfig(true, newConfig);
						notifyFinished();
						return;
					case 1: // local map missing: save the latest config
						updateLocalConfig(true, newConfig);
						notifyFinished();
						return;
					case 2: // newer version: delete the old map and save the new config
						MapConfig dbConfig = loadSavedConfig();
						// Only a strictly higher version counts; an equal or lower one returns
						// without calling the listener.
						if (newConfig.getVersion() > dbConfig.getVersion()) {
							// Wipes the old map and checksum before the new config row replaces
							// the old one.
							updateLocalConfig(false, null);
							updateLocalConfig(true, newConfig);
							notifyFinished();
						}
						return;
					default:
						return;
					}
				}
			} catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		// response error
		switch (updateMode) {
		// Only mode 1 reports completion on error; modes 0 and 2 end silently.
		case 1:
			notifyFinished();
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike startDownload, takes its URL and file name from the saved config instead of a
	 * caller's config.
	 */
	public void resumeDownload() {
		if (isDownloading()) {
			downloader.continueDownload();
		} else {
			MapConfig cfg = loadSavedConfig();
			downloader = new DownloadThread(cfg);
			downloader.start();
		}
	}

	/**
	 * If a thread is still active, the passed config is ignored and that thread is set back to
	 * running.
	 */
	public void startDownload(MapConfig config) {
		if (isDownloading()) {
			downloader.continueDownload();
		} else {
			downloader = new DownloadThread(config);
			downloader.start();
		}
	}

	public boolean isDownloading() {
		return downloader != null && !downloader.isDone();
	}

	private MapConfig loadSavedConfig() {
		return MapConfigDao.getInstance(appContext).getMapConfig();
	}

	public boolean hasLocalMap() {
		MapConfig config = loadSavedConfig();

		// True only when a saved row has versionSize above 0 and the map file exists with nonzero
		// length.
		return config != null && config.getVersionSize() > 0 ? localFileExists()
				: false;
	}

	// check local file integrity
	private boolean localFileExists() {
		File file = new File(getMapFilePath());
		// Checks only that the file is non-empty, not that its length equals the recorded
		// versionSize.
		return file.exists() && file.length() != 0;
	}

	/**
	 * A missing stored date never equals today's date, so this returns true.
	 */
	private boolean isNewDay() {
		String localDate = PreferenceStore2
				.getMapConfigRequestDate(appContext);
		return !getTodayDate().equals(localDate);
	}

	public String getMapDir() {
		if (cacheDir == null) {
			// Prefers the app's external "MapConfig" directory and falls back to the external
			// storage root; the result is cached after the first call.
			cacheDir = appContext.getExternalFilesDir("MapConfig") != null ? appContext
					.getExternalFilesDir("MapConfig").getPath()
					+ "/"
					: Environment.getExternalStorageDirectory().getPath();
		}
		return cacheDir;
	}

	public String getMapFilePath() {
		// The file name comes from the saved config row, so it follows whichever config was saved
		// most recently.
		return getMapDir() + loadSavedConfig().getName();
	}

	private String extractFileName(String url) {
		// For ".../map_12.zip" this returns "map_12.zip".
		return url.substring(url.lastIndexOf("/") + 1);
	}

	private int parseVersion(String url) {
		// Takes the text between the last "_" and the last ".", so ".../map_12.zip" gives 12; a
		// URL without them throws an exception that handleResponse catches.
		return Integer.parseInt(url.substring(url.lastIndexOf("_") + 1,
				url.lastIndexOf(".")));
	}

}
