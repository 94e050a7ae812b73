/*
 * Dialog offering three actions: close it, close it and remember not to remind again, or open the
 * user manual. The back key is swallowed, so the dialog leaves only through its buttons. isShowing
 * and instance track it from onCreate to onDestroy.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.User_ManualActivity;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;

public class WifiStickActivity extends BaseDialogActivity {
    public static boolean isShowing = false;
    public static WifiStickActivity instance = null;
    private TextView helpView;

    private TextView yesButton;
    private TextView noRemindButton;
    private String logTag = "WifiStickActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickacitivity_item);
        instance = this;
        isShowing = true;
        initViews();
        setListeners();
    }

    public void initViews() {
        // Touching outside does not close it, which leaves the two buttons as the ways out.
        setFinishOnTouchOutside(false);
        helpView = (TextView) findViewById(R.id.stick_help);
        yesButton = (TextView) findViewById(R.id.yes);
        noRemindButton = (TextView) findViewById(R.id.noremind);
    }

    public void setListeners() {


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
        noRemindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before finishing, so the choice is stored even though the
                // dialog closes right after.
                PreferenceStore2.setStick(WifiStickActivity.this, true);
                finish();

            }
        });

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the manual on top without finishing this dialog, which stays open
                // underneath.
                Intent intent = new Intent(WifiStickActivity.this, User_ManualActivity.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back always returns true without finishing, so the key is consumed and ignored. Every
        // other key goes to the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            ret = true;
            Logger.logDebug(logTag, "back");
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Reset after super.onDestroy, so isShowing reads false once the dialog is gone.
        isShowing = false;
    }
}
