/*
 * Dialog showing the disconnected-popup reconnect text with one button that only closes it. Its
 * public static instance and active fields are set in onCreate and cleared in onDestroy, so they
 * mark whether the dialog currently exists.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class MapUpStopActivity extends BaseDialogActivity implements View.OnClickListener {

    private TextView messageView;
    private TextView okButton;
    /**
     * Public static so it can be read outside the class, and non-null only between onCreate and
     * onDestroy.
     */
    public static MapUpStopActivity instance = null;
    public static boolean active = false;
    private String logTag = "MapUpStopActivity";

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
        messageView.setText(CommonUtils2.getString2(
                this, R.string.LANG_SMARTPHONE_HU_DISCONNECTED_POPUP_Text_reconnect));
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
            // Only the OK view finishes the dialog. Clicks from other ids fall through the switch
            // and do nothing.
            case R.id.udpconnect_ok:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset after super.onDestroy, so the flags read as not shown once the dialog is gone.
        instance = null;
        active = false;
    }


}
