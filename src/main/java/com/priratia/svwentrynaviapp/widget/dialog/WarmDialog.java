/*
 * Shows a message in a modal dialog with a confirm button and, depending on the constructor, a
 * "don't remind" checkbox, a help link and a second "no" button. Constructors and setters only
 * fill fields, and onCreate builds the views from them, so nearly all configuration must happen
 * before the dialog is first shown. Confirm and "no" each report the checkbox state to their own
 * listener and then dismiss. The help link opens the user manual and leaves the dialog open. The
 * Back key closes the dialog only while back-dismissal is enabled.
 */
package com.priratia.svwentrynaviapp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.User_ManualActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

/**
 * 通用dialog
 */

public class WarmDialog extends Dialog {
    private Context context;
    private boolean showNoRemind;
    private boolean showHelp;
    private String content;
    private String noText;
    private String confirmText;
    private TextView contentView;
    private TextView helpView;
    private Button confirmButton;
    private Button noButton;
    private CheckBox noRemindCheck;
    private ConfirmListener confirmListener;
    private NoRemindListener noRemindListener;
    private boolean cancelable = true;
    private boolean noRemindChecked = false;
    /**
     * Only set by the first constructor, and only used in initViews to choose which label the
     * checkbox gets; it is never displayed.
     */
    private String title=null;

    /**
     * This form always shows the checkbox and leaves showHelp false, so the help link and the "no"
     * button stay hidden and noText stays null.
     */
    public WarmDialog(Context context, int theme, String content,String title, String confirmText) {
        super(context, theme);
        this.context = context;
        this.showNoRemind = true;
        this.content = content;
        this.title=title;
        this.confirmText = confirmText;

    }

    /**
     * Here showCheck controls the checkbox and showHelp controls both the help link and the "no"
     * button, while title stays null, which selects the second checkbox label.
     */
    public WarmDialog(Context context, int theme, String content, boolean showCheck, String confirmText, boolean showHelp, String noText) {
        super(context, theme);
        this.context = context;
        this.showNoRemind = showCheck;
        this.content = content;
        this.confirmText = confirmText;
        this.showHelp = showHelp;
        this.noText = noText;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setNoRemindListener(NoRemindListener noRemindListener) {
        this.noRemindListener = noRemindListener;
    }

    /**
     * Read only by onKeyDown, so it governs the Back key alone and not touches outside the dialog.
     */
    public void setBackDismissible(boolean dismissible) {
        this.cancelable = dismissible;
    }

    /**
     * Works before or after onCreate: the field is applied later by initViews, and if the checkbox
     * already exists it is updated at once.
     */
    public void setNoRemindChecked(boolean checked) {
        this.noRemindChecked = checked;
        if (noRemindCheck != null) {
            noRemindCheck.setChecked(checked);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Each view is looked up in the inflated layout, so the layout must contain every id used here
     * even when the view ends up hidden.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warm_layout, null);
        setContentView(view);
        contentView = (TextView) view.findViewById(R.id.tv_warm_dialog_content);
        contentView.setText(content);
        helpView = (TextView) view.findViewById(R.id.dialog_warm_help);
        if (showHelp) {
            helpView.setVisibility(View.VISIBLE);
            helpView.setOnClickListener(new ButtonClickListener());
        } else {
            helpView.setVisibility(View.GONE);
        }

        noButton = (Button) view.findViewById(R.id.btn_no_dialog);
        // The "no" button has no flag of its own, so it is shown exactly when the help link is.
        if (showHelp) {
            noButton.setOnClickListener(new ButtonClickListener());
            noButton.setText(noText);
            noButton.setVisibility(View.VISIBLE);
        } else {
            noButton.setVisibility(View.GONE);
        }

        noRemindCheck = (CheckBox) view.findViewById(R.id.check_warm_dialog_noremind);
        if (showNoRemind) {
            noRemindCheck.setVisibility(View.VISIBLE);
            // A non-null title, set only by the first constructor, picks the first label;
            // otherwise the second label is used.
            if(title!=null) {
                noRemindCheck.setText(CommonUtils2.getString2(context,R.string.LANG_BASE_PACKAGE_POPUP_Not_remind));
            }else{
                noRemindCheck.setText(CommonUtils2.getString2(context,R.string.LANG_SEND_FAILURE_MSG1_Nolongerremind));
            }
            // Applies any state stored by an earlier setNoRemindChecked call.
            noRemindCheck.setChecked(noRemindChecked);

        } else {
            noRemindCheck.setVisibility(View.GONE);
        }

        confirmButton = (Button) view.findViewById(R.id.btn_warm_dialog);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(new ButtonClickListener());
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener class serves all three views and tells them apart by view id.
            switch (v.getId()) {
                case R.id.btn_warm_dialog:
                    // A hidden checkbox counts as unchecked here: with showNoRemind false the
                    // listener always gets false.
                    if (showNoRemind && noRemindCheck.isChecked()) {
                        confirmListener.onResult(true);
                    } else {
                        confirmListener.onResult(false);
                    }
                    dismiss();
                    break;
                case R.id.btn_no_dialog:
                    // Unlike confirm, this branch reports the checkbox state as it stands, whether
                    // or not the checkbox is shown.
                    if (noRemindCheck.isChecked()) {
                        noRemindListener.onResult(true);
                    } else {
                        noRemindListener.onResult(false);
                    }
                    dismiss();
                    break;
                // Starts the manual with the dialog's own context and does not dismiss, so the
                // dialog is still there on return.
                case R.id.dialog_warm_help:
                    Intent intent=new Intent();
                    intent.setClass(context, User_ManualActivity.class);
                    context.startActivity(intent);
                    break;

            }

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Only the first Back event of a press is handled, and repeats fall through to the default
        // handling. The return value equals cancelable, so the key counts as consumed only when
        // the dialog was actually dismissed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (cancelable) {
                dismiss();
            }
            return cancelable;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives true only when the checkbox is visible and checked at the time confirm is pressed.
     */
    public interface ConfirmListener {
        void onResult(boolean register);
    }

    /**
     * Receives the checkbox state at the moment the "no" button is pressed.
     */
    public interface NoRemindListener {
        void onResult(boolean remind);
    }
}
