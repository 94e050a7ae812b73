/*
 * Dialog that reports a connection time error, inserting the app name into a localized message,
 * and closes when its single button is tapped. The public static instance and active fields are
 * set in onCreate and cleared in onDestroy, marking while it exists.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class TimeErroModeActivity extends BaseDialogActivity implements View.OnClickListener {

    private TextView messageView;
    private TextView okButton;
    public static TimeErroModeActivity instance = null;
    public static boolean active = false;
    private String logTag = "TimeErroModeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udp_connect);
        instance = this;
        active = true;
        initViews();
        setListeners();
    }

    public void initViews() {
        // Touching outside the dialog does not close it.
        setFinishOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.udpconnect_tv);
        String content = CommonUtils2.getString2(
                this, R.string.LANG_CONNECT_ERRO_TIME);
        // The app name is read straight from resources, unlike the other texts, which are fetched
        // through CommonUtils2.getString2.
        String appName = getResources().getString(R.string.LANG_NOT_MATCH_POPUP_Text_fvw);
        // The message is used as a format pattern: a %s in it is replaced by the app name. If the
        // text has no specifier the name is dropped, and a mismatched one such as %d makes
        // String.format throw.
        messageView.setText(String.format(content, appName));
        okButton = (TextView) findViewById(R.id.udpconnect_ok);
        okButton.setText(CommonUtils2.getString2(
                this, R.string.LANG_VEHICLE_LOCATION_NOTICE_POPUP_I_Know));
    }

    public void setListeners() {
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the OK view finishes the dialog. Other ids fall through and are ignored.
            case R.id.udpconnect_ok:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are reset together, so active is true exactly while instance is non-null.
        instance = null;
        active = false;
    }


}
