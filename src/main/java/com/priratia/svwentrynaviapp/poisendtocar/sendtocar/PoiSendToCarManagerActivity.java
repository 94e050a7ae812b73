/*
 * Lets the user pick send-to-car history records and delete them in bulk. loadRecords reads and
 * sorts the records from PoiSendToCarRecordTable and builds selectionStates, a list of maps that
 * runs parallel to records by index. Each map holds a "selected" entry of "true" or "false", while
 * selectedIds and selectedCount hold the same choice as record id strings and as a count. A row
 * tap toggles one entry and syncs the select-all box; the select-all box sets or clears every
 * entry; both refresh the delete button label and redraw the list. Confirming removes each
 * selected id from the database and finishes, so the history screen reloads on resume.
 */
package com.priratia.svwentrynaviapp.poisendtocar.sendtocar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiSendToCarManagerActivity extends BaseActivity implements View.OnClickListener {
    private String logTag = "PoiSendToCarManagerActivity";

    private Context context;
    private TextView titleView;
    private ImageView backButton;
    private ListView listView;
    private RelativeLayout deleteLayout;
    private CheckBox selectAllBox;

    /**
     * Its order is fixed once sorted: index i belongs to selectionStates.get(i) and to row i of
     * the list.
     */
    private List<PoiSendToCarModel> records = new ArrayList<>();

    /**
     * The tap and select-all handlers keep this equal to the size of selectedIds. It decides
     * whether the delete button is enabled.
     */
    private int selectedCount;
    private TextView deleteTextView;

    // delete record id array list
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Holds one map per record, and the adapter reads it to set each row's checkbox.
     */
    private List<Map<String, String>> selectionStates = new ArrayList<>();
    // select-all changes are applied only while this is true
    private boolean updatingSelection = true;


    private BaseAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_send_to_car_manager_layout);
        context = this;
        initViews();
        // Must run after initViews, because loadRecords uses listView and deleteLayout.
        loadRecords();
    }

    /**
     * Clears the selection first so the states are rebuilt from scratch; otherwise the new maps
     * would be added after the old ones and the indexes would drift. For example, 3 records give
     * maps at 0, 1 and 2, each set to "false".
     */
    private void loadRecords() {
        clearSelection();
        records = NaviDatabaseHelper.getInstance(context).querySendToCar("PoiSendToCarRecordTable");
        if (records != null && records.size() > 0) {
            records = CommonUtils2.sortBySendStatus(records);
            for (int i = 0; i < records.size(); i++) {
                Map<String, String> selectMap = new HashMap<>();
                selectMap.put("selected", "false");
                selectionStates.add(i, selectMap);
            }

            adapter = new ManagerAdapter(context, records);
            listView.setAdapter(adapter);
        } else {
            // With no records the list is hidden, the delete button is disabled and no adapter is
            // built.
            listView.setVisibility(View.GONE);
            deleteLayout.setEnabled(false);
        }
    }

    // initialize views
    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_common_title_text);
        titleView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_MANAGE_Headline));
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title), context);
        backButton = (ImageView) findViewById(R.id.ll_common_title_back);
        backButton.setOnClickListener(this);
        selectAllBox = (CheckBox) findViewById(R.id.cb_common_title_all);
        selectAllBox.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.lv_poisendtocar_manager);

        deleteLayout = (RelativeLayout) findViewById(R.id.btn_poisendtocar_manager_delete);
        deleteTextView = (TextView) findViewById(R.id.tv_poisendtocar_manager_delete);
        deleteLayout.setOnClickListener(this);
        // The count starts at 0, so the delete button starts disabled and its label ends in a
        // count of 0.
        updateSelectionText(selectedCount);

        // select all
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Runs for user taps and for the setChecked calls made by the row tap handler. In the
            // second case updatingSelection is false, so the bulk loops are skipped and only the
            // label and the list refresh.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // all items checked
                    if (updatingSelection) {
                        // The ids are cleared before the refill so none is listed twice. For
                        // example, with 3 records and one already picked, ticking the box leaves
                        // all three ids and a count of 3.
                        selectedIds.clear();
                        for (int i = 0; i < selectionStates.size(); i++) {
                            selectionStates.get(i).put("selected", "true");
                            selectedIds.add("" + records.get(i).getId());
                        }
                        // The count equals the number of state maps, which is the number of
                        // records.
                        selectedCount = selectionStates.size();
                    }
                } else {
                    // all items unchecked
                    if (updatingSelection) {
                        for (int i = 0; i < selectionStates.size(); i++) {
                            selectionStates.get(i).put("selected", "false");
                        }
                        selectedIds.clear();
                        selectedCount = 0;
                    }
                }
                updateSelectionText(selectedCount);
                adapter.notifyDataSetChanged();
            }
        });

        // item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ids are stored as strings, so remove("" + recordId) matches by string equality,
                // not by list index.
                int recordId = records.get(position).getId();
                if ("false".equals(selectionStates.get(position).get("selected"))) {
                    selectionStates.get(position).put("selected", "true");
                    selectedCount++;
                    selectedIds.add("" + recordId);
                } else if ("true".equals(selectionStates.get(position).get("selected"))) {
                    selectionStates.get(position).put("selected", "false");
                    selectedCount--;
                    selectedIds.remove("" + recordId);
                }

                // After each toggle the select-all box mirrors whether every record is picked. For
                // example, with 2 records and the first already picked, picking the second gives 2
                // == 2 and ticks the box. The flag is cleared around setChecked so the box's
                // listener does not select or clear everything again.
                if (selectedCount == records.size()) {
                    updatingSelection = false;
                    selectAllBox.setChecked(true);
                    updatingSelection = true;
                } else {
                    updatingSelection = false;
                    selectAllBox.setChecked(false);
                    updatingSelection = true;
                }
                updateSelectionText(selectedCount);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * update delete button text
     */
    private void updateSelectionText(int selectedCount) {
        if (selectedCount == 0) {
            deleteLayout.setEnabled(false);
            deleteTextView.setEnabled(false);
        } else {
            deleteLayout.setEnabled(true);
            deleteTextView.setEnabled(true);
        }
        deleteTextView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_MANAGE_Text) + "（" + selectedCount + "）");
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.ll_common_title_back:
                finish();
                break;
            case R.id.btn_poisendtocar_manager_delete:
                confirmDelete();
                break;
        }
    }

    /**
     * clear selection memory
     */
    private void clearSelection() {
        selectedCount = 0;
        selectedIds.clear();
        selectionStates.clear();
    }


    /**
     * confirm to delete items
     */
    private void confirmDelete() {
        ConfirmDialog.ConfirmListener deleteListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Each id is deleted in its own call. finish then returns to the history screen,
                // whose onResume reloads the table.
                for (int i = 0; i < selectedIds.size(); i++) {
                    NaviDatabaseHelper.getInstance(context).deleteByColumn("PoiSendToCarRecordTable", "id", selectedIds.get(i));
                }
                finish();
            }

            @Override
            public void onCancel() {

            }
        };
        ConfirmDialog deleteDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_DELETE_POI_MSG_Text), CommonUtils2.getString2(context, R.string.LANG_DELETE_POI_MSG_No), CommonUtils2.getString2(context, R.string.LANG_DELETE_POI_MSG_Yes), deleteListener);
        deleteDialog.show();
    }

    // adapter
    private class ManagerAdapter extends BaseAdapter {
        private ManagerViewHolder holder;

        private LayoutInflater inflater;
        private Context context;
        private List<PoiSendToCarModel> records;

        private ManagerAdapter(Context context, List<PoiSendToCarModel> records) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.records = records;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_poisendtocar_manager_layout, null);
                holder = new ManagerViewHolder();
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_manager_location);
                holder.destinationView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_manager_dlocation);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_manager_date);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_manager_time);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_poisendtocar_manager);
                int minHeight = (int) getResources().getDimension(R.dimen.item_ht_240);
                convertView.setMinimumHeight(minHeight);
                convertView.setTag(holder);
            } else {
                holder = (ManagerViewHolder) convertView.getTag();
            }

            // sync data
            if (records == null || records.size() <= 0) {
                return convertView;
            }

            // send status: 1 waiting, 2 failed, 3 sent
            int status = records.get(position).getSendStatus();
            switch (status) {
                case 1:
                    holder.dateView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_HISTORY_Waiting));
                    holder.dateView.setTextColor(CommonUtils2.getColor2(context, R.color.colorYellow));
                    holder.timeView.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.dateView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_MANAGE_Failure));
                    holder.dateView.setTextColor(CommonUtils2.getColor2(context, R.color.colorRedN));
                    holder.timeView.setVisibility(View.GONE);
                    break;
                case 3:
                    // The time line is made visible before the split check, so it stays visible
                    // even when the formatted string has no space.
                    holder.timeView.setVisibility(View.VISIBLE);
                    String dateString = DateUtil.formatRelativeTime(records.get(position).getSendTime(), true, context);
                    if (!CommonUtils2.isNullOrEmpty(dateString) && dateString.contains(" ")) {
                        holder.dateView.setText(dateString.split(" ")[0]);
                        holder.dateView.setTextColor(CommonUtils2.getColor2(context, R.color.colorGrey));
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(dateString.split(" ")[1]);
                    }
                    break;
                default:
                    break;
            }

            // title
            if (!CommonUtils2.isNullOrEmpty(records.get(position).getPoiModel().getName())) {
                holder.locationView.setText(records.get(position).getPoiModel().getName());
            } else {
                holder.locationView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
            }
            // subtitle
            if (!CommonUtils2.isNullOrEmpty(records.get(position).getPoiModel().getAddress())) {
                holder.destinationView.setText(records.get(position).getPoiModel().getAddress());
            } else {
                if (CommonUtils2.isNullOrEmpty(records.get(position).getPoiModel().getType())) {
                    holder.destinationView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                } else {
                    holder.destinationView.setText(records.get(position).getPoiModel().getType());
                }
            }
            // Sets the checkbox from the state map on every bind, so a recycled row shows its
            // current record's choice. The checkbox has no listener here; selection changes go
            // through the list's item click handler.
            if ("false".equals(selectionStates.get(position).get("selected"))) {
                holder.checkBox.setChecked(false);
            } else if ("true".equals(selectionStates.get(position).get("selected"))) {
                holder.checkBox.setChecked(true);
            }
            return convertView;
        }

        class ManagerViewHolder {
            TextView locationView;
            TextView destinationView;
            TextView dateView;
            TextView timeView;
            CheckBox checkBox;
        }
    }
}
