/*
 * Sends feedback JSON and uploads picture files over HTTP through one lazily built OkHttp client
 * with 15-second timeouts. sendPictures starts a sequential chain. It installs an UploadCallback
 * that, after each successful uploadPicture, posts progress text to the handler for the loading
 * dialog, then starts the next path. A failed file is retried up to two more times. uploadedCount,
 * retryCount, uploadedUrls and uploadCallback are instance state shared between the chain and
 * OkHttp's asynchronous callbacks. Files of 2 MB or more are downsampled and re-encoded into a
 * fixed external-storage file before upload.
 */
package com.priratia.svwentrynaviapp.about.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.etm.FeedbackData;
import com.priratia.svwentrynaviapp.about.etm.FeedbackUrls;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.mapupload.connection.StreamRequestBody;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈模块请求相关
 */
public class FeedbackManager {
	private static String TAG = "HttpRequest";
	private static MediaType JSON_TYPE = MediaType.parse("application/json");
	private static String MULTIPART_TYPE = "multipart/form-data";
	
	/**
	 * Used for the connect, write and read timeouts of the shared client.
	 */
	private final int timeoutSeconds = 15;

	public interface SendResultListener {
		void onSuccess();

		void onFailure();
	}

	public interface SendCallback {
		void onSuccess(List<String> pictureUrls);

		void onFailure();
	}
	public interface UploadCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * Set by sendPictures and invoked from uploadPicture's asynchronous callbacks; it is what
	 * advances or retries the upload chain.
	 */
	private UploadCallback uploadCallback;

	private OkHttpClient client = null;

	/**
	 * Collects the server-returned URL of each uploaded file in upload order; nothing here clears
	 * it, so URLs accumulate across runs unless setUploadedUrls replaces the list.
	 */
	private List<String> uploadedUrls = new ArrayList<String>();

	/**
	 * Index of the next path to upload: uploadPicture increments it on success, and the callback
	 * reads it to pick the following file.
	 */
	private int uploadedCount = 0;

	/**
	 * Failed attempts on the current file, reset to zero after a success or when the chain ends.
	 */
	private int retryCount = 0;

	private LoadingDialog loadingDialog;

	public List<String> getUploadedUrls() {
		return uploadedUrls;
	}

	public void setUploadedUrls(List<String> uploadedUrls1) {
		this.uploadedUrls = uploadedUrls1;
	}

	public String serialize(FeedbackData feedbackData) {
		return feedbackData.toJson();
	}

	/**
	 * Posts postBody as JSON to the feedback URL asynchronously; listener methods run on OkHttp's
	 * background thread, not the caller's.
	 */
	public void sendFeedback(Context context, String postBody, final SendResultListener listener) {
		// 获取请求路径
		String path = FeedbackUrls.getInstance().getFeedbackUrl(context);
		Logger.logError(TAG, "httpRequest path：" + path);
		OkHttpClient okHttpClient = getClient();
		// 获取请求体
		RequestBody body = RequestBody.create(JSON_TYPE, postBody);
		Request request = new Request.Builder().url(path).post(body).build();

		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// 请求失败
				Logger.logDebug(TAG, "错误" + e.toString());
				listener.onFailure();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// 请求成功
				String str = response.body().string();
				Logger.logDebug(TAG, "正常数据：" + str);
				// A null body string calls neither listener method.
				if (str != null) {
					JSONObject object;
					try {
						object = new JSONObject(str);
						// A missing status field throws JSONException, which the catch below
						// reports as failure.
						String isSuccess = object.getString("status");
						if ("SUCCEED".equals(isSuccess)) {
							Logger.logDebug(TAG, "onResponse：SUCCEED");
							listener.onSuccess();
						} else {
							Logger.logDebug(TAG, "onResponse：FAILED");
							listener.onFailure();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onFailure();
						Logger.logDebug(TAG, "onResponse：FAILED jsonfailed " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Built on the first call and reused for both feedback and picture requests.
	 */
	private OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient().newBuilder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS).writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
					.readTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
		}
		return client;
	}

	// 上传图片文件
	public void uploadPicture(Context context, File f1) {
		// 获取请求路径
		String path = FeedbackUrls.getInstance().getFileUploadUrl(context);
		// Reports only through uploadCallback, so sendPictures must have installed it first; the
		// outcome arrives asynchronously.
		Logger.logError(TAG, "sendPic path：" + path);
		// 获取okHttp对象
		OkHttpClient okHttpClient = getClient();

		//需要上传的文件
		FileInputStream fileInputStream = null;
		try {
			Logger.logError(TAG, "saveBitmap1 " + f1.length());

			// 2 MiB threshold, 2097152 bytes; smaller files are streamed unchanged.
			if (f1.length() >= 1024 * 1024 * 2) {
				// Whole MiB count by integer division, then its square root: a 9.5 MiB file gives
				// 9, sqrt 3.0, so inSampleSize 4; a 2 MiB file gives sqrt 1.41, so inSampleSize 2.
				Double len = Math.sqrt(f1.length() / (1024 * 1024));
				int log = len.intValue();
				Logger.logError(TAG, "saveBitmap2 " + (log + 1));
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Two bytes per pixel instead of four, further shrinking the decoded bitmap.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = log + 1;
				Bitmap bitmap = BitmapFactory.decodeFile(f1.getPath(), options);
				Logger.logError(TAG, "saveBitmap3 " + (bitmap.getRowBytes() * bitmap.getHeight()));
				// Writes the bitmap to the fixed pic.png path, which is then reopened below as the
				// upload source.
				saveCompressedPicture(bitmap);
				File saveBitmap3 = new File(Environment.getExternalStorageDirectory().getPath(), "pic.png");
				Logger.logError(TAG, "saveBitmap6 " + saveBitmap3.length());
				fileInputStream = new FileInputStream(saveBitmap3);
			} else {
				fileInputStream = new FileInputStream(f1);
			}
		}catch (Exception e) {
				e.printStackTrace();
				Logger.logError(TAG, "saveBitmap7 " + e.getMessage());
				uploadCallback.onFailure();
				return;
		}

		//需要上传的文件请求体
		StreamRequestBody fileRequestBody = new StreamRequestBody(fileInputStream, MULTIPART_TYPE);

		//创建MultipartBody，这表示Post Body 里头的数据类型设置为Multipart/form-data表单上传
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", f1.getName(), fileRequestBody)
				.addFormDataPart("path", "path")
				.addFormDataPart("description","description");
		// The file part keeps the original file name even when compressed data is sent; path and
		// description carry fixed literal values.
		MultipartBody requestBody = requestBodyBuilder.build();

		Request request = new Request.Builder().url(path).post(requestBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// 请求失败
				Logger.logDebug(TAG, "错误" + e.toString());
				uploadCallback.onFailure();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// 请求成功
				String str = response.body().string();
				Logger.logDebug(TAG, "正常数据：" + str);
				if (str != null) {
					try {
						JSONObject object = new JSONObject(str);
						String isSuccess = object.getString("status");
						if ("SUCCEED".equals(isSuccess)) {
							Logger.logDebug(TAG, "onResponse：SUCCEED");
							// Incremented before the detail is parsed, so uploadedCount already
							// points at the next path when the callback runs.
							uploadedCount++;

							//detail里的文件URL
							JSONObject detailObject = new JSONObject(object.getString("detail"));
							// A missing detail or fileUrl throws JSONException and is handled by
							// the catch as a failure.
							if (object.getString("detail") != null) {
								String fileUrl = detailObject.getString("fileUrl");
								uploadedUrls.add(fileUrl);
								Logger.logDebug(TAG, "picNames add over");
								uploadCallback.onSuccess();
							}
						} else {
							uploadCallback.onFailure();
							Logger.logDebug(TAG, "onResponse：FAILED");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						uploadCallback.onFailure();
						Logger.logDebug(TAG, "onResponse：FAILED json failed " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * 发送图片(循环遍历)
	 */
	public void sendPictures(final List<String> paths, final int i, final SendCallback callback, LoadingDialog loadingDialog,
							 Context context) {
		// Kept for the handler, which writes the progress text into it.
		this.loadingDialog = loadingDialog;
		// An i at or past the end reports success at once with whatever URLs are already
		// collected.
		if (i < paths.size()) {
			uploadedCount = i;
			uploadCallback = new UploadCallback() {
				@Override
				public void onSuccess() {
					// Runs on OkHttp's thread, so the text is passed to handler for display
					// instead of touching the dialog here.
					String message = String.format(context.getString(R.string.LANG_USER_FEEDBACK_SENDING_Text),
							CommonUtils2.calcPercent(paths.size(), uploadedCount));
					Logger.logError(TAG, "sendPic success " + message);
					Message msg = Message.obtain();
					msg.obj = message;
					/* 把进度消息发给主线程的handler显示 */
					handler.sendMessage(msg);

					// With three paths and i = 0, successes raise the count to 1, 2 and 3; at 3
					// this test fails and the collected URLs are delivered.
					if (uploadedCount <= paths.size() - 1) {
						if (isValidPath(paths.get(uploadedCount))) {
							uploadPicture(context, new File(paths.get(uploadedCount)));
							retryCount = 0;
						} else {
							callback.onFailure();
							uploadedCount = 0;
							retryCount = 0;
						}
					} else {
						Logger.logDebug(TAG, uploadedUrls.toString());
						callback.onSuccess(uploadedUrls);
						uploadedCount = 0;
						retryCount = 0;
					}
				}

				@Override
				public void onFailure() {
					retryCount++;
					// Starting from zero, failures one and two retry the same file, and the third
					// gives up: three attempts in all.
					if (retryCount < 3) {
						if (isValidPath(paths.get(uploadedCount))) {
							uploadPicture(context, new File(paths.get(uploadedCount)));
						} else {
							uploadedCount = 0;
							retryCount = 0;
							callback.onFailure();
						}
					} else {
						uploadedCount = 0;
						retryCount = 0;
						callback.onFailure();
					}
				}
			};
			// An invalid starting path goes through onFailure, which finds the path invalid again
			// and fails the chain without retrying.
			if (!isValidPath(paths.get(uploadedCount))) {
				uploadCallback.onFailure();
			} else {
				uploadPicture(context, new File(paths.get(uploadedCount)));
			}
		} else {
			Logger.logDebug(TAG, uploadedUrls.toString());
			callback.onSuccess(uploadedUrls);
			Logger.logError(TAG, "sendPic 已发送" + i + "张图片");
		}
	}

	/**
	 * True only for a non-empty path naming an existing file; any exception while checking yields
	 * false.
	 */
	private boolean isValidPath(String path) {
		boolean Flag = false;
		try {
			if (!CommonUtils2.isNullOrEmpty(path)) {
				File file = new File(path);
				if (file.exists()) {
					Flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Flag = false;
		}
		return Flag;
	}

	/**
	 * Deletes any previous pic.png, then writes this bitmap to it; write errors are only logged,
	 * so a missing file surfaces when uploadPicture opens the path.
	 */
	public void saveCompressedPicture(Bitmap bitmap) {
		Logger.logError(TAG, "saveBitmap4 保存图片");
		File compressedFile = new File(Environment.getExternalStorageDirectory().getPath(), "pic.png");
		if (compressedFile.exists()) {
			compressedFile.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(compressedFile);
			// JPEG at quality 100, despite the .png file name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			Logger.logError(TAG, "saveBitmap5 已经保存");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "saveBitmap5.1 Exception " + e.getMessage());
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing FeedbackManager, so
	 * progress updates reach the dialog on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;
			Logger.logError(TAG, "handler " + str);
			loadingDialog.setMessage(str);
		}
	};

}
