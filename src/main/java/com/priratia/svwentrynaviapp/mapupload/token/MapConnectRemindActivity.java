/*
 * Screen shown by MapTokenBranch when the required connection to the head unit is not present. Its
 * title bar has a back button that closes the screen and a right button labelled with the help
 * string that opens User_ManualActivity. Both buttons share this activity's single click handler.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.User_ManualActivity;
import com.priratia.svwentrynaviapp.base.BaseActivity;

public class MapConnectRemindActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapupdate_connect_remind);
        initViews();
    }

    private void initViews() {
        // Passes the title bar layout to BaseActivity's setStatusBarMargin before the buttons are
        // wired.
        setStatusBarMargin((RelativeLayout) findViewById(R.id.button_title), this);
        View backRightBtn = findViewById(R.id.btn_button_title_back);
        backRightBtn.setOnClickListener(this);
        TextView menuRightBtn = (TextView) findViewById(R.id.btn_button_title_next);
        menuRightBtn.setText(getResources().getString(R.string.help));
        menuRightBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Clicks from any other view id do nothing.
        switch (view.getId()) {
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                Intent intent = new Intent(MapConnectRemindActivity.this, User_ManualActivity.class);
                startActivity(intent);
                break;
        }
    }

}
