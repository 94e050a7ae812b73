/*
 * Dialog-like activity that shows the localized initialization-failure message and closes when OK
 * is tapped.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class UdpUnConnectActivity extends Activity implements
		View.OnClickListener {

	private String logTag = "UdpUnConnectActivity";
	private TextView okView;
	private TextView messageView;
	/**
	 * Holds the most recently created instance so other code can reach it.
	 */
	public static UdpUnConnectActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_udp_connect);
		instance = this;
		initViews();
		bindListeners();
	}

	public void initViews() {
		// Taps outside the window do not close it, so OK is the only way out.
		setFinishOnTouchOutside(false);
		messageView = (TextView) findViewById(R.id.udpconnect_tv);
		okView = (TextView) findViewById(R.id.udpconnect_ok);
		messageView.setText(CommonUtils2.getString2(this, R.string.LANG_INITIALIZE_FAIL_MSG_Text));
	}

	public void bindListeners() {
		okView.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.udpconnect_ok:
			finish();
			break;
		}
	}

}
