/*
 * Shows a notice dialog on the activity_udp_connect layout with a localized message and button
 * label, and finishes it when the button is pressed; outside touches are ignored. The static
 * instance and isShowing mark the dialog as live from onCreate until onDestroy, so other code can
 * find or test it. setListeners relies on initViews having already looked up okButton.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

/*
 * HuRejectActivity.java
 * 类功能描述：车机关闭提醒
 */
public class HuRejectActivity extends BaseDialogActivity implements
		View.OnClickListener {
	private String tag = "HuRejectActivity";

	private TextView messageText;
	private TextView okButton;

	public static boolean isShowing = false;
	public static HuRejectActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_udp_connect);

		// Set before initViews, so the static reference is live while the views are still being
		// set up; onDestroy sets it back to null.
		instance = this;
		isShowing = true;

		initViews();
		setListeners();

	}

	public void initViews() {
		setFinishOnTouchOutside(false);
		messageText = (TextView) findViewById(R.id.udpconnect_tv);
		okButton = (TextView) findViewById(R.id.udpconnect_ok);
		
		// Message and label are resolved through CommonUtils2.getString2, not plain getString.
		messageText.setText(CommonUtils2.getString2(this,R.string.LANG_ViWi_CLOSED_MSG_Text));
		okButton.setText(CommonUtils2.getString2(this,R.string.LANG_ViWi_CLOSED_MSG_Okey));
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
