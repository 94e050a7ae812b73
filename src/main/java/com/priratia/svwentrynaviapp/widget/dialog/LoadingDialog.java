/*
 * Shows a progress indicator with one line of text. The text is kept in a field so it can be set
 * before the view exists and then applied in onCreate.
 */
package com.priratia.svwentrynaviapp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;

/**
 * 加载中dialog，显示一个进度圈和一行文字
 */
public class LoadingDialog extends Dialog {
    private String message;
    private TextView messageText;

    public LoadingDialog(Context context, int theme, String message) {
        // This constructor lets a touch outside the dialog close it.
        this(context, theme, message, true);
    }

    /**
     * cancelOnTouchOutside decides whether a touch outside the dialog closes it.
     */
    public LoadingDialog(Context context, int theme, String message, boolean cancelOnTouchOutside) {
        super(context, theme);
        this.message = message;
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_layout);
        messageText = (TextView) findViewById(R.id.tv_loading_dialog);
        messageText.setText(message);
    }

    /**
     * Can be called before or after the dialog is shown.
     */
    public void setMessage(String message) {
        this.message = message;
        // Before onCreate the TextView is null, so only the field is updated and onCreate shows
        // the text later.
        if (messageText != null) {
            messageText.setText(message);
        }
    }
}
