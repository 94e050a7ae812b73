/*
 * Shows a map-update notice with a single confirm button that closes the dialog. The text comes
 * from the int extra "mapupdate_start_code": 0 shows the disconnected message, 1 joins the
 * string-list extra "mapupdate_start_extra_list" with commas and appends the sync-failed message.
 * Any other code leaves the text empty, but the confirm button is still shown.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;

import java.util.ArrayList;

public class MapUpdateDialogActivity extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Stays 0 when the intent has no such extra, which selects the disconnected message.
     */
    private int startCode = 0;
    private ArrayList<String> extraList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update_dialog);
        setupDialog();
    }

    private void setupDialog() {
        startCode = getIntent().getIntExtra("mapupdate_start_code", 0);
        extraList = getIntent().getStringArrayListExtra("mapupdate_start_extra_list");
        TextView tvContent = (TextView) findViewById(R.id.tv_common_dialog_content);
        Button btnConfirm = (Button) findViewById(R.id.btn_common_dialog_confirm);
        Button btnCancel = (Button) findViewById(R.id.btn_common_dialog_cancel);
        // Hiding cancel leaves confirm as the only way out through the layout buttons.
        btnCancel.setVisibility(View.GONE);
        // Left gravity keeps a long comma-joined list readable.
        tvContent.setGravity(Gravity.LEFT);
        btnConfirm.setOnClickListener(this);

        String messageStr = "";
        String confirm = getResources().getString(R.string.LANG_SPACE_NOT_ENOUGH_POPUP_I_Know);

        switch (startCode) {
            case 0:
                messageStr = getResources().getString(R.string.LANG_SMARTPHONE_HU_DISCONNECTED_POPUP_Text);
                break;
            case 1:
                // Code 1 needs the list extra present. Example: ["A","B","C"] builds "A,B,C", with
                // no comma after the last item, before the sync-failed text is appended.
                for (int i = 0; i < extraList.size(); i++) {
                    if (i == (extraList.size() - 1)) {
                        messageStr = messageStr + extraList.get(i);
                    } else {
                        messageStr = messageStr + extraList.get(i) + ",";
                    }
                }
                messageStr = messageStr + getResources().getString(R.string.LANG_SYNC_FAILED_POPUP1_Text);
                break;
        }
        btnConfirm.setText(confirm);
        tvContent.setText(messageStr);
    }

    @Override
    public void onClick(View v) {
        // Only the default branch exists, so every click that reaches this listener finishes the
        // activity.
        switch (v.getId()) {
            default:
                finish();
                break;
        }
    }
}
