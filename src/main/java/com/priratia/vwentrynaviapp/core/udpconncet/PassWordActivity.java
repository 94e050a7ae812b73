/*
 * Shows a dialog with the pairing number held by ConnectUtil and passes the user's choice to
 * ConnectViwiMananger as a registration confirm or cancel. onCreate sets the layout, publishes the
 * instance through the two static fields, then runs initView, initData and initListener in that
 * order, because the latter two use the views the first looks up. The confirm button, the cancel
 * button and the back key each report to ConnectViwiMananger, and onDestroy clears the static
 * fields again.
 */
package com.priratia.vwentrynaviapp.core.udpconncet;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

/**
 * @description:匹码
 */

public class PassWordActivity extends BaseDialogActivity {
	private String TAG = "Jdoe_PassWordActivity";
	private TextView tv_common_dialog_content;
	private Button btn_common_dialog_cancel;
	private Button btn_common_dialog_confirm;
	/**
	 * Static handle to the live dialog; it is set in onCreate and cleared in onDestroy, so it is
	 * null whenever no dialog exists.
	 */
	public static PassWordActivity instance = null;
    public static boolean isPassWordActivity= false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog_layoute);
		instance = this;
        isPassWordActivity = true;
		initView();
		initData();
		initListener();
	}

	public void initView() {
		// Outside touches do not close the dialog, so the user must answer through the buttons or
		// the back key.
		this.setFinishOnTouchOutside(false);
		tv_common_dialog_content = (TextView) findViewById(R.id.tv_common_dialog_content);
		btn_common_dialog_cancel = (Button) findViewById(R.id.btn_common_dialog_cancel);
		btn_common_dialog_confirm = (Button) findViewById(R.id.btn_common_dialog_confirm);
	}

	public void initData() {
		// With no pairing number there is nothing to show, so the dialog finishes at once;
		// onCreate still goes on to attach the listeners afterwards.
		if(ConnectUtil.getInstance().getParingNum()==null){
			finish();
		}else{
			tv_common_dialog_content.setText(CommonUtils2.getString2(this, R.string.LANG_IDENTIFICATION_MSG_Text) + ConnectUtil.getInstance().getParingNum());
			btn_common_dialog_cancel.setText(CommonUtils2.getString2(this, R.string.LANG_DELETE_POI_MSG_No));
			btn_common_dialog_confirm.setText(CommonUtils2.getString2(this, R.string.LANG_DELETE_POI_MSG_Yes));		}		
	}

	public void initListener() {
		btn_common_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "cancel");
				ConnectViwiMananger.getInstantiation()
						.registrationProcessStartedCancel();
			}
		});
		btn_common_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "confirm");
				ConnectViwiMananger.getInstantiation()
						.registrationProcessStartedConfirm();
				finish();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back cancels the registration the same way the cancel button does and then closes the
		// dialog; any other key goes to the default handling, and that result is returned.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Logger.logDebug(TAG, "back");
			ConnectViwiMananger.getInstantiation()
					.registrationProcessStartedCancel();
			finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting both statics lets other code tell that no dialog is showing.
		instance = null;
		isPassWordActivity = false;
	}
}
