/*
 * Collects a feedback text, a contact string and up to five optional pictures, then sends them
 * through FeedbackManager. Both text watchers keep the content and email fields current and enable
 * the send button only when both are non-empty; that pair is saved as a draft in PreferenceStore
 * on back and cleared after a successful send. Sending keeps only the pictures still on disk,
 * uploads them with sendPictures, then posts the serialized FeedbackData with submitFeedback; with
 * no pictures it posts the text directly. On failure a retry dialog resends, reusing the URLs that
 * feedbackManager already holds. PicGridAdapter reads the same picPaths list object the activity
 * changes, so removals and picker results both show up in the grid.
 */
package com.priratia.svwentrynaviapp.about;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.etm.FeedbackData;
import com.priratia.svwentrynaviapp.about.upload.FeedbackManager;
import com.priratia.svwentrynaviapp.about.upload.FeedbackManager.SendCallback;
import com.priratia.svwentrynaviapp.about.upload.FeedbackManager.SendResultListener;
import com.priratia.svwentrynaviapp.about.userfeedback.PicSeleteActivity;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.MyEditText;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog.ConfirmListener;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈用户输入界面
 */
public class UserFeedbackActivity extends BaseActivity implements OnClickListener {

	// 发送类型：纯文本 / 含图片
	private static final int SEND_STATE_TEXT = 0 ;
	/**
	 * Type flag for submitFeedback: on failure SEND_STATE_TEXT gives a toast, while any other
	 * value opens the retry dialog.
	 */
	private static final int SEND_STATE_IMAGE = 2 ;

	private TextView titleView ;
	private TextView nextButton ;
	private ImageView backButton ;
	private MyEditText feedbackEdit ;
	private EditText emailEdit ;
	private RelativeLayout titleBar;
	/**
	 * content is the trimmed feedback text and email the raw contact text; both come first from
	 * the draft and are then kept current by the watchers.
	 */
	private String content ;
	private String email ;
	private Context context ;
	private GridView picGrid ;
	/**
	 * Local file paths of the chosen pictures, in grid order; the adapter holds this same list
	 * object.
	 */
	private List<String> picPaths = new ArrayList<String>() ;
	private PicGridAdapter picAdapter ;
	/**
	 * Holds the URLs of pictures already uploaded across attempts; they are reset to an empty list
	 * after a successful send or when a retry is cancelled.
	 */
	FeedbackManager feedbackManager = new FeedbackManager();
	private PreferenceStore draft ;
	
	private ConfirmDialog permissionDialog ;
	private ConfirmDialog deletePicDialog ;
	private ConfirmDialog sendFailedDialog ;
	private LoadingDialog loadingDialog ;
	private String logTag = "UserFeedbackActivityTag" ;
	/**
	 * Picture count saved while the storage permission request is pending, so the permission
	 * callback can pass it to the picker.
	 */
	private int picNum ;
	
	/**
	 * Debounce timestamps: a send click within 2000 ms of the last accepted one, or a delete
	 * confirm within 500 ms, is ignored.
	 */
	private long lastSendClick = 0 ;
	private long lastDeleteClick = 0 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_feedback);
		context = this ;
		initViews();
		initListeners();
		// The keyboard request is posted with a 100 ms delay so it runs after onCreate has
		// returned, rather than inside it.
		feedbackEdit.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) feedbackEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputManager != null){
					inputManager.showSoftInput(feedbackEdit, 0);
				}
			}
		}, 100);
		// ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
		// layout.
		this.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	private void initViews(){
		backButton = (ImageView) findViewById(R.id.btn_button_title_back);
		titleView = (TextView) findViewById(R.id.tv_button_title);
		titleBar = (RelativeLayout) findViewById(R.id.button_title) ;
		setStatusBarMargin(titleBar, context);
		titleView.setText(CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_Headline));
		nextButton = (TextView) findViewById(R.id.btn_button_title_next);
		nextButton.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_OK));
		feedbackEdit = (MyEditText) findViewById(R.id.edt_feedback);
		emailEdit = (EditText) findViewById(R.id.edt_feedback_email);
		picGrid = (GridView) findViewById(R.id.userfeedback_gridview) ;
	}
	
	private void initListeners(){
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// Starts disabled; only the text watchers below turn it on.
		nextButton.setEnabled(false);
		picAdapter = new PicGridAdapter(context, picPaths) ;
		picGrid.setAdapter(picAdapter);
		feedbackEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimming makes whitespace-only feedback count as empty, so it leaves the send
				// button disabled.
				content = s.toString().trim() ;
				if(!CommonUtils2.isNullOrEmpty(content) && !CommonUtils2.isNullOrEmpty(email)){
					nextButton.setEnabled(true);
				}else{
					nextButton.setEnabled(false);
				}
			}
		});
		emailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The contact text is stored as typed, without trimming.
				email = s.toString() ;
				if(!CommonUtils2.isNullOrEmpty(content) && !CommonUtils2.isNullOrEmpty(email)){
					nextButton.setEnabled(true);
				}else{
					nextButton.setEnabled(false);
				}
			}
		});
		
		// The draft is restored after both watchers are attached, so setText fires them. email is
		// read before the feedback text is set, so the content watcher already sees both values
		// and can enable send.
		draft = new PreferenceStore(context) ;
		content = draft.getFeedback() ;
		email = draft.getFeedbackTel() ;
		if(!CommonUtils2.isNullOrEmpty(content)){
			feedbackEdit.setText(content);
		}
		if(!CommonUtils2.isNullOrEmpty(email)){
			emailEdit.setText(email);
		}
	}
	
	/**
	 * Hides the keyboard only when the input method is active and a focused view with a window
	 * token exists.
	 */
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && imm.isActive()){
			if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_button_title_back:
			// Leaving by the title back button saves the current text and contact as a draft.
			draft.setFeedback(content);
			draft.setFeedbackTel(email);
			finish();
			break;
		case R.id.btn_button_title_next:
			// 发送反馈信息到服务器
			if(System.currentTimeMillis() - lastSendClick > 2000){
				sendFeedback(feedbackManager.getUploadedUrls(), true);
				lastSendClick = System.currentTimeMillis();
			}else{
				Logger.logError(logTag, "点太快了...") ;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送反馈信息：先上传图片，成功后获取URL，再发送反馈内容
	 * 
	 * @param paths 已上传图片的URL
	 */
	private void sendFeedback(List<String> paths, boolean needCompressFile){
		// Any earlier loading or failure dialog is closed before a new attempt shows its own.
		CommonUtils2.dismissDialog(loadingDialog);
		CommonUtils2.dismissDialog(sendFailedDialog);
		// Files deleted since they were picked are dropped. An empty result, including when no
		// picture was chosen, sends text only.
		List<String> checkList = filterExistingPaths(picPaths) ;
		if(checkList == null || checkList.size() == 0){
			showLoading(CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_Text1));
			FeedbackData data = new FeedbackData();
			data.setContact(emailEdit.getText().toString());
			data.setContent(feedbackEdit.getText().toString());
			// 自动添加地理位置等信息;
			if(MapLocation.getInstance(context).getAMapLocation() != null){
				data.setCity(MapLocation.getInstance(context).getAMapLocation().getCity());
				data.setProvince(MapLocation.getInstance(context).getAMapLocation().getProvince());
				data.setLat(MapLocation.getInstance(context).getAMapLocation().getLatitude()+"");
				data.setLon(MapLocation.getInstance(context).getAMapLocation().getLongitude()+"");
			}
			submitFeedback(data, SEND_STATE_TEXT);
		}else{
			// 待发送图片有效，则上传
			if(needCompressFile || checkList.size() == picPaths.size()){
				// The progress text is formatted with calcPercent of the existing-file count and
				// the already-uploaded count. It is shown only when some URLs were uploaded
				// before; otherwise a plain sending message is shown.
				String text = String.format(CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_Text), CommonUtils2.calcPercent(checkList.size(), paths.size()));
				Logger.logError(logTag, "text "+text);
				if(paths.size() > 0){
					showLoading(text);
				}else{
					showLoading(CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_Text2));
				}
				if (NetworkUtils.isNetworkAvailable(context)) {
					// 上传图片
					feedbackManager.sendPictures(checkList, paths.size(), new SendCallback() {

						@Override
						public void onSuccess(List<String> urls) {
							// A null URL list is handled like a failed upload.
							if (urls != null) {
								Logger.logError(logTag, urls.toString());
								FeedbackData data = new FeedbackData();
								data.setContact(emailEdit.getText().toString());
								data.setContent(feedbackEdit.getText().toString());
								data.setPictureUrls(urls);
								if(MapLocation.getInstance(context).getAMapLocation() != null){
									data.setCity(MapLocation.getInstance(context).getAMapLocation().getCity());
									data.setProvince(MapLocation.getInstance(context).getAMapLocation().getProvince());
									data.setLat(MapLocation.getInstance(context).getAMapLocation().getLatitude()+"");
									data.setLon(MapLocation.getInstance(context).getAMapLocation().getLongitude()+"");
								}
								submitFeedback(data, SEND_STATE_IMAGE);
								
							} else {
								// Dialog work is posted to the UI thread because this handler
								// touches views.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CommonUtils2.dismissDialog(loadingDialog);
										showSendFailedDialog();
									}
								});
							}

						}

						@Override
						public void onFailure() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonUtils2.dismissDialog(loadingDialog);
									showSendFailedDialog();
								}
							});
						}
					}, loadingDialog, context);
				} else {
					// With no network the upload is never tried and the retry dialog appears at
					// once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils2.dismissDialog(loadingDialog);
							showSendFailedDialog();
						}
					});
				}
			}else{
				// 部分图片已被删除，只发送文本和已上传图片的URL
				Logger.logError(logTag, "图片被删除");
				// Reached only on a retry where some picked files no longer exist; no new upload
				// is made.
				FeedbackData data = new FeedbackData();
				data.setContact(emailEdit.getText().toString());
				data.setContent(feedbackEdit.getText().toString());
				if(MapLocation.getInstance(context).getAMapLocation() != null){
					data.setCity(MapLocation.getInstance(context).getAMapLocation().getCity());
					data.setProvince(MapLocation.getInstance(context).getAMapLocation().getProvince());
					data.setLat(MapLocation.getInstance(context).getAMapLocation().getLatitude()+"");
					data.setLon(MapLocation.getInstance(context).getAMapLocation().getLongitude()+"");
				}
				// Already-uploaded URLs are sent as an image send, so a failure offers Retry. With
				// none, it becomes a text send whose failure only shows a toast.
				if(paths.size() > 0){
					Logger.logError(logTag, "图片被删除 发送文本和已发送图片的Url");
					data.setPictureUrls(paths);
					submitFeedback(data, SEND_STATE_IMAGE);
				}else{
					Logger.logError(logTag, "图片被删除 发送文本");
					submitFeedback(data, SEND_STATE_TEXT);
				}
			}
		}
	}
	
	/**
	 * A single LoadingDialog is created once and reused with a new message. It cannot be
	 * cancelled, so it stays until a send callback dismisses it.
	 */
	private void showLoading(String text){
		Logger.logError(logTag, "showDialog "+text);
		if(loadingDialog == null){
			loadingDialog = new LoadingDialog(context, R.style.CommonDialog, text, false);
			loadingDialog.setCancelable(false);
		}else{
			loadingDialog.setMessage(text);
		}
		loadingDialog.show();
	}
	
	/**
	 * Created once and reused. Retry calls sendFeedback with needCompressFile false; Cancel
	 * empties the uploaded URLs so the next send uploads every picture again.
	 */
	private void showSendFailedDialog(){
		if(sendFailedDialog == null){
		com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog.ConfirmListener listener = new com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog.ConfirmListener() {
			
			@Override
			public void onConfirm() {
				// 重新发送
				sendFeedback(feedbackManager.getUploadedUrls(), false);
			}
			
			@Override
			public void onCancel() {
				// 取消发送
				feedbackManager.setUploadedUrls(new ArrayList<String>());
			}
		};
		
		sendFailedDialog = new com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog(context, R.style.CommonDialog, 
				CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_FAILED),  
				CommonUtils2.getString2(context, R.string.LANG_SEND_FAILED_POPUP_Cancel), CommonUtils2.getString2(context, R.string.LANG_SEND_FAILED_POPUP_Retry), listener);
		}
		sendFailedDialog.show();
	}
	
	/**
	 * submitFeedback:发送反馈信息到云端，成功弹出发送成功提示，失败提供重试
	 *
	 * @param data：具体反馈信息内容
	 * @param type：假如重新发送标示
	 */
	private void submitFeedback(final FeedbackData data, final int type) {
		// Both outcomes are handled on the UI thread. Success clears the uploaded URLs and the
		// draft, then closes the screen. Failure is handled by type, the same way as the
		// no-network branch below.
		if(NetworkUtils.isNetworkAvailable(context)){
			feedbackManager.sendFeedback(context ,feedbackManager.serialize(data),
					new SendResultListener() {
						@Override
						public void onSuccess() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonUtils2.dismissDialog(loadingDialog);
									CommonUtils2.showLongToast(context, CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_SUCCESS));
									feedbackManager.setUploadedUrls(new ArrayList<String>());
									draft.setFeedback(null) ;
									draft.setFeedbackTel(null) ;
									finish();
								}
							});
						}
						@Override
						public void onFailure() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonUtils2.dismissDialog(loadingDialog);
									if(type == SEND_STATE_TEXT){
										CommonUtils2.showLongToast(context, CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_FAILED));
									}else{
										showSendFailedDialog();
									}
								}
							});
						}
					});
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonUtils2.dismissDialog(loadingDialog);
					if(type == SEND_STATE_TEXT){
						CommonUtils2.showLongToast(context, CommonUtils2.getString2(context, R.string.LANG_USER_FEEDBACK_SENDING_FAILED));
					}else{
						showSendFailedDialog();
					}
				}
			});
		}
	}
	
	/**
	 * 打开选择图片页面进行图片选择，首先获取权限.
	 */
	private void openPicPicker(int n){
		// Without write-storage permission, request code 200 is asked and the picker opens later
		// from onRequestPermissionsResult. With it, the picker opens at once with request code 0
		// and the current count in "num".
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            picNum = n ;
        }else {
        	Intent intent = new Intent() ;
        	intent.setClass(context, PicSeleteActivity.class) ;
        	intent.putExtra("num", n);
			startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * 系统权限申请回调函数;
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logger.logError(logTag, "onRequestPermissionsResult "+requestCode) ;
		switch (requestCode) {
		case 200:
			// Only the first result is checked, since just one permission is requested. On denial
			// any earlier permission dialog is closed and a new one offers to open the app
			// settings.
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent() ;
	        	intent.setClass(context, PicSeleteActivity.class) ;
	        	intent.putExtra("num", picNum);
				startActivityForResult(intent, 0);
	        } else {
	        	Logger.logError(logTag, "onRequestPermissionsResult cancle");
	        	ConfirmListener listener = new ConfirmListener() {
					
					@Override
					public void onConfirm() {
						CommonUtils2.openAppSettings(context);
					}
					
					@Override
					public void onCancel() {
						
					}
				};
				CommonUtils2.dismissDialog(permissionDialog);
				permissionDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_APP_AUTHORIZATION_Text2),
						 CommonUtils2.getString2(context, R.string.LANG_APP_AUTHORIZATION_Cancel), CommonUtils2.getString2(context, R.string.LANG_APP_AUTHORIZATION_Setting)
						, listener);
				permissionDialog.show();
	        }
			break ;
		default:
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Returns a new list, never null, in the original order. Example: ["a.jpg", "b.jpg"] with
	 * b.jpg deleted gives ["a.jpg"].
	 */
	private List<String> filterExistingPaths(List<String> paths){
		Logger.logError(logTag, "checkList 1 "+paths.size());
		List<String> data = new ArrayList<String>();
		for(int i = 0 ; i < paths.size() ; i++){
			File file = new File(paths.get(i)) ;
			if(file.exists()){
				data.add(paths.get(i)) ;
			}
		}
		Logger.logError(logTag, "checkList 2 "+paths.size()+" "+data.size());
		return data;
	}
	
	/**
	 * 获取其他Activity的回传结果，根据result决定处理结果。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// requestCode is not checked. Only resultCode 1 with extras is handled, and super is
		// called only when extras exist.
		if(data != null){
			Bundle bundle = data.getExtras() ;
			if(bundle != null){
				switch (resultCode) {
				case 1:
					// Picker paths are appended to the existing ones, not put in their place.
					List<String> list = (List<String>) bundle.getSerializable("picurls") ;
					picPaths.addAll(list) ;
					for(int i = 0 ; i < picPaths.size() ; i++){
						Logger.logError(logTag, picPaths.get(i));
					}
					// Passing picPaths, the list the adapter already holds, simply triggers a
					// redraw.
					picAdapter.updatePaths(picPaths) ;
					break;
				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first key-down, not on repeats. An open permission or delete dialog is
		// closed first; otherwise the draft is saved and the screen finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(permissionDialog != null && permissionDialog.isShowing()){
				CommonUtils2.dismissDialog(permissionDialog);
			}else if(deletePicDialog != null && deletePicDialog.isShowing()){
				CommonUtils2.dismissDialog(deletePicDialog);
			}else{
				draft.setFeedback(content);
				draft.setFeedbackTel(email);
				finish() ;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows one cell per picture plus a trailing add cell. Example: with 5 pictures getCount is 6
	 * and the add cell at position 5 is hidden (position > 4), which caps the grid at five
	 * pictures.
	 */
	class PicGridAdapter extends BaseAdapter{
		private Context context ;
		private List<String> paths = new ArrayList<String>() ;
		LayoutInflater inflater ;
		private RelativeLayout itemLayout ;
		private ImageView picImage ;
		private ImageView deleteButton ;
		
		public PicGridAdapter(Context context, List<String> paths){
			this.context = context ;
			this.paths = paths ;
			inflater = LayoutInflater.from(context) ;
		}
		
		public void updatePaths(List<String> paths){
			this.paths = paths ;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return paths.size() + 1 ;
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is not reused, so the item
			// fields always refer to the most recently built cell.
			convertView = inflater.inflate(R.layout.item_addpic, null) ;
			itemLayout = (RelativeLayout) convertView.findViewById(R.id.ll_item_addpic) ;
			picImage = (ImageView) convertView.findViewById(R.id.img_addpic) ;
			deleteButton = (ImageView) convertView.findViewById(R.id.btn_deletepic) ;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int width = 0 ;
			if(wm != null){
				// Four columns: the screen width minus the px39 margin is split by 4, then px12 is
				// taken off. Example: with px39 at 40 px and px12 at 10 px, a 1080 px screen gives
				// (1080 - 40) / 4 - 10 = 250 px.
				width = (wm.getDefaultDisplay().getWidth() - (int)context.getResources().getDimension(R.dimen.px39)) / 4 - (int)context.getResources().getDimension(R.dimen.px12);
			}
			itemLayout.setMinimumWidth(width);
			itemLayout.setMinimumHeight(width);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_deletepic_n) ;
			// The picture area leaves room for a quarter of the delete icon's size plus px12, so
			// the delete button can overlap its corner.
			picImage.setMinimumHeight(width - bitmap.getHeight() / 4 - (int)context.getResources().getDimension(R.dimen.px12));
			picImage.setMinimumWidth(width - bitmap.getWidth() / 4 - (int)context.getResources().getDimension(R.dimen.px12));
			
			// A picture cell gets a thumbnail and a visible delete button only if its file still
			// exists. The image is disabled so tapping it does not open the picker.
			if(position < paths.size()){
				File file = new File(paths.get(position)) ;
				if(file.exists()){
					picImage.setImageBitmap(CommonUtils2.getThumbnail(paths.get(position), width - bitmap.getWidth() / 4 - (int)context.getResources().getDimension(R.dimen.px12),
							width - bitmap.getHeight() / 4 - (int)context.getResources().getDimension(R.dimen.px12)));
					deleteButton.setVisibility(View.VISIBLE);
				}
				picImage.setEnabled(false);
			}else if(position > 4){
				picImage.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}else{
				picImage.setImageResource(R.drawable.btn_addpic);
				deleteButton.setVisibility(View.GONE);
				picImage.setEnabled(true);
				picImage.setVisibility(View.VISIBLE);
			}
			
			// Confirming removes the picture at the position captured when this cell was built,
			// then redraws the grid; within 500 ms a second confirm is ignored.
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtils2.dismissDialog(deletePicDialog);
					ConfirmListener listener = new ConfirmListener() {
						
						@Override
						public void onConfirm() {
							if(System.currentTimeMillis() - lastDeleteClick > 500){
								picPaths.remove(position) ;
								updatePaths(picPaths) ;
								lastDeleteClick = System.currentTimeMillis() ;
							}
						}
						
						@Override
						public void onCancel() {
							
						}
					};
					deletePicDialog = new ConfirmDialog(context, R.style.CommonDialog, 
							CommonUtils2.getString2(context, R.string.LANG_DELETE_PIC_MSG_Text), 
							CommonUtils2.getString2(context, R.string.LANG_DELETE_PIC_MSG_No), CommonUtils2.getString2(context, R.string.LANG_DELETE_PIC_MSG_Yes), listener);
					deletePicDialog.show();
				}
			});
			
			// Only the enabled add cell reacts. It hides the keyboard and passes the current
			// picture count to the picker as "num".
			picImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard();
					openPicPicker(paths.size());
				}
			});
			
			convertView.setEnabled(false);
			
			return convertView ;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Every dialog is dismissed before the activity is destroyed, so none stays attached to
		// its window.
		CommonUtils2.dismissDialog(permissionDialog);
		CommonUtils2.dismissDialog(deletePicDialog);
		CommonUtils2.dismissDialog(sendFailedDialog);
		CommonUtils2.dismissDialog(loadingDialog);
		super.onDestroy();
	}
	
}
