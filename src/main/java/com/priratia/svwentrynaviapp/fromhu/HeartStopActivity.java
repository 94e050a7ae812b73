/*
 * Shows a notice dialog on the activity_udp_connect layout with a localized message and one button
 * that closes it; outside touches are ignored. The static isShowing and instance are set in
 * onCreate before the views are built and cleared in onDestroy, so other code can check whether
 * this dialog is up.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

/*
 * HeartStopActivity.java
 * 类功能描述：心跳暂停  
 */
public class HeartStopActivity extends BaseDialogActivity implements
		View.OnClickListener {

	private String tag = "HeartStopActivity";

	private TextView messageText;
	private TextView okButton;

	public static boolean isShowing = false;
	public static HeartStopActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_udp_connect);

		// Being static, these flags are shared by all instances; any instance's onDestroy resets
		// them.
		isShowing = true;
		instance = this;
		initViews();
		setListeners();
	}

	public void initViews() {
		setFinishOnTouchOutside(false);
		messageText = (TextView) findViewById(R.id.udpconnect_tv);
		messageText.setText(CommonUtils2.getString2(this,
				R.string.LANG_INITIALIZE_FAIL_MSG_Text));
		// Unlike the other dialogs on this layout, this one leaves the button text unchanged, so
		// the label is whatever the layout defines.
		okButton = (TextView) findViewById(R.id.udpconnect_ok);
	}

	public void setListeners() {
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.udpconnect_ok:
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
