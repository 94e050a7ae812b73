package com.priratia.svwentrynaviapp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;

/**
 * 带文字的进度dialog。Back closes it only after setCancelOnBack(true); a touch outside does
 * nothing unless the caller allows it.
 */
public class LoadingMessageDialog extends Dialog {
    private String message;
    private TextView messageText;
    private boolean cancelOnBack = false;

    public LoadingMessageDialog(Context context) {
        super(context, R.style.CommonDialog);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_layout);
        messageText = (TextView) findViewById(R.id.tv_loading_dialog);
        messageText.setText(message);
    }

    public void setCancelOnBack(boolean cancelOnBack) {
        this.cancelOnBack = cancelOnBack;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) {
            messageText.setText(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelOnBack) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
