/*
 * Runs one screen that creates or edits a single schedule entry (a ReminderModel): its title,
 * place, start time, reminder, repeat rule, stop-repeat rule and note. onCreate reads the
 * "isEditState" extra and then takes one of two paths: it loads an existing record by its creation
 * time, or it seeds a new one with the next half-hour start time. It then fills the views and
 * saves a snapshot of their texts to PreferenceStore2. Each row opens a picker through
 * startActivityForResult, and onActivityResult switches on the result code (1 place, 2 time, 3
 * reminder, 4 repeat, 5 stop-repeat) to update the fields and labels. Saving either updates or
 * inserts the record, may send it on through TripSendManager, and returns CreateTime to the
 * caller; going back checks the current texts against the snapshot and asks before throwing edits
 * away.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.calendar.newbuild.ReminderActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.RepeatActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.StopRepeatActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.TimeActivity;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.poisendtocar.search.SearchActivity;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.RecyclerScrollview;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.task.executor.TaskExecutor;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.text.ParseException;
import java.util.Calendar;

public class CalendarNewBuildActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag passed to every Logger.logDebug call in this activity.
     */
    private String TAG = "Dev_CalendarNewBuildActivity";
    // 返回
    private ImageView backButton;
    // 标题文字
    private TextView titleText;
    // 保存
    private TextView saveButton;
    // 地点ID和内容 布局
    private RelativeLayout addressLayout = null;
    // 开始时间
    private RelativeLayout startTimeLayout = null;
    // 提醒
    private RelativeLayout remindLayout = null;
    // 重复
    private RelativeLayout repeatLayout = null;
    // 停止重复
    private RelativeLayout stopRepeatLayout = null;
    // 滑动框
    private RecyclerScrollview scrollView;
    // 显示开始时间
    private TextView startTimeText = null;
    // 显示地点
    private TextView addressText = null;
    // 显示提醒
    private TextView remindText = null;
    // 记录默认的通知类型
    private int remindNum = 4;
    // 显示重复
    private TextView repeatText = null;
    // 记录默认的重复类型
    private int repeatNum = 0;
    // 保存自定义重复类型 无返回为空
    private String selfDefinedData = null;
    // 显示停止重复
    private TextView stopRepeatText = null;
    // 默认停止重复类型
    private int stopRepeatNum = 0;
    // 标题内容
    private EditText titleEdit = null;
    // 备注
    private EditText remarkEdit = null;

    /**
     * Kept as a field so the anonymous listeners and the database helper calls can use the
     * activity as a Context.
     */
    private Context context;
    // 保存日程的数据结构
    private ReminderModel schedule = new ReminderModel();
    // 开始时间（毫秒）
    private long startTime;
    // 日程的创建时间
    private long createTime;
    private boolean isEditState; // true:编辑 false:新建
    /**
     * Built in initDialog during onCreate; checkEditedAndExit shows it only when an edit is
     * detected and finishes directly if it is null.
     */
    private ConfirmDialog backDialog;

    // 地点
    private String address;
    // 时间
    private String startTimeString;
    // 停止重复时间
    private String stopRepeatTime;
    // 停止重复次数
    private String stopRepeatCount;
    // 标题
    private String title;
    // 备注
    private String note;
    // 自定义
    private String remindSelf;
    // 加载提醒
    private String remindString;
    // 显示停止重复
    private String stopRepeatString;

    /**
     * The order in onCreate matters: views must exist before the listeners and dialog are set up,
     * initState must fill the data fields before initDisplay writes them to the views, and
     * saveInitialValues must come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedulingnew);
        context = this;

        // 初始化控件
        initViews();
        // 初始化弹窗工具
        initDialog();
        // 初始化监听
        initListeners();
        // 初始化判断状态 新建还是编辑
        initState();
        // 初始化应该显示的值
        initDisplay();
        // Taken after initDisplay so the snapshot holds the texts the user actually starts with;
        // taken earlier, it would hold empty views and a loaded record would always look edited.
        saveInitialValues();
    }

    /*
	 * 初始化控件
	 */
    private void initViews() {

        // Every lookup relies on the activity_schedulingnew layout set in onCreate; each cast must
        // match the view type in that layout or a ClassCastException is thrown.
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleText = (TextView) findViewById(R.id.tv_button_title);
        saveButton = (TextView) findViewById(R.id.btn_button_title_next);
        addressLayout = (RelativeLayout) findViewById(R.id.ll_scheduling_id);
        startTimeLayout = (RelativeLayout) findViewById(R.id.ll_scheduling_starttime);
        remindLayout = (RelativeLayout) findViewById(R.id.ll_scheduling_remind);
        repeatLayout = (RelativeLayout) findViewById(R.id.ll_scheduling_repetition);
        stopRepeatLayout = (RelativeLayout) findViewById(R.id.ll_scheduling_stoprepetition);
        scrollView = (RecyclerScrollview) findViewById(R.id.sche_scroll);
        startTimeText = (TextView) findViewById(R.id.tv_scheduling_starttime);
        addressText = (TextView) findViewById(R.id.tv_scheduling_id);
        remindText = (TextView) findViewById(R.id.tv_scheduling_remind);
        repeatText = (TextView) findViewById(R.id.tv_scheduling_repetition);
        stopRepeatText = (TextView) findViewById(R.id.tv_scheduling_stoprepetition);
        titleEdit = (EditText) findViewById(R.id.et_scheduling_content);
        remarkEdit = (EditText) findViewById(R.id.et_scheduling_remark);

    }

    // 保存初始显示的值，用于返回时判断是否编辑过
    public void saveInitialValues() {
        // Only the five row labels are saved here; title and note are instead compared against the
        // title and note fields that initState loads.
        PreferenceStore2.setRestopRepeatTime(this, stopRepeatText.getText().toString());
        PreferenceStore2.setRepeatTime(this, repeatText.getText().toString());
        PreferenceStore2.setReminderTime(this, remindText.getText().toString());
        PreferenceStore2.setAddress(this, addressText.getText().toString());
        PreferenceStore2.setBeginTime(this, startTimeText.getText().toString());
    }

    // 初始化监听
    private void initListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        remindLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        stopRepeatLayout.setOnClickListener(this);
        // Returning true reports every touch handed to this listener as consumed, so under
        // standard View dispatch the scroll view's own onTouchEvent is skipped for those events.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.logDebug(TAG, "toch");
                return true;
            }
        });
        // Returning true consumes every editor action, so the Enter or IME action key does nothing
        // in the title box.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.logDebug(TAG, "回车键屏蔽....");
                return true;
            }
        });
        // Same handling for the remark box: editor actions are swallowed and only logged.
        remarkEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.logDebug(TAG, "回车键屏蔽....");
                return true;
            }
        });
    }

    /**
     * 判断是否编辑过（返回）
     */
    public void checkEditedAndExit() {
        // Title and note count as unchanged if they match the loaded value or are empty; for a new
        // entry the title field is null, so only an empty box counts as unchanged, and in edit
        // mode clearing the title also counts as unchanged.
        boolean titleUnchanged = (titleEdit.getText().toString().equals(title) || titleEdit.getText().toString().equals(""));
        // The five row labels are compared with the snapshot written by saveInitialValues; any
        // mismatch counts as an edit.
        boolean addressUnchanged = addressText.getText().toString().equals(PreferenceStore2.getAddress(this));
        boolean startTimeUnchanged = startTimeText.getText().toString().equals(PreferenceStore2.getBeginTime(this));
        boolean reminderUnchanged = remindText.getText().toString().equals(PreferenceStore2.getReminderTime(this));
        boolean repeatUnchanged = repeatText.getText().toString().equals(PreferenceStore2.getRepeatTime(this));
        boolean stopRepeatUnchanged = stopRepeatText.getText().toString().equals(PreferenceStore2.getRestopRepeatTime(this));
        boolean noteUnchanged = (remarkEdit.getText().toString().equals(note) || remarkEdit.getText().toString().equals(""));

        // Shows the confirm dialog only when at least one check fails and the dialog exists;
        // otherwise the screen closes without saving.
        if (!(titleUnchanged && addressUnchanged && startTimeUnchanged & reminderUnchanged & repeatUnchanged & stopRepeatUnchanged & noteUnchanged) && (backDialog != null)) {
            backDialog.show();
        } else {
            finish();
        }

    }

    /*
	 * 判断操作是修改还是新建
	 */
    private void initState() {
        // Missing extra defaults to false, so the screen opens in new mode.
        isEditState = getIntent().getBooleanExtra("isEditState", false);
        if (isEditState) {
            titleText.setText(CommonUtils2.getString2(this, R.string.LANG_EDIT_TRIP_Headline));
            saveButton.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_OK));
            // CreateTime is the record key; a missing extra gives 0, and if the query returns no
            // rows, get(0) throws.
            createTime = getIntent().getLongExtra("CreateTime", 0);
            schedule = (ReminderModel) NaviDatabaseHelper.getInstance(context).queryScheduleByCreateTime(createTime).get(0);

            title = schedule.getTitle();
            // Shows the POI address, falling back to its name when the address is null or empty;
            // onActivityResult case 1 applies the same rule.
            if (schedule.getPoiModel().getAddress() != null && !schedule.getPoiModel().getAddress().equals("")) {
                address = schedule.getPoiModel().getAddress();
            } else {
                address = schedule.getPoiModel().getName();
            }
            startTime = schedule.getStarttime();
            // Uses the "yyyy-MM-dd HH:mm" pattern, which is the same one saveSchedule parses back
            // into millis.
            startTimeString = DateUtil.formatMillis(startTime, "yyyy-MM-dd HH:mm");
            note = schedule.getNote();
            remindNum = schedule.getRemindNum();
            remindSelf = schedule.getSelfRemindString();
            repeatNum = schedule.getRepeatNum();
            selfDefinedData = schedule.getSelfdefinedData();
            stopRepeatNum = schedule.getStoprepeatNum();
            stopRepeatCount = schedule.getStoprepeatCount();
            stopRepeatTime = schedule.getStoprepeatTime();

            // 加载提醒
            showReminder();
            // Drops the stop-repeat value that the stored mode does not use; for example, mode 1
            // keeps the time and blanks the count.
            clearStopRepeatData();
        } else {
            // 软键盘弹出时调整布局大小
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // In new mode, address stays null until a place is picked, so the address row starts
            // empty.
            titleText.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_Headline));
            saveButton.setText(CommonUtils2.getString2(this, R.string.LANG_CREATE_NEW_TRIP_OK));
            // 尝试默认指定开始日期
            startTimeString = DateUtil.nextHalfHourTime();
        }
    }

    /*
	 * 初始化应该显示的值
	 */
    private void initDisplay() {
        // In edit mode every row is filled from the fields loaded in initState; remindString was
        // already set by showReminder.
        if (isEditState) {
            titleEdit.setText(title);
            // 将光标移动到文本最后
            titleEdit.setSelection(title.length());
            addressText.setText(address);
            startTimeText.setText(startTimeString);
            remindText.setText(remindString);
            remarkEdit.setText(note);
            showRepeat();
            // The stop-repeat row is visible only when some repeat rule is set (repeatNum is not
            // 0).
            if (repeatNum == 0) {
                stopRepeatLayout.setVisibility(View.GONE);
            } else {
                stopRepeatLayout.setVisibility(View.VISIBLE);
                showStopRepeat();
            }
        } else {
            // address is null for a new entry, so the row shows nothing, and saveSchedule refuses
            // to save until a place is chosen.
            addressText.setText(address);
            startTimeText.setText(startTimeString);
            // 提醒默认选项
            remindText.setText(MyApp.reminderOptions[4]);
            // 重复默认选项
            repeatText.setText(MyApp.repeatOptions[0]);
            // The defaults shown here (reminderOptions[4], repeatOptions[0]) match the field
            // defaults remindNum = 4 and repeatNum = 0.
            stopRepeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置停止重复显示的值
     */
    public void showStopRepeat() {
        // Mode 0 shows "never", mode 1 shows the time label with the stop time in brackets, and
        // mode 2 shows the count label with the count (count "5" gives label + "(5)"); any other
        // mode leaves the text untouched. stopRepeatString always mirrors the text that is shown.
        switch (stopRepeatNum) {
            case 0:
                stopRepeatText.setText(R.string.LANG_STOP_REPEAT_NEVER_Never);
                stopRepeatString = CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Never);
                break;
            case 1:
                stopRepeatText.setText(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopRepeatTime + ")");
                stopRepeatString = CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Time) + "(" + stopRepeatTime + ")";
                break;
            case 2:
                stopRepeatText.setText(CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopRepeatCount + ")");
                stopRepeatString = CommonUtils2.getString2(this, R.string.LANG_STOP_REPEAT_NEVER_Count) + "(" + stopRepeatCount + ")";
                break;
            default:
                break;
        }

    }

    /*
	 * 设置重复显示的值
	 */
    public void showRepeat() {
        // The start time is expanded by DateUtil.formatDateDetail and split on spaces; the cases
        // below read token 1 as a month number, token 2 as a day number, token 3 for the ordinal
        // and token 4 for the weekday.
        String s = DateUtil.formatDateDetail(startTimeString, this);
        // Values 0 to 3 index repeatOptions directly. Values 2 and 3 are first recomputed from the
        // start date, becoming 3 on a weekend and 2 otherwise, so the workday/weekend choice
        // follows a changed start time.
        if (repeatNum < 4) {
            if (repeatNum == 2 || repeatNum == 3) { // 工作日或周末
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTimeInMillis(DateUtil.parseToMillis(startTimeString, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    // If parsing fails, the calendar keeps the current time, so the weekend check
                    // then uses today.
                    e.printStackTrace();
                }
                if (DateUtil.isWeekend(calendar)) {
                    repeatNum = 3;
                } else {
                    repeatNum = 2;
                }
            }
            this.repeatText.setText(MyApp.repeatOptions[repeatNum]);
        } else if (repeatNum > 3 && repeatNum < 8) {

            // Values 4 to 7 build weekly, monthly-by-weekday, monthly-by-date and yearly labels
            // from the tokens of the start date.
            switch (repeatNum) {
                case 4: // "每周(周一)"
                    // 获取当前星期几
                    this.repeatText.setText(String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Weekly),
                            DateUtil.getRepeatWeekdayName(this, s.split(" ")[4])));
                    break;
                case 5:
                    this.repeatText.setText(String.format(
                            CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_week),
                            DateUtil.getRepeatOrdinal(this, s.split(" ")[3]),
                            DateUtil.getRepeatWeekdayName(this, s.split(" ")[4])));
                    break;
                case 6:
                    this.repeatText.setText(
                            String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(s.split(" ")[2])));
                    break;
                case 7:
                    this.repeatText.setText(
                            String.format(CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Yearly),
                                    CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(s.split(" ")[1])), Integer.parseInt(s.split(" ")[2])));
                    break;
            }
        } else {
            // Values of 8 and above treat selfDefinedData as two comma-separated integers; for
            // example "2,1" passes 2 and 1 to getRepeatDescription. A null value or one without a
            // comma throws.
            this.repeatText.setText(
                    CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined) + "(" + CalendarUtils.getRepeatDescription(Integer.parseInt(selfDefinedData.split(",")[0]), Integer.parseInt(selfDefinedData.split(",")[1]),
                            this) + ")");
        }

    }

    /*
	 * 保存界面的添加或新建
	 */
    private void saveSchedule() {
        // An empty address stops the save with a toast; nothing is written and the screen stays
        // open.
        if (addressText.getText() != null) {
            address = addressText.getText().toString();
        } else {
            address = "";
        }
        if (address.equals("")) {
            Toast.makeText(context, CommonUtils2.getString2(this, R.string.LANG_REMINDER_Address_choic), Toast.LENGTH_SHORT).show();
        } else {
            if (titleEdit.getText() != null) {
                title = titleEdit.getText().toString();
            } else {
                title = "";
            }
            // A blank title is replaced by the default LANG_SCHE_TRIP text, which is then both
            // stored and used in the log line.
            if (title.equals("")) {
                title = CommonUtils2.getString2(this, R.string.LANG_SCHE_TRIP);
                schedule.setTitle(title);

            } else {
                schedule.setTitle(titleEdit.getText().toString());
            }
            try {
                // If the start text cannot be parsed, the model keeps whatever start time it
                // already had.
                schedule.setStarttime(DateUtil.parseToMillis(startTimeString, "yyyy-MM-dd HH:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Custom payloads are kept only for their own modes: selfDefinedData for repeat 8 and
            // remindSelf for reminder 10; otherwise they are stored as empty strings.
            if (repeatNum != 8) {
                selfDefinedData = "";
            }
            if (remindNum != 10) {
                remindSelf = "";
            }
            schedule.setRemindNum(remindNum);
            schedule.setSelfRemindString(remindSelf);
            if (repeatNum != 8) {
                selfDefinedData = "";
            }
            schedule.setRepeatNum(repeatNum);
            schedule.setSelfdefinedData(selfDefinedData);

            // 停止重复取决于是否设置了重复
            clearStopRepeatData();
            // clearStopRepeatData has just blanked the value the current stop mode does not use,
            // so only the relevant time or count is stored.
            schedule.setStoprepeatTime(stopRepeatTime);
            schedule.setStoprepeatCount(stopRepeatCount);
            schedule.setStoprepeatNum(stopRepeatNum);

            note = remarkEdit.getText().toString();
            schedule.setNote((note));

            Logger.logDebug(TAG, "all Data___address：" + address + ", title：" + title + ", startime:" + startTimeString + ", " + "repetitionNum:" + repeatNum + ", selfdefinedData:" + selfDefinedData + ", remindNum:" + remindNum + ", " + "remindSelf:" + remindSelf + ", " +
                    "stoptime:" + stopRepeatTime
                    + "stopcount:" + stopRepeatCount + ", stoprepetitionNum:" + stopRepeatNum);

            CalendarUtils.dialogShowing = true;

            if (isEditState) { // 编辑 已存在
                Logger.logDebug(TAG, "edit state : " + schedule.getTitle());
                // Edit mode updates the row keyed by the existing creation time, given as a
                // string.
                NaviDatabaseHelper.getInstance(context).updateScheduleByCreateTime(schedule, schedule.getCreatTime() + "");
                // The record is sent only when isWlanConnected returns 102; on this path the send
                // runs on TaskExecutor.
                if (ConnectManager.getInstantiation().isWlanConnected() == 102) {

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            TripSendManager.getInstance().sendTrips(CalendarNewBuildActivity.this, ConnectManager.getInstantiation().getBinder(context), 0, 3, schedule.getCreatTime());
                        }
                    };

                    // Submitting the task returns at once, so the screen finishes without waiting
                    // for the send.
                    TaskExecutor.getInstance().submit(task);
                }
                Logger.logDebug(TAG, "sqlite save data success");
                Intent intent = new Intent();
                intent.putExtra("CreateTime", schedule.getCreatTime());
                // Result code 1 marks an edit and 9 a new entry, each carrying the record's
                // CreateTime.
                setResult(1, intent);
                finish();
            } else {
                // The current millis become the creation time, which is the key that later edits
                // use to look the record up in initState.
                long creatTime = System.currentTimeMillis();
                schedule.setCreatTime(creatTime);
                NaviDatabaseHelper.getInstance(context).insertSchedule(schedule);
                if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
                    // Unlike the edit path, the new-entry send is called directly on the current
                    // thread before the screen finishes.
                    TripSendManager.getInstance().sendTrips(CalendarNewBuildActivity.this, ConnectManager.getInstantiation().getBinder(context), 0, 3, schedule.getCreatTime());
                }
                Intent intent = new Intent();
                intent.putExtra("CreateTime", schedule.getCreatTime());
                setResult(9, intent);
                finish();
            }

        }
    }

    /*
	 * 判断存储的停止重复的开关关闭与否
	 */
    public void clearStopRepeatData() {
        // With no repeat set, the stop-repeat label is blanked. By stop mode, 0 clears both
        // values, 1 keeps only the time, 2 keeps only the count, and any other mode changes
        // nothing.
        if (repeatNum == 0) {
            stopRepeatString = "";
        }
        switch (stopRepeatNum) {
            case 0:
                stopRepeatCount = "";
                stopRepeatTime = "";
                break;
            case 1:
                stopRepeatCount = "";

                break;
            case 2:
                stopRepeatTime = "";
                break;
        }

    }

    /*
	 * 自定义弹窗 的方法
	 */
    public void initDialog() {
        // Confirm dismisses the dialog and then tries to save; if the address is empty, the toast
        // shows and the screen stays open. Cancel discards edits and finishes.
        ConfirmDialog.ConfirmListener listenser = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                backDialog.dismiss();
                saveSchedule();
            }

            @Override
            public void onCancel() {
                finish();
            }
        };
        backDialog = new ConfirmDialog(this, R.style.CommonDialog, getResources().getString(R.string.LANG_BACK_MSG_Text), getResources().getString(R.string.LANG_BACK_MSG_No),
            getResources().getString(R.string.LANG_BACK_MSG_Yes), listenser);
    }

    /*
	 * 当前Activity界面的所有控件的点击事件
	 */
    @Override
    public void onClick(View v) {
        // Back checks for edits, the title-bar next button saves, and each row opens its picker.
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                checkEditedAndExit();
                break;
            case R.id.btn_button_title_next:
                saveSchedule();
                break;
            case R.id.ll_scheduling_id:
                // The place search uses request code 1 and the "aboutCalendar" flag; the other
                // pickers use 0. onActivityResult ignores the request code and switches only on
                // the result code.
                Intent intent = new Intent();
                intent.putExtra("aboutCalendar", true);
                intent.setClass(context, SearchActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.ll_scheduling_starttime:
                intent = new Intent();
                // The time picker receives the current start time together with the stop-repeat
                // time and mode.
                intent.putExtra("starttime", startTimeString);
                intent.putExtra("stoptime", stopRepeatTime);
                intent.putExtra("stopNum", stopRepeatNum);
                intent.setClass(context, TimeActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_scheduling_remind:
                intent = new Intent();
                intent.putExtra("selectNum", remindNum);
                intent.putExtra("remindSelf", remindSelf);
                intent.setClass(context, ReminderActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_scheduling_repetition:
                intent = new Intent();
                intent.putExtra("selectNum", repeatNum);
                // The time extra is added only when non-null; initState sets it in both modes.
                if (startTimeString != null) {
                    intent.putExtra("time", startTimeString);
                }
                intent.putExtra("selfdefinedData", selfDefinedData);
                intent.setClass(context, RepeatActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_scheduling_stoprepetition:
                intent = new Intent();
                intent.putExtra("stopRepeatNum", stopRepeatNum);
                intent.putExtra("stoptime", stopRepeatTime);
                intent.putExtra("stopcount", stopRepeatCount);
                intent.putExtra("starttime", startTimeString);
                intent.setClass(context, StopRepeatActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
    }


    /*
	 * onActivityResult返回的处理
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data or extras are ignored; otherwise the result code chosen by the
        // picker selects which fields to update.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                PoiInfo poiInfo;
                switch (resultCode) {
                    // 默认显示的地点
                    case 1:
                        poiInfo = (PoiInfo) bundle.getSerializable("poiData");
                        if (poiInfo != null) {
                            if (CommonUtils2.isNullOrEmpty(poiInfo.getAddress()))
                                addressText.setText(poiInfo.getName());
                            else
                                addressText.setText(poiInfo.getAddress());
                            schedule.setPoiModel(poiInfo);
                        }
                        break;
                    // 默认显示的当前时间
                    case 2:
                        startTimeString = bundle.getString("starttime");
                        startTimeText.setText(startTimeString);
                        // Repeat labels from 2 upward depend on the start date, so they are
                        // rebuilt when the time changes.
                        if (repeatNum != 0) {
                            showRepeat();
                        }
                        Logger.logDebug(TAG, "startime：" + startTimeString);
                        break;
                    // 默认显示的通知类型
                    case 3:
                        remindNum = bundle.getInt("remindNum");
                        // 自定义的数据
                        remindSelf = bundle.getString("remindSelf");
                        showReminder();
                        Logger.logDebug(TAG, "remindNum：" + remindNum + "remindSelf:" + remindSelf);
                        break;
                    // 默认显示的重复类型
                    case 4:
                        // A missing repetitionNumber falls back to 0, which means no repeat.
                        repeatNum = bundle.getInt("repetitionNumber", 0);
                        // 自定义的数据
                        selfDefinedData = bundle.getString("selfdefinedData");
                        showRepeat();
                        if (repeatNum == 0) {
                            stopRepeatLayout.setVisibility(View.GONE);
                            // Turning repeat off resets stop-repeat to "never" and clears its time
                            // and count.
                            stopRepeatNum = 0;
                            clearStopRepeatData();
                        } else {
                            stopRepeatLayout.setVisibility(View.VISIBLE);
                            showStopRepeat();
                        }

                        Logger.logDebug(TAG, "repetitionNum：" + repeatNum + "selfdefinedData:" + selfDefinedData);
                        break;
                    // 默认显示的停止重复
                    case 5:
                        // A missing position gives mode 0, and showStopRepeat then shows "never".
                        stopRepeatNum = bundle.getInt("stoprepetitionposition");
                        // 自定义的数据
                        stopRepeatTime = bundle.getString("stoptime");
                        stopRepeatCount = bundle.getString("stopcount");
                        showStopRepeat();
                        Logger.logDebug(TAG, "stoprepetitionNum:" + stopRepeatNum + "stoptime:" + stopRepeatTime + "stopcount:" + stopRepeatCount);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through the same edit check as the title-bar back button; the method
        // returns false for every key without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkEditedAndExit();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 加载提醒显示的值，10为自定义提醒
    private void showReminder() {
        // Value 10 builds text from remindSelf; any other value indexes reminderOptions directly,
        // so it must be within that array's bounds.
        if (remindNum == 10) {
            remindString = CalendarUtils.getSelfDefinedRemindText(remindSelf, this);
        } else {
            remindString = MyApp.reminderOptions[remindNum];
        }

        remindText.setText(remindString);
    }

}
