/*
 * Dialog-style screen that shows due reminders, either as one detailed entry or as a
 * reverse-sorted list. The first batch comes from the "CalendarList" intent extra, or from
 * "listSave" when the activity is recreated. The dialog then binds to CalendarService and
 * registers as its listener, and for origin 22 it also takes expired lists from TripSendManager.
 * Later batches from either source pass through postReminders and the Handler to appendReminders
 * on the main thread, and are applied only while MainActivity reports being in the foreground. The
 * static isShowing flag tells CalendarService whether to feed this dialog or start a new one.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseDialogActivity;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.calendar.adapter.CalendarReminderAdapter;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogActivity extends BaseDialogActivity implements View.OnClickListener,
        CalendarService.OnRemindListener, TripSendManager.ExpiredListCallback {
    private String logTag = "Wanglb_DialogActivity";
    private Button yesButton, cancelButton;
    private LinearLayout singleRemindLayout;
    /**
     * Non-null only while the binding is connected; onDestroy uses it to decide whether to unbind.
     */
    private CalendarService calendarService = null;
    private List<ReminderModel> cachedList = new ArrayList<ReminderModel>();
    private ListView remindListView;
    private List<ReminderModel> reminders;
    private CalendarReminderAdapter remindAdapter;
    private TextView remindButtonView;
    private RelativeLayout moreRemindLayout;
    /**
     * Set in initViews and cleared in onDestroy; CalendarService reads it to choose between the
     * listener and a new activity.
     */
    public static boolean isShowing = false;
    private TextView noteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        initViews();
        // Must come after initViews, because loadReminders writes to the views that initViews
        // looks up.
        loadReminders(savedInstanceState);
    }

    public void bindCalendarService() {
        // Skips binding while a connection is already established.
        if (calendarService == null) {
            Logger.logDebug(logTag, "begin bind Service");
            Intent bindIntent = new Intent(this, CalendarService.class);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    public void initViews() {
        isShowing = true;
        // Hands this activity to CalendarUtils' calendarService field.
        CalendarUtils.getInstance().calendarService = this;
        setFinishOnTouchOutside(false);
        yesButton = (Button) findViewById(R.id.dia_activity_btn_yes);
        cancelButton = (Button) findViewById(R.id.dia_activity_btn_cancel);
        singleRemindLayout = (LinearLayout) findViewById(R.id.remind_one);
        remindListView = (ListView) findViewById(R.id.remind_list);
        remindButtonView = (TextView) findViewById(R.id.remind_button);
        moreRemindLayout = (RelativeLayout) findViewById(R.id.remind_more);
        noteView = (TextView) findViewById(R.id.dia_activity_note);
        remindButtonView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Opens the detail screen for the first reminder only, with "time" set to 0, then closes
        // the dialog.
        case R.id.dia_activity_btn_yes:
            Intent intent = new Intent(this, CalendarDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CreateTime", reminders.get(0).getCreatTime());
            intent.putExtra("time", 0);
            startActivity(intent);
            finish();
            break;
        case R.id.dia_activity_btn_cancel:
            finish();
            break;
        // The list view's button only closes the dialog.
        case R.id.remind_button:
            finish();
            break;
        }
    }

    /*
     * 读取提醒列表并展示在弹出框中
     */

    public void loadReminders(Bundle savedInstanceState) {
        // Starts from an empty list. Either branch below then replaces the reference with the
        // restored list or the intent list.
        if (reminders == null) {
            reminders = new ArrayList<ReminderModel>();
        } else {
            reminders.clear();
        }
        Logger.logDebug(logTag, "savedInstanceState:" + savedInstanceState);
        if (savedInstanceState != null) {
            // A restored list replaces the intent list; the dialog binds back to the service, but
            // the expired callback is not set up after recreation.
            reminders = (List<ReminderModel>) savedInstanceState.getSerializable("listSave");
            bindCalendarService();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                reminders = (List<ReminderModel>) intent.getExtras().get("CalendarList");
                int from = intent.getIntExtra("origin", 0);
                Logger.logDebug(logTag, "the remind from:" + from);
                // Whatever started it (20 CalendarService, 21 a just-saved trip, 22 a failed send
                // to the car), the dialog binds back so CalendarService appends later batches.
                // 22 also registers it for expired lists from TripSendManager.
                bindCalendarService();
                if (from == 22) {
                    TripSendManager.getInstance().setExpiredCallback(this);
                }
            }
        }
        noteView.setText(CommonUtils2.getString2(this, R.string.LANG_TRIP_REMIND_FOREGROUND_Text));
        yesButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        singleRemindLayout.setVisibility(View.VISIBLE);
        moreRemindLayout.setVisibility(View.GONE);
        Logger.logDebug(logTag, "list.size():" + (reminders != null ? reminders.size() : 0));
        // One reminder gives the detail panel and two or more give the sorted list. An empty list
        // leaves the detail panel visible but unfilled.
        if (reminders != null) {
            if (reminders.size() == 1) {
                showSingleRemind();
            } else if (reminders.size() > 1) {
                reverseReminders();
                showRemindList();
            } else {
                Logger.logDebug(logTag, "list.size() is 0");
            }
        } else {
            Logger.logDebug(logTag, "list is null");
        }
    }

    /*
     * 若提醒列表只有一项，则将其展示到弹出框中
     */
    public void showSingleRemind() {
        TextView singleReminderTitle = (TextView) findViewById(R.id.dia_activity_title);
        TextView singleReminderTime = (TextView) findViewById(R.id.dia_activity_time);
        TextView singleReminderNote = (TextView) findViewById(R.id.dia_activity_note);
        singleReminderTitle.setText(reminders.get(0).getTitle());
        singleReminderNote.setText(CommonUtils2.getString2(this, R.string.LANG_TRIP_REMIND_FOREGROUND_Text));
        // An empty relative-day name means no label applies to that date, so the full date and
        // time are shown. Otherwise the label is followed by the hour and minute, e.g. "<label>
        // 08:30".
        if (DateUtil.getRelativeDayName(DateUtil.formatMillis(reminders.get(0).getStarttime(), "yyyy-MM-dd"), this)
                .equals("")) {
            singleReminderTime.setText(DateUtil.formatMillis(reminders.get(0).getStarttime(), "yyyy-MM-dd HH:mm"));
        } else {
            singleReminderTime.setText(DateUtil.getRelativeDayName(
                    DateUtil.formatMillis(reminders.get(0).getStarttime(), "yyyy-MM-dd"), this)
                    + " "
                    + DateUtil.formatMillis(reminders.get(0).getStarttime(), "HH:mm"));
        }
        yesButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        singleRemindLayout.setVisibility(View.VISIBLE);
        moreRemindLayout.setVisibility(View.GONE);
    }

    public void showRemindList() {
        if (reminders != null) {
            // A list longer than 20 is cut to its first 19 entries; e.g. 25 reminders show 19.
            // subList returns a view backed by the previous list.
            if (reminders.size() > 20) {
                reminders = reminders.subList(0, 19);
            }
            // The adapter is created once; later batches only swap its data.
            if (remindAdapter == null) {
                Logger.logDebug(logTag, "remind is null");
                remindAdapter = new CalendarReminderAdapter(this, reminders);
                remindListView.setAdapter(remindAdapter);
            } else {
                Logger.logDebug(logTag, "remin is not null");
                remindAdapter.setEvents(reminders);
            }
            // The visible height covers at most five rows: 3 reminders size it to 3 rows, 8
            // reminders to 5, and the rest scroll.
            if (reminders.size() < 5) {
                adjustListHeight(remindAdapter.getCount());
            } else {
                adjustListHeight(5);
            }
            singleRemindLayout.setVisibility(View.GONE);
            moreRemindLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The panel height is the summed row heights plus dividers, plus the button height, plus a
     * fixed 90 pixels. For example, 3 rows of 100 px with 2 px dividers and a 60 px button give
     * 306 + 60 + 90 = 456. count must not exceed the adapter's item count.
     */
    private void adjustListHeight(int count) {
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View listItem = remindAdapter.getView(i, null, remindListView);
            // measure(0, 0) means an unspecified size in both directions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + remindListView.getDividerHeight();
            Logger.logDebug(logTag, "child height = " + (listItem.getMeasuredHeight() + remindListView.getDividerHeight()));
        }
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        remindButtonView.measure(w, h);
        int btn_height = remindButtonView.getMeasuredHeight();
        Logger.logDebug(logTag, "child height= " + totalHeight + " button: " + remindButtonView.getHeight());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                totalHeight + btn_height + 90);
        moreRemindLayout.setLayoutParams(params);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not when this activity unbinds.
            calendarService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only because the service returns its local ServiceBinder in the same
            // process. After it, live batches from the service reach onReminders.
            calendarService = ((CalendarService.ServiceBinder) binder).getService();
            calendarService.setOnRemindListener(DialogActivity.this);
        }
    };

    @Override
    public void onReminders(List<ReminderModel> pendingReminders) {
        if (pendingReminders != null) {
            Logger.logDebug(logTag, "remind from clock" + pendingReminders.size());
            postReminders(pendingReminders);
        }
    }

    /**
     * After the CommonUtils2 sort, the list is copied backwards, so the result is the reverse of
     * that sort order. A null or empty list becomes a new empty list.
     */
    public void reverseReminders() {
        List<ReminderModel> list = new ArrayList<ReminderModel>();
        if (reminders == null || reminders.size() == 0) {
        } else {
            CommonUtils2.sortByStartTime(reminders);
            for (int i = reminders.size() - 1; i >= 0; i--) {
                list.add(reminders.get(i));
            }
        }
        reminders = list;
    }

    /**
     * Expects reminders to be non-null, which loadReminders ensures. With more than one item the
     * whole list is re-sorted and the list view rebuilt; otherwise only the layout visibility is
     * set.
     */
    public void appendReminders(List<ReminderModel> pendingReminders) {
        Logger.logDebug(logTag, "refreshView.1" + pendingReminders.size());
        reminders.addAll(pendingReminders);
        Logger.logDebug(logTag, "refreshView.2" + reminders.size());
        if (reminders.size() > 1) {
            reverseReminders();
            showRemindList();
        } else {
            singleRemindLayout.setVisibility(View.VISIBLE);
            moreRemindLayout.setVisibility(View.GONE);
        }
        Logger.logDebug(logTag, "refreshView.3" + reminders.size());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The copy is a plain ArrayList, which is Serializable, whereas reminders may be a subList
        // view from showRemindList.
        outState.putSerializable("listSave",
                reminders != null ? new ArrayList<ReminderModel>(reminders) : null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(logTag, "unbind Service");
        // Cleared first, so CalendarService stops routing batches here and starts a new dialog
        // instead.
        isShowing = false;
        if (reminders != null) {
            reminders.clear();
        }
        // Unbinds only when a connection was established.
        if (calendarService != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void showExpiredDialog(List<ReminderModel> expiredList_hu) {
        if (expiredList_hu != null) {
            Logger.logDebug(logTag, "remind from hu" + expiredList_hu.size());
            postReminders(expiredList_hu);
        }
    }

    /**
     * Moves a batch, from whatever thread the callback ran on, onto the Handler's thread.
     */
    public void postReminders(Object expiredList_hu) {
        Message msg = Message.obtain();
        msg.obj = expiredList_hu;
        handler.sendMessage(msg);
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that creates it, here the main
     * thread. Batches that arrive while MainActivity is not in the foreground are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MainActivity.isForeground)
                appendReminders((List<ReminderModel>) msg.obj);
        }
    };
}
