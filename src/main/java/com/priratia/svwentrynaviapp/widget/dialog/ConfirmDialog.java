/*
 * Shows a message with a confirm button and an optional cancel button. The constructor only stores
 * the texts and the listener, onCreate puts them on the views, and onClick closes the dialog and
 * reports which button was pressed.
 */
package com.priratia.svwentrynaviapp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;

/**
 * 通用确认dialog
 * A null cancel text hides the cancel button. Either button dismisses the dialog before the
 * listener is called.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private String content;
    private String cancelText;
    private String confirmText;
    private ConfirmListener confirmListener;

    public ConfirmDialog(Context context, int theme, String content, String cancelText, String confirmText, ConfirmListener confirmListener) {
        super(context, theme);
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts wait in fields until here because the views exist only after setContentView.
        setContentView(R.layout.dialog_confirm_layout);
        ((TextView) findViewById(R.id.tv_confirm_dialog_content)).setText(content);
        Button cancelButton = (Button) findViewById(R.id.btn_confirm_dialog_cancel);
        if (cancelText == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            // A hidden cancel button gets no listener, so onClick only ever comes from visible
            // buttons.
            cancelButton.setOnClickListener(this);
        }
        Button confirmButton = (Button) findViewById(R.id.btn_confirm_dialog_ok);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the listener runs means a listener that opens another dialog does not
        // find this one still showing.
        dismiss();
        if (confirmListener == null) {
            return;
        }
        if (v.getId() == R.id.btn_confirm_dialog_ok) {
            confirmListener.onConfirm();
        } else {
            // Any view other than the confirm button, that is the cancel button, reports cancel.
            confirmListener.onCancel();
        }
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
