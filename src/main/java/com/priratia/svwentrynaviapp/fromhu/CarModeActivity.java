/*
 * Shows a notice dialog that cannot be closed by touching outside it. Its message is a formatted
 * string with one of two product texts inserted, picked by comparing TransPort.appName with
 * "android_svw", and its single button closes it. onCreate sets the static instance and isShowing
 * before building views, and onDestroy clears both. setListeners must follow initViews, because
 * the listener goes on the button that initViews looks up.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.vwentrynaviapp.core.udpconncet.TransPort;

/*
 * CarModeActivity.java
 * 类功能描述：车机连接提示
 */
public class CarModeActivity extends BaseDialogActivity implements
		View.OnClickListener {
	private String tag = "CarModeActivity";

	private TextView messageText;
	private TextView okButton;

	/**
	 * True from onCreate until onDestroy; being static, it is reset by whichever instance is
	 * destroyed, even if another one was created later.
	 */
	public static boolean isShowing = false;
	public static CarModeActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_udp_connect);

		instance = this;
		isShowing = true;

		initViews();
		setListeners();
	}

	public void initViews() {
		// Touches outside the dialog window are ignored, so the button or system navigation has to
		// close it.
		setFinishOnTouchOutside(false);
		messageText = (TextView) findViewById(R.id.udpconnect_tv);
		// Any appName other than exactly "android_svw", including null, takes the else branch;
		// calling equals on the literal avoids a null dereference.
		if("android_svw".equals(TransPort.appName)){
			messageText.setText(String.format(CommonUtils2.getString2(this,R.string.LANG_WIFI_UNABLE_CONNECT_INTERNET_POPUP_reject),getResources().getString(R.string.LANG_NOT_MATCH_POPUP_Text_svw)));
		}else{
			messageText.setText(String.format(CommonUtils2.getString2(this,R.string.LANG_WIFI_UNABLE_CONNECT_INTERNET_POPUP_reject),getResources().getString(R.string.LANG_NOT_MATCH_POPUP_Text_fvw)));
		}
		okButton = (TextView) findViewById(R.id.udpconnect_ok);
		okButton.setText(CommonUtils2.getString2(this,R.string.LANG_VEHICLE_LOCATION_NOTICE_POPUP_I_Know));
	}

	public void setListeners() {
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.udpconnect_ok:
			// Finishing leads to onDestroy, which resets the static flags.
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		isShowing = false;
	}
}
