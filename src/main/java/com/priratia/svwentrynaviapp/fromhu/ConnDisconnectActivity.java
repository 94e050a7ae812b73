/*
 * Shows a dialog with two buttons: one passes the window state from the launching intent to
 * ConnectWindowManager.showDiaState and closes, the other only closes. onCreate publishes the
 * static instance and isShowing, and onDestroy clears them. readIntent runs after the listeners
 * are attached, which is safe because windowState is only read when a click arrives, after
 * onCreate has returned.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.vwentrynaviapp.core.connect.ConnectWindowManager;

public class ConnDisconnectActivity extends BaseDialogActivity implements
		View.OnClickListener {
	public static ConnDisconnectActivity instance = null;

	private RelativeLayout bgLayout;
	private ImageView showAllButton;
	private TextView contentText;
	private TextView dialogButton;

	/**
	 * Copied from the "window_state" extra; it is 0 when the intent lacks that extra.
	 */
	private int windowState;

	public static boolean isShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conn_disconnect);
		instance = this;
		isShowing = true;

		initViews();
		setListeners();
		readIntent();

		// Outside touches do not dismiss this dialog, so only its two buttons or system navigation
		// close it.
		this.setFinishOnTouchOutside(false);
	}

	private void readIntent() {
		Intent it = getIntent();
		windowState = it.getIntExtra("window_state", 0);
	}

	private void initViews() {
		bgLayout = (RelativeLayout) findViewById(R.id.connect_showAll_bg);
		showAllButton = (ImageView) findViewById(R.id.btn_showAll);
		contentText = (TextView) findViewById(R.id.tv_showAll_content);
		dialogButton = (TextView) findViewById(R.id.btn_showAll_dialog);
	}

	private void setListeners() {
		showAllButton.setOnClickListener(this);
		dialogButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		instance = null;
		isShowing = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showAll:
			// The state is handed to the manager before finishing; with no extra in the intent, 0
			// is passed.
			ConnectWindowManager.getInstantiation().showDiaState(windowState);
			finish();
			break;
		case R.id.btn_showAll_dialog:
			finish();
			break;

		default:
			break;
		}
	}
}
