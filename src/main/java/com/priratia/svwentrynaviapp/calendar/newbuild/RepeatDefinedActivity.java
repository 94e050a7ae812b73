/*
 * Lets the user define a custom repeat rule as a count plus a unit (type 0 day, 1 week, 2 month, 3
 * year), and returns it as the string "type,count". onCreate finds the views, attaches listeners,
 * loads any incoming rule, sets texts and then raises the keyboard. The number field's text
 * watcher and the unit dialog both update the shared repeatType and repeatCount fields, and they
 * refresh the unit label and the CalendarUtils preview from those fields. The Next button sends
 * the pair back under "selfdefinedData" with result code 1.
 */
package com.priratia.svwentrynaviapp.calendar.newbuild;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.calendar.CalendarUtils;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatDefinedActivity extends BaseActivity implements View.OnClickListener {

    private String tag = "Wanglb_RepeatDefinedActivity";
    private Context context;
    private TextView    contentView;
    private RelativeLayout frequencyLayout;
    private EditText    numberEdit;
    /**
     * Default only; initData overwrites it with the "selfdefinedNum" extra, which may be null.
     */
    private String selfDefinedNum = "1";
    private String startTime;
    private String selfDefinedData;
    private TextView repeatUnitView;
    /**
     * Mirrors the number field: parsed on each edit and reset to 1 when the text isn't all digits.
     */
    private int repeatCount = 1;
    /**
     * Unit index 0..3, as mapped by getUnitText and by the dialog row cases in onClick.
     */
    private int repeatType = 0;
    private TextView unitView;
    /**
     * A new dialog is built on every showFrequencyDialog call; the day/week/month/year row and
     * check-icon fields below belong to its current instance.
     */
    private AlertDialog frequencyDialog;
    private RelativeLayout dayLayout;
    private ImageView dayCheck;
    private RelativeLayout weekLayout;
    private ImageView weekCheck;
    private RelativeLayout monthLayout;
    private ImageView monthCheck;
    private RelativeLayout yearLayout;
    private ImageView yearCheck;
    private ImageView backButton;
    private TextView titleView;
    private TextView nextButton;
    private RelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_defined);
        context=this;
        // Views must be found before setListeners and initData use them, and the listener must be
        // attached before initData writes the field, so that initial setText also runs the
        // watcher.
        initViews();
        setListeners();
        initData();
        initText();
        showKeyboard();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        repeatUnitView = (TextView) findViewById(R.id.tv_selfdefined_defunit);
        numberEdit = (EditText) findViewById(R.id.edt_selfdefined_num);
        unitView = (TextView) findViewById(R.id.tv_selfdefined_unit);
        frequencyLayout = (RelativeLayout)findViewById(R.id.ll_selfdefined_frequency);
        contentView = (TextView) findViewById(R.id.tv_selfdefined_content);
        titleBar=(RelativeLayout)findViewById(R.id.button_title);
        setStatusBarMargin(titleBar,context);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        frequencyLayout.setOnClickListener(this);

        // Only afterTextChanged does any work; the other two callbacks are required by the
        // interface.
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // A digit-only string enables Next and recomputes the unit label and preview
                    // with the current repeatType. Input "0" passes here too and is rejected later
                    // in onClick.
                    if (CommonUtils2.isAllDigits(s.toString())) {
                        repeatCount = Integer.parseInt(s.toString());
                        nextButton.setEnabled(true);
                        nextButton.setTextColor(getResources().getColor(R.color.colorYellowN));
                        unitView.setText(CalendarUtils.getRepeatUnit(repeatType, repeatCount, RepeatDefinedActivity.this));
                        contentView.setText(CalendarUtils.getFormattedRepeatDescription(repeatType, repeatCount, RepeatDefinedActivity.this));
                    } else {
                        // For non-digit text the count falls back to 1, Next is greyed and
                        // disabled, and the preview is cleared, while the unit label keeps its
                        // last value.
                        repeatCount = 1;
                        nextButton.setTextColor(getResources().getColor(R.color.colorGrey6));
                        nextButton.setEnabled(false);
                        contentView.setText("");
                    }
                }
            }
        });
    }

    /**
     * 初始化Intent传递的参数
     */
    private void initData() {
        Logger.logDebug(tag,"selefRepeatNum"+selfDefinedNum);
        startTime=DateUtil.formatDateDetail(getIntent().getStringExtra("time"),this);
        selfDefinedNum =getIntent().getStringExtra("selfdefinedNum");
        Logger.logDebug(tag,"selefRepeatNum"+ selfDefinedNum);
        // The extra is read as "type,count", e.g. "2,3" gives repeatType 2 and repeatCount 3. The
        // type is set before setText, so the watcher fired by setText already uses the new type.
        if (selfDefinedNum !=null&&!"".equals(selfDefinedNum)) {
            repeatType = Integer.parseInt(selfDefinedNum.split(",")[0]);
            repeatCount = Integer.parseInt(selfDefinedNum.split(",")[1]);
            numberEdit.setText("" + repeatCount);
            // Puts the cursor after the last digit so typing appends to the number.
            numberEdit.setSelection(numberEdit.getText().length());
            unitView.setText(CalendarUtils.getRepeatUnit(repeatType,repeatCount,this));
            repeatUnitView.setText(getUnitText(repeatType));
            contentView.setText(CalendarUtils.getFormattedRepeatDescription(repeatType, repeatCount, this));
        } else {
            // With no incoming rule the screen starts at every 1 day.
            repeatCount = 1;
            repeatType = 0;
            repeatUnitView.setText(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_day));
            numberEdit.setText("1");
            numberEdit.setSelection(numberEdit.getText().length());
            unitView.setText(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_day));
            contentView.setText(CalendarUtils.getFormattedRepeatDescription(repeatType,repeatCount,this));
        }
    }

    /**
     * Maps a unit index to the label shown in repeatUnitView: 0 day, 1 week, 2 month, 3 year. Any
     * other index yields an empty label.
     */
    public String getUnitText(int repeatType) {
        String _unitText;
        switch (repeatType) {
            case 0:
                _unitText = CommonUtils2.getString2(this,
                        R.string.lang_BEGINTIME_DAY_LetterD);
                break;
            case 1:
                _unitText = CommonUtils2.getString2(this,
                        R.string.lang_FREQUENCY_weeks);
                break;
            case 2:
                _unitText = CommonUtils2.getString2(this,
                        R.string.lang_single_BEGINTIME_GEMONTH);
                break;
            case 3:
                _unitText = CommonUtils2.getString2(this,
                        R.string.lang_FREQUENCY_year);
                break;
            default:
                _unitText = "";
                break;
        }
        return _unitText;
    }

    private void initText() {
        titleView.setText(CommonUtils2.getString2(this,R.string.LANG_REPEAT_SD_Headline));
        nextButton.setText(CommonUtils2.getString2(this,R.string.LANG_REPEAT_SD_OK));
        // Sets a numeric keyboard; the watcher still checks the digits itself.
        numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_button_title_back:
                finish();
                break;
            case R.id.btn_button_title_next:
                Logger.logDebug(tag,"data:"+selfDefinedData);
                Intent intent = new Intent();
                // Blocks a zero count with a toast and stays on the screen; the break skips
                // setResult and finish.
                if (repeatCount == 0) {
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(this, R.string.LANG_SETTINHG_TIME_AGIN));
                    break;
                }
                // Encodes the result in the same "type,count" form that initData parses, e.g. type
                // 1 and count 2 give "1,2".
                selfDefinedData = repeatType+","+repeatCount;
                intent.putExtra("selfdefinedData",selfDefinedData);
                this.setResult(1,intent);
                finish();
                break;
            case R.id.ll_selfdefined_frequency:
                showFrequencyDialog();
                break;
            // The four dialog rows share this listener, because showFrequencyDialog registers the
            // activity on them. Each row sets repeatType before refreshRepeat reads it.
            case R.id.ll_selfdefined_day:
                repeatType=0;
                updateCheckedIcon(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_day));
                refreshRepeat(repeatType);

                break;
            case R.id.ll_selfdefined_week:
                repeatType=1;
                updateCheckedIcon(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_week));
                refreshRepeat(repeatType);
                break;
            case R.id.ll_selfdefined_month:
                repeatType=2;
                refreshRepeat(repeatType);
                updateCheckedIcon(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_month));
                break;
            case R.id.ll_selfdefined_year:
                repeatType=3;
                refreshRepeat(repeatType);
                updateCheckedIcon(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_year));
                break;
        }
    }

    /**
     * 显示选择重复频率的对话框
     */
    private void showFrequencyDialog() {

        if (frequencyDialog != null) {
            frequencyDialog = null;
        }
        // Any earlier dialog reference is replaced, so the row and icon fields always point at the
        // latest dialog's views.
        frequencyDialog = new AlertDialog.Builder(context).create();
        frequencyDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        frequencyDialog.show();
        Window window = frequencyDialog.getWindow();
        // The content is set only after show(), so the custom layout installed here is what the
        // dialog displays.
        window.setContentView(R.layout.dialog_selfdefined_layout);
        dayLayout = (RelativeLayout) window.findViewById(R.id.ll_selfdefined_day);
        dayCheck = (ImageView) window.findViewById(R.id.img_selfdefined_day);
        weekLayout = (RelativeLayout) window.findViewById(R.id.ll_selfdefined_week);
        weekCheck = (ImageView) window.findViewById(R.id.img_selfdefined_week);
        monthLayout = (RelativeLayout) window.findViewById(R.id.ll_selfdefined_month);
        monthCheck = (ImageView) window.findViewById(R.id.img_selfdefined_month);
        yearLayout = (RelativeLayout) window.findViewById(R.id.ll_selfdefined_year);
        yearCheck = (ImageView) window.findViewById(R.id.img_selfdefined_year);

        //当前重复类型
        updateCheckedIcon(repeatUnitView.getText().toString());
        dayLayout.setOnClickListener(this);
        weekLayout.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
    }

    /**
     * Matches by text: a label equal to the week, month or year string checks that row, and any
     * other text checks the day row. It only sets the chosen icon and never clears the others.
     */
    private void updateCheckedIcon(String repeatUnit) {
        if(repeatUnit.equals(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_week))){
            weekCheck.setImageResource(R.drawable.sche_repeat_choice_yes);
        }else if (repeatUnit.equals(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_month))){
            monthCheck.setImageResource(R.drawable.sche_repeat_choice_yes);
        }else if(repeatUnit.equals(CommonUtils2.getString2(this, R.string.LANG_FREQUENCY_year))) {
            yearCheck.setImageResource(R.drawable.sche_repeat_choice_yes);
        }else{
            dayCheck.setImageResource(R.drawable.sche_repeat_choice_yes);
        }
    }

    /**
     * 自动弹出软键盘
     */
    public void showKeyboard() {

        // The task runs on the Timer's own thread about 100 ms after onCreate, once the field has
        // had time to appear, and asks the input method to show the keyboard for the number field.
        TimerTask timerTask = new TimerTask(){
            public void run(){
                InputMethodManager inputManager = (InputMethodManager)numberEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager!=null) {
                    inputManager.showSoftInput(numberEdit, 0);
                }
            }
        };
        new Timer().schedule(timerTask, 100);
    }

    /**
     * 选择完重复的时间单位后重新刷新数据
     */
    private void refreshRepeat(int  repeatType) {
        // Closes the unit dialog when one of its rows was picked.
        if (frequencyDialog != null && frequencyDialog.isShowing()) {
            frequencyDialog.dismiss();
        }
        // The preview is recomputed only when the field holds text, so a cleared field keeps its
        // empty preview. The unit labels are always updated.
        if(!numberEdit.getText().toString().equals("")) {
            contentView.setText(CalendarUtils.getFormattedRepeatDescription(repeatType,repeatCount,this));
        }
        unitView.setText(CalendarUtils.getRepeatUnit(repeatType,repeatCount,this));
        repeatUnitView.setText(getUnitText(repeatType));
    }
}
