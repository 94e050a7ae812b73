/*
 * Shows a one-button notice on dialog_warm_layout. The layout's checkbox is hidden, the text and
 * the button get localized strings from CommonUtils2.getString2, and the button finishes the
 * activity. Unlike the other dialogs here, it keeps no static instance or showing flag.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class FailedSentActivity extends BaseDialogActivity {
	private TextView contentText;
	private CheckBox noRemindBox;
	private Button okButton;
	/**
	 * Holds this activity; it is set in onCreate before initViews, which needs it for the string
	 * lookups.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_warm_layout);
		context = this;
		initViews();
		this.setFinishOnTouchOutside(false);
	}

	private void initViews() {
		contentText = (TextView) findViewById(R.id.tv_warm_dialog_content);
		noRemindBox = (CheckBox) findViewById(R.id.check_warm_dialog_noremind);
		okButton = (Button) findViewById(R.id.btn_warm_dialog);

		// Visibility is set explicitly instead of relying on the layout defaults: the checkbox
		// takes no space, and the text and button are forced visible.
		noRemindBox.setVisibility(View.GONE);
		contentText.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);

		contentText.setText(CommonUtils2.getString2(context,
				R.string.LANG_SEND_FAIL_MSG_Text));
		okButton.setText(CommonUtils2.getString2(context,
				R.string.LANG_SEND_FAIL_MSG_OK));

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
