/*
 * Asks the user for one line of text. The constructor stores the button texts and the listener,
 * onCreate inflates the layout and wires both buttons, and onClick passes the typed text, or a
 * cancel, to the listener.
 */
package com.priratia.svwentrynaviapp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.priratia.fvwentrynaviapp.R;

/**
 * 输入dialog
 * Confirm hands the typed text to the listener and leaves the dialog open; the listener decides
 * when to close it.
 */
public class InputDialog extends Dialog implements View.OnClickListener {
    private String cancelText;
    private String confirmText;
    private InputListener inputListener;
    /**
     * Set only in onCreate; clicks can arrive only after that, so onClick can read it.
     */
    private EditText inputEdit;

    public InputDialog(Context context, int theme, String cancelText, String confirmText, InputListener inputListener) {
        super(context, theme);
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.inputListener = inputListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_layout);
        inputEdit = (EditText) findViewById(R.id.et_input_dialog);
        Button cancelButton = (Button) findViewById(R.id.btn_input_dialog_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);
        Button confirmButton = (Button) findViewById(R.id.btn_input_dialog_ok);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_input_dialog_ok) {
            // The text is read at click time; an empty field gives "", which the listener has to
            // accept or reject itself.
            inputListener.onConfirm(inputEdit.getText().toString());
        } else {
            // Cancel does not dismiss the dialog either, and inputListener is called without a
            // null check, so it must be given.
            inputListener.onCancel();
        }
    }

    public interface InputListener {
        void onConfirm(String text);

        void onCancel();
    }
}
