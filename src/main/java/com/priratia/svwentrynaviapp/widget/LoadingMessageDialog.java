/*
 * Extends LoadingDialog with a blocking default: it starts with no message, so its text must come
 * from setMessage, and Back is ignored until the caller allows it.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.view.KeyEvent;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;

/**
 * 带文字的进度dialog。Back closes it only after setCancelOnBack(true); a touch outside does
 * nothing unless the caller allows it.
 */
public class LoadingMessageDialog extends LoadingDialog {
    private boolean cancelOnBack = false;

    public LoadingMessageDialog(Context context) {
        super(context, R.style.CommonDialog, null, false);
    }

    public void setCancelOnBack(boolean cancelOnBack) {
        this.cancelOnBack = cancelOnBack;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelOnBack) {
            // Returning true consumes Back, so the dialog's own handling never sees it and the
            // dialog stays open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
