/*
 * Shows either the terms of service or the legal notice, loaded from bundled HTML assets into a
 * WebView and chosen by the boolean "legser" extra (true for terms, absent or false for the
 * notice). The language starts from the device locale. It is reloaded when the MyApp application
 * reports a mode change through the listener set in onCreate. loadLegalPage re-reads the extra on
 * every call, so a reload only switches language, never the document.
 */
package com.priratia.svwentrynaviapp.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class LegalServiceActivity extends BaseActivity {
    private Context context;
    private ImageView backButton;
    private TextView titleText;
    private WebView webView;
    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_legal_service);

        this.context = this;

        titleText = (TextView)findViewById(R.id.tv_common_title_text);

        //设置标题栏margin
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title),context);

        backButton = (ImageView) findViewById(R.id.ll_common_title_back);

        findViewById(R.id.cb_common_title_all).setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.legal_service_webview);
        webView.setBackgroundColor(CommonUtils2.getColor2(context, R.color.colorBlack));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A non-Chinese locale selects the English pages, a Chinese locale the Chinese ones.
        if (CommonUtils2.isNotChineseLocale(getApplicationContext()) == true) {
            loadLegalPage(true);
        } else {
            loadLegalPage(false);
        }

        // The cast requires the application class to be MyApp; otherwise it throws
        // ClassCastException.
        app = (MyApp) getApplication();
        app.setListener(new MyApp.ModeChangeListener() {
            @Override
            public void onModeChanged(boolean isEnglishMode) {
                loadLegalPage(isEnglishMode);
            }
        });
    }

    private void loadLegalPage(boolean isEnglishMode) {
        Intent intent = getIntent();
        // Defaults to false, so an intent without the extra shows the legal notice.
        boolean result = intent.getBooleanExtra("legser", false);

        if (result == true) {
            titleText.setText(CommonUtils2.getString2(context, R.string.LANG_TEAMS_OF_SERVICE_Headline));
            // Four assets cover the two documents in English and Chinese; the title string changes
            // only with the document, not with the language.
            if (isEnglishMode) {
                webView.loadUrl("file:///android_asset/termsOfServiceInEnFvw.html");
            } else {
                webView.loadUrl("file:///android_asset/termsOfServiceInChFvw.html");
            }
        } else {
            titleText.setText(CommonUtils2.getString2(context, R.string.LANG_LEGAL_NOTICE_Headline));
            if (isEnglishMode) {
                webView.loadUrl("file:///android_asset/legalNoticeInEnFvw.html");
            } else {
                webView.loadUrl("file:///android_asset/legalNoticeInChFvw.html");
            }
        }
    }
}
