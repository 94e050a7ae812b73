/*
 * Shows one check box bound to the PreferenceStore2 log-print setting, and a back button that
 * finishes the screen.
 */
package com.priratia.svwentrynaviapp.about.etm;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;

/**
 * 厂商测试界面：日志保存开关。The home screen reads the switch when it is created and then
 * starts the log dump.
 */
public class ETMActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etm);

        CheckBox logPrintCheck = (CheckBox) findViewById(R.id.cb_etm_logprint);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the setting back.
        logPrintCheck.setChecked(PreferenceStore2.isLogPrint(this));
        logPrintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once; this screen neither starts nor stops logging
                // itself.
                PreferenceStore2.setLogPrint(ETMActivity.this, isChecked);
            }
        });

        findViewById(R.id.btn_etm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
