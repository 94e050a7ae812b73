/*
 * Shows an update prompt whose message, button labels and button behavior depend on an integer
 * start code taken from the launching intent. The body lists release notes from the stored version
 * record. initDialog reads that record once, and onClick later passes the same object to
 * AppUpdateManager. For code 0, confirm calls installApk. For codes 1 and 2, confirm calls
 * onUpdateInfo. Code 2 also swallows key presses, and its cancel button goes through backToMain
 * before closing.
 */
package com.priratia.svwentrynaviapp.about.update;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class AppUpdateDialogActivity extends BaseDialogActivity implements View.OnClickListener{

	/**
	 * Defaults to 0 when the intent carries no extra, so a missing extra behaves like the install
	 * case.
	 */
	private int startCode = 0;
	private AppVersionInfo versionInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update_dialog);
		initDialog();
	}

	private void initDialog() {
		startCode = getIntent().getIntExtra("app_start_code", 0);
        // The record read here is kept in the field and passed to AppUpdateManager from onClick.
        versionInfo= AppVersionDao.getInstance(this).queryAppVersion();

		TextView tvContent = (TextView)findViewById(R.id.tv_common_dialog_content);
		Button btnOK = (Button)findViewById(R.id.btn_common_dialog_confirm);
		Button btnCancel = (Button)findViewById(R.id.btn_common_dialog_cancel);
		
		String  strContent1=null;
		String strContent2=null;
		String  strContent3=null;
		tvContent.setGravity(Gravity.LEFT);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Any code other than 0, 1 or 2 leaves all three strings null before they are applied to
		// the views.
		switch (startCode) {
		case 1:
			strContent1= getResources().getString(R.string.LANG_UPDATE_MSG1_Text);
			strContent2 = getResources().getString(R.string.LANG_UPDATE_MSG1_Yes);
			strContent3 = getResources().getString(R.string.LANG_UPDATE_MSG1_No);
			break;
			
		//强制升级
		case 2:
			strContent1= getResources().getString(R.string.LANG_UPDATE_MSG2_Text);
			strContent2 = getResources().getString(R.string.LANG_UPDATE_MSG2_Update);
			strContent3 = getResources().getString(R.string.LANG_UPDATE_MSG2_Exit);
			break;
			
		//WLAN下安装
		case 0:
			strContent1= getResources().getString(R.string.LANG_UPDATE_MSG_WLAN_Text);
			strContent2 = getResources().getString(R.string.LANG_UPDATE_MSG_WLAN_Install);
			strContent3 = getResources().getString(R.string.LANG_UPDATE_MSG_WLAN_Cancel);
			break;
		}
		btnOK.setText(strContent2);
		btnCancel.setText(strContent3);
		String[] strArry;
		//判断需要解析哪种语言
		if( CommonUtils2.isNotChineseLocale(AppUpdateDialogActivity.this))
		{
			 // Release notes are stored comma-separated; each item is appended on its own indented
			 // line, so message M with notes "a,b" becomes M + "\n  a\n  b".
			 strArry = versionInfo.getContentEn().split(",");
				String temp = "";
				for (int i = 0 ; i< strArry.length; i++){
				temp += ("\n  "+strArry[i]);
				}
				tvContent.setText(strContent1+temp);
		}else {
			 // Same layout as the English branch, but built from the default content column.
			 strArry = versionInfo.getContent().split(",");
				String temp = "";
				for (int i = 0 ; i< strArry.length; i++){
				temp += ("\n  "+strArry[i]);
				}
				tvContent.setText(strContent1+temp);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//强制升级，不允许back
		if (startCode == 2 ){
			// For code 2 every key press is reported as unhandled without finishing, so back
			// cannot dismiss the forced-update prompt.
			return false;
		}else{
			// Back closes the dialog first, and the event is then still handed to the base class.
			if (keyCode == KeyEvent.KEYCODE_BACK) {  
	            finish();
	        }
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_common_dialog_confirm:
			switch (startCode) {
			//wlan不提示安装
			case 0:
				AppUpdateManager.getInstance(this).installApk(versionInfo);
				finish();
				return;
			case 1:
			case 2:
				AppUpdateManager.getInstance(this).onUpdateInfo(versionInfo, false);
				finish();
				return;
			default:
				break;
			}
			// Reached only for start codes outside 0 to 2, where confirm just closes the dialog.
			finish();
			break;
		case R.id.btn_common_dialog_cancel:
			//强制升级时退出应用
			if (startCode == 2 ){
				AppUpdateManager.getInstance(this).backToMain(this);
				finish();
				return;
			}
		// Cancel with a code other than 2 falls through to here and only finishes.
		default:
			finish();
			break;
		}
	}
	
	
}
