/*
 * Shows a list of rows, built in onCreate as RadioButtons inside a RadioGroup, and reports the
 * index of a clicked row to the listener. With showRadio the rows keep their radio circles and
 * updateRadioState checks the row that matches the stored auto-download setting. Otherwise the
 * circles are removed and no row stays checked. The optional cancel button is the only control
 * that closes the dialog itself.
 */
package com.priratia.svwentrynaviapp.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;

/**
 * 列表选择dialog。A row click reports its index; closing the dialog is left to the listener.
 * The cancel button shows only when a cancel text is given.
 */
public class ListDialog extends Dialog {
    private String[] items;
    private String cancelText;
    private boolean showRadio;
    private ChoiceListener choiceListener;
    private RadioGroup itemGroup;

    /**
     * The auto-download setting: rows WLAN (0) and Never (1), the stored choice checked.
     */
    public ListDialog(Context context, int theme, boolean showRadio, ChoiceListener choiceListener) {
        this(context, theme, new String[]{CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_WLAN),
                CommonUtils2.getString2(context, R.string.LANG_ABOUT_Selection_Never)}, null, choiceListener);
        // Set after the delegated constructor returns, which is early enough because the rows are
        // built only in onCreate.
        this.showRadio = showRadio;
    }

    public ListDialog(Context context, int theme, String[] items, ChoiceListener choiceListener) {
        this(context, theme, items, null, choiceListener);
    }

    public ListDialog(Context context, int theme, String[] items, String cancelText, ChoiceListener choiceListener) {
        super(context, theme);
        this.items = items;
        this.cancelText = cancelText;
        this.choiceListener = choiceListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list_layout);
        itemGroup = (RadioGroup) findViewById(R.id.rg_list_dialog);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            RadioButton row = new RadioButton(getContext());
            // Each row needs its own id so that RadioGroup.check, used in updateRadioState, can
            // select it.
            row.setId(View.generateViewId());
            row.setText(items[i]);
            // These padding values are in pixels, as setPadding takes them.
            row.setPadding(16, 24, 16, 24);
            if (!showRadio) {
                // Removing the button drawable hides the radio circle and leaves a plain text row.
                row.setButtonDrawable(null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position is the row's index in items; choiceListener is called
                    // without a null check, so it must be given.
                    choiceListener.onItemSelected(position);
                }
            });
            itemGroup.addView(row);
        }
        Button cancelButton = (Button) findViewById(R.id.btn_list_dialog_cancel);
        if (cancelText == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        updateRadioState();
    }

    /**
     * Checks the row of the stored auto-download setting. Plain lists keep no checked row.
     */
    public void updateRadioState() {
        // Before onCreate there are no rows yet, so the call does nothing.
        if (itemGroup == null) {
            return;
        }
        if (!showRadio) {
            itemGroup.clearCheck();
            return;
        }
        // Auto-download on checks row 0 (WLAN) and off checks row 1 (Never). This needs at least
        // two rows, which the auto-download constructor supplies.
        int checked = new PreferenceStore(getContext()).isDownloadSetEnabled() ? 0 : 1;
        itemGroup.check(itemGroup.getChildAt(checked).getId());
    }

    public interface ChoiceListener {
        void onItemSelected(int position);
    }
}
