/*
 * Dialog showing a connection-lost message with one button that closes it. The public static
 * active and instance fields mark it as existing between onCreate and onDestroy.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class WifiStopActivity extends BaseDialogActivity implements View.OnClickListener {
    public static WifiStopActivity instance = null;
    public static boolean active = false;
    private TextView messageView;
    private TextView okButton;
    private String logTag = "WifiStopActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udp_connect);
        // Set before initViews, so the dialog counts as active from the start of onCreate.
        active = true;
        instance = this;
        initViews();
        setListeners();
    }

    public void initViews() {
        setFinishOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.udpconnect_tv);
        messageView.setText(CommonUtils2.getString2(
                this, R.string.LANG_WLAN_BROKEN_MSG_Text));
        // The button label is not set here, so the text defined in the layout is shown.
        okButton = (TextView) findViewById(R.id.udpconnect_ok);
    }

    public void setListeners() {
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the OK view finishes the dialog. Other ids are ignored.
            case R.id.udpconnect_ok:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Cleared together with instance, so both describe the same lifetime.
        active = false;
    }


}
