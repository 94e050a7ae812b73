/*
 * Generic warning dialog whose message, button label and options come from the launching Intent.
 * onCreate finds the views and attaches the confirm listener, then reads the extras, then fills
 * the views, so readIntent must run before updateViews. Confirming can switch off the stored wait
 * preference through PreferenceStore when the optional no-longer-remind check box is shown and
 * ticked. An extra decides whether the back key closes the dialog.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;

public class WaitSentActivity extends Activity {

    private Context context;
    private boolean hasCheckBox;
    /**
     * Preference store written only by the confirm handler.
     */
    private PreferenceStore dialogHelper;
    // View 对象
    private TextView contentView;
    private CheckBox noRemindCheck;
    private Button confirmButton;

    private boolean canKeyBack = true;
    private String content, buttonContent;
    private boolean isBtnChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_warm_layout);
        // 初始化数据
        context = this;
        dialogHelper = new PreferenceStore(context);
        findViews();
        readIntent();
        updateViews();
        setFinishOnTouchOutside(false);
    }

    private void updateViews() {
        //更新内容
        contentView.setVisibility(View.VISIBLE);
        contentView.setText(content);// 设置提示内容

        //update checkBox
        if (hasCheckBox) {
            noRemindCheck.setVisibility(View.VISIBLE);
            noRemindCheck
                    .setText(CommonUtils2.getString2(
                            context,
                            R.string.LANG_SEND_FAILURE_MSG1_Nolongerremind));
            // Restores the tick state passed in by the caller, which is false unless the extra
            // says otherwise.
            noRemindCheck.setChecked(isBtnChecked);
        } else {
            noRemindCheck.setVisibility(View.GONE);
        }

        //更新按钮
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(buttonContent);// 确认

    }

    private void readIntent() {
        // Missing extras default to: check box shown, unticked, back key allowed. Missing strings
        // are null.
        hasCheckBox = getIntent().getBooleanExtra("hascheck", true);
        content = getIntent().getStringExtra("content");
        buttonContent = getIntent().getStringExtra("buttoncontent");
        isBtnChecked = getIntent().getBooleanExtra("isBtnChecked", false);
        canKeyBack = getIntent().getBooleanExtra("canKeyback", true);
    }

    private void findViews() {
        contentView = (TextView) findViewById(R.id.tv_warm_dialog_content);

        noRemindCheck = (CheckBox) findViewById(R.id.check_warm_dialog_noremind);

        confirmButton = (Button) findViewById(R.id.btn_warm_dialog);
        confirmButton.setOnClickListener(new ConfirmClickListener());

        setFinishOnTouchOutside(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here. Auto-repeat events and other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (canKeyBack) {
                finish();
            }
            // Returns true when the dialog was finished. When back is disallowed it returns false
            // without finishing.
            return canKeyBack;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_warm_dialog:

                        // The preference is cleared only if the box was both shown and ticked at
                        // tap time; otherwise it is left as it was.
                        if (hasCheckBox){
                            if(noRemindCheck.isChecked()){
                                dialogHelper.setStcWait(false);
                            }

                        }

                    // Finishes on every confirm tap, whatever the check box state.
                    finish();
                    break;
            }

        }

    }


}
