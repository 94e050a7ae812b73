/*
 * Shows the history of points of interest sent to the car, read from the PoiSendToCarRecordTable
 * database table. The list reloads on every resume and on every send-state callback from
 * CarSendManager. loadRecords queries and sorts the records into the records field. showRecords
 * then either shows the empty message or builds a fresh SendToCarAdapter and attaches the click
 * and long-click handlers. A row is deleted by long press through a one-option dialog or by its
 * delete button; tapping it opens FDInformationActivity, its image resends it, and the manage
 * button opens PoiSendToCarManagerActivity. The send-state listener added in onCreate has to be
 * removed in onDestroy.
 */
package com.priratia.svwentrynaviapp.poisendtocar.sendtocar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.poisendtocar.favourite.FavouriteListView;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.widget.dialog.ListDialog;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the title bar buttons and as the item click listener for the
 * history list.
 */
public class PoiSendToCarActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String logTag = "PoiSendToCarActivity";

    private Context context;
    private TextView titleView;
    private ImageView backButton;
    private TextView manageButton;

    private FavouriteListView listView;
    private TextView emptyView;

    /**
     * Replaced as a whole by each loadRecords. Row taps, the resend image and the delete button
     * all read it by list position, so its order has to match what the current adapter shows.
     */
    private List<PoiSendToCarModel> records = new ArrayList<>();
    private ListDialog optionDialog;
    private RelativeLayout titleLayout;


    private BaseAdapter adapter;
    /**
     * Time in milliseconds of the last accepted resend tap, shared by all rows. Because it starts
     * at 0, the first tap always passes the one-second check.
     */
    private long lastClickTime = 0l;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_poisendtocar_layout);
        initViews();
        // Records are not loaded here; onResume, which always follows onCreate, loads them.
        CarSendManager.getInstance().addSendToCarListener(listener);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_button_title);
        titleView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_HISTORY_Headline));
        titleLayout = (RelativeLayout) findViewById(R.id.button_title);
        setStatusBarMargin(titleLayout, context);
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        manageButton = (TextView) findViewById(R.id.btn_button_title_next);
        manageButton.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_HISTORY_Manage));
        backButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.tv_poisendtocar_nohistory);
        listView = (FavouriteListView) findViewById(R.id.lv_poisendtocar);
    }

    /**
     * Switches between the list and the empty message. The manage button is hidden when there is
     * nothing to manage.
     */
    private void showRecords(List<PoiSendToCarModel> records) {
        // null or empty
        if (records == null || records.size() == 0) {
            listView.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            manageButton.setVisibility(View.VISIBLE);
            // A new adapter is built on every non-empty load instead of refilling the old one, so
            // the adapter always wraps the list just loaded.
            adapter = new SendToCarAdapter(context, records);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        //longclick listener

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (records != null && records.size() > position) {
                    showDeleteDialog(records.get(position));
                }
                return true;
            }
        });
    }


    /**
     * Offers a single option, Delete, at index 0. Choosing it removes the record's row by id and
     * reloads the list; any other index only dismisses the dialog.
     */
    private void showDeleteDialog(final PoiSendToCarModel record) {
        ListDialog.ChoiceListener optionListener = new ListDialog.ChoiceListener() {
            @Override
            public void onItemSelected(int which) {
                CommonUtils2.dismissDialog(optionDialog);
                switch (which) {
                    case 0:
                        listView.close();
                        // The id column is matched as text, so a record with id 7 is deleted with
                        // the value "7".
                        NaviDatabaseHelper.getInstance(context).deleteByColumn("PoiSendToCarRecordTable", "id", "" + record.getId());
                        loadRecords();
                        adapter.notifyDataSetChanged();

                        break;
                    default:
                        break;
                }
            }
        };

        optionDialog = new ListDialog(context, R.style.CommonDialog, new String[]{CommonUtils2.getString2(context, R.string.LANG_FAVORITE_LONG_PRESS_Delete)}, optionListener);
        optionDialog.show();
    }

    /**
     * Takes the record from the records field at the tapped position. It passes the record as the
     * sendtoCarData extra, together with aboutCalendar set to false and intent_detail set to 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(context, FDInformationActivity.class);
        intent.putExtra("aboutCalendar", false);
        intent.putExtra("intent_detail", 1);
        intent.putExtra("sendtoCarData", records.get(position));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume keeps the list current after another screen changes the table. For
        // example, rows deleted in PoiSendToCarManagerActivity are gone when this screen comes
        // back.
        loadRecords();
    }


    /**
     * Sorting is skipped for a null or empty result, which goes straight to showRecords and shows
     * the empty message.
     */
    private void loadRecords() {
        records = NaviDatabaseHelper.getInstance(context).querySendToCar("PoiSendToCarRecordTable");
        if (records != null && records.size() > 0) {
            records = CommonUtils2.sortBySendStatus(records);
        }
        showRecords(records);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                Intent intent = new Intent(context, PoiSendToCarManagerActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Binds records to rows of item_poisendtocar_layout, reusing recycled rows through a
     * ViewHolder kept as the view's tag. It keeps the list it was built with for counting and
     * binding. The click handlers inside a row read the activity's records field instead.
     */
    public class SendToCarAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<PoiSendToCarModel> records;
        ViewHolder holder;

        public SendToCarAdapter(Context context, List<PoiSendToCarModel> records) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Logs every bind at error level with the position and the parent's current child
            // count.
            Logger.logError(logTag, "getView " + position + " " + parent.getChildCount());
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_poisendtocar_layout, null);

                // create ViewHolder
                holder = new ViewHolder();
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_location);

                holder.destinationView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_dlocation);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_date);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_poisendtocar_time);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgb_poisendtocar);

                holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.record_item_btn_delete);

                // The delete button and the whole row both get the item_ht_240 dimension as their
                // minimum height.
                int minHeight1 = (int) getResources().getDimension(R.dimen.item_ht_240);
                holder.deleteButton.setMinimumHeight(minHeight1);

                int minHeight = (int) getResources().getDimension(R.dimen.item_ht_240);
                convertView.setMinimumHeight(minHeight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            // A new listener is set on every bind, so a recycled row's resend image always targets
            // the position it now shows.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mview) {

                    // Example: if the last accepted tap was at 5000 ms, a tap at 5800 ms differs
                    // by 800, which is at most 1000, so it is only logged. A tap at 6200 ms
                    // differs by 1200, so it sends and becomes the new lastClickTime.
                    if ((System.currentTimeMillis() - lastClickTime) <= 1000) {
                        Logger.logError("POISTCManager", "点太快了...");
                    } else {
                        // The record comes from the activity's records field and is sent with this
                        // adapter's context and the binder from ConnectManager.
                        CarSendManager.getInstance().sendToCar(PoiSendToCarActivity.this.records.get(position), context, ConnectManager.getInstantiation().getBinder(context));
                        lastClickTime = System.currentTimeMillis();
                    }

                }
            });

            // sync data
            if (records != null && records.size() > 0) {
                // send status: 1 waiting, 2 failed, 3 sent
                int status = records.get(position).getSendStatus();
                switch (status) {
                    case 1:
                        // INVISIBLE rather than GONE hides the resend image while keeping its
                        // space in the row layout.
                        holder.imageView.setVisibility(View.INVISIBLE);
                        holder.dateView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_HISTORY_Waiting));
                        holder.dateView.setTextColor(CommonUtils2.getColor2(context, R.color.colorYellow));
                        holder.timeView.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.dateView.setText(CommonUtils2.getString2(context, R.string.LANG_POI_SEND_TO_CAR_MANAGE_Failure));
                        holder.dateView.setTextColor(CommonUtils2.getColor2(context, R.color.colorRedN));
                        holder.timeView.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.imageView.setVisibility(View.VISIBLE);
                        // The formatted send time is split at spaces: for a result "X Y", X goes
                        // to the date line in grey and Y to the time line. If the result is empty
                        // or has no space, neither text line is set.
                        String dateString = DateUtil.formatRelativeTime(PoiSendToCarActivity.this.records.get(position).getSendTime(), true, context);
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
            }

            // Does the same as the dialog path: deletes by the id of the record at this position
            // in the records field, then reloads.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.close();
                    NaviDatabaseHelper.getInstance(context).deleteByColumn("PoiSendToCarRecordTable", "id", "" + PoiSendToCarActivity.this.records.get(position).getId());
                    loadRecords();
                    adapter.notifyDataSetChanged();
                }
            });


            // Stores the row position on the delete button as its tag.
            holder.deleteButton.setTag(position);

            try {
                // Applies the px279 dimension as right padding on every bind; any exception is
                // printed and binding continues.
                convertView.setPaddingRelative(0, 0, (int) getResources().getDimension(R.dimen.px279), 0);
            } catch (Exception e) {
                e.printStackTrace();

            }

            return convertView;
        }

        class ViewHolder {
            TextView locationView;
            TextView destinationView;
            TextView dateView;
            TextView timeView;
            ImageView imageView;
            LinearLayout deleteButton;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addSendToCarListener in onCreate, so CarSendManager stops calling back into
        // this screen once it is destroyed.
        CarSendManager.getInstance().removeSendToCarListener(listener);
    }

    /**
     * listener for sending state changed
     */
    CarSendManager.SendToCarListener listener = new CarSendManager.SendToCarListener() {
        @Override
        public void onSendStateChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRecords();
                }
            });
        }
    };


}
