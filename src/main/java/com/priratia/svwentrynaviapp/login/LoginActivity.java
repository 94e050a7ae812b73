/*
 * Login screen that lays out its views, wires the title, buttons and underlined link, then answers
 * clicks. onCreate must assign context before initViews and initListeners, because both pass it
 * on. initListeners must follow initViews, since it dereferences the view fields that initViews
 * fills. Pressing login ends the screen with RESULT_OK and an extra "login" of "successOne";
 * pressing the title back view ends it with no result set.
 */
package com.priratia.svwentrynaviapp.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity itself; set in onCreate and passed to setStatusBarMargin and
     * CommonUtils2.getString2.
     */
    private Context context;

    /**
     * 标题部分
     */
    private ImageView backButton;

    private TextView titleText;


    /**
     * 中间部分
     */
    private EditText accountInput;

    private EditText passwordInput;

    /**
     * 底部
     */
    private Button loginButton;

    private Button registerButton;

    private TextView forgetPasswordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        // 初始化
        initViews();
        // 兼听处理事件
        initListeners();
    }

    private void initViews() {
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title), context);

        backButton = (ImageView) findViewById(R.id.ll_common_title_back);
        titleText = (TextView) findViewById(R.id.tv_common_title_text);
        accountInput = (EditText) findViewById(R.id.edt_login_log);
        passwordInput = (EditText) findViewById(R.id.edit_login_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forgetpass);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        titleText.setText(CommonUtils2.getString2(context, R.string.LANG_LOG_IN_Headline));
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        forgetPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // The Intent goes back to whichever activity started this one for a result; naming
                // MainActivity as its class does not launch it, because setResult only stores the
                // reply that finish delivers.
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("login", "successOne");
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_common_title_back:
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED
                // and no extras.
                finish();
                break;
        }
    }
}
