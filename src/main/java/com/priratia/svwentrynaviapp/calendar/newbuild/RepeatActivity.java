/*
 * Shows the repeat choices for a trip whose start time comes in the "time" extra, marks the
 * earlier choice passed as "selectNum", and returns the pick to the caller. onCreate runs
 * initViews, bindListeners, initData and initViewContent in that order, since initData builds the
 * adapter that initViewContent attaches to the list. Each list built here has eight rows, and row
 * 2 uses a different string on weekend and weekday dates. Stored repeat numbers therefore skip 2
 * on weekend dates and 3 on weekday dates, so list positions past that point are one less than the
 * stored number. Tapping the last row opens RepeatDefinedActivity, and onActivityResult rebuilds
 * the list with a custom frequency label, while checkedPositions is shared by the click handlers
 * and RepeatAdapter, which reads it to check radio buttons.
 */
package com.priratia.svwentrynaviapp.calendar.newbuild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.calendar.CalendarUtils;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 重复设置页面
 */
public class RepeatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private  String TAG="Lisi_RepeatActivity";
	
	private ImageView backIcon;
	private TextView titleView;
	private TextView nextButton;
	private ListView listView;
	private RelativeLayout titleBar;

	private Context context;
	private String[] repeatItems;
	private BaseAdapter adapter;
	/**
	 * Used as a set: getView checks a row's radio button only when its position is a key, and the
	 * value 0 is never read. Both click paths clear it before adding, so it holds one key.
	 */
	private HashMap<Integer, Integer> checkedPositions = new HashMap<Integer, Integer>();
	/**
	 * 100 means no row was tapped on this visit, and onClick then returns selectNum unchanged.
	 * Otherwise it holds a list position until onClick shifts it to a stored number.
	 */
	private int repetitionNumber=100;//记录重复设置的值。通过此值保存数据。
	/**
	 * Space-separated text from DateUtil.formatDateDetail; the row labels read its fields 1 to 4,
	 * so it must have at least five fields.
	 */
	private String timeInfo;
	private String timeExtra;
	/**
	 * A stored repeat number, not a list position; defaults to 0 when the extra is absent.
	 */
	private int selectNum;
	/**
	 * Row view of the last tapped self-defined row, kept so onActivityResult can check its radio
	 * button.
	 */
	private View selectedView;
	/**
	 * Text of the form "type,count". While it is null or empty, getView shows the arrow icon
	 * instead of a radio button on the last row.
	 */
	private String selfDefinedData;
	/**
	 * Holds the parsed start time; if parsing fails it keeps the current time, so every weekend
	 * check then uses today.
	 */
	private Calendar calendar;
	/**
	 * With these defaults the count is 0, for which getRepeatDescription returns an empty string;
	 * parseSelfDefined and onActivityResult replace both values.
	 */
	private int frequencyType=1;
	private int frequencyCount=0;
	private Date startDate=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_repeat);
		
		context = this;
		
		initViews();
		bindListeners();
		initData();
		initViewContent();
	}
	
	/**
	 * 初始化界面View元素
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.btn_button_title_back);
		titleView = (TextView) findViewById(R.id.tv_button_title);
		titleBar = (RelativeLayout) findViewById(R.id.button_title);
		setStatusBarMargin(titleBar, context);
		nextButton = (TextView) findViewById(R.id.btn_button_title_next);
		listView = (ListView) findViewById(R.id.lv_scheduling_new);
	}

	/**
	 * 绑定监听
	 */
	private void bindListeners() {
		backIcon.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// 时间,格式为:yyyy-MM-dd HH:mm
		timeExtra = getIntent().getStringExtra("time");
		timeInfo = DateUtil.formatDateDetail(timeExtra, this);

		calendar = Calendar.getInstance();
		try {
			// Uses the same yyyy-MM-dd HH:mm pattern as the extra; on ParseException startDate
			// stays null and calendar is left unchanged.
			startDate = DateUtil.parseDate(timeExtra,"yyyy-MM-dd HH:mm");
			calendar.setTime(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 只记住最后一次保存后的选择

		selectNum = 	getIntent().getIntExtra("selectNum", 0);	
		//保存自定义选项数据信息
		selfDefinedData = getIntent().getStringExtra("selfdefinedData");
		Logger.logDebug("repeat："+"1", selectNum+"");

		// Below 8 the earlier choice was a built-in row, and the last label gets a description
		// only when custom data came along. Exactly 8 means the custom row was chosen, and its
		// data must be present because parseSelfDefined splits it without checks.
		if (selectNum < 8) {
			// A weekend date puts the weekend string at position 2; otherwise the weekdays string
			// is used there.
			if (DateUtil.isWeekend(calendar)) {
				
				if (selfDefinedData != null &&! "".equals(selfDefinedData)) {
					parseSelfDefined();
					// Eight labels in list-position order. Fields 1 and 2 of timeInfo go through
					// Integer.parseInt, so a non-numeric field throws NumberFormatException here.
					// With custom data "1,2" the last label is the self-defined text followed by
					// the description in parentheses.
					repeatItems = new String[] { getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip), 
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
							CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekend),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
									,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly),CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])),
									Integer.parseInt(timeInfo.split(" ")[2])),
							CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined)+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
				} else {
					// Without custom data the last row is the plain self-defined label, and
					// getView gives it the arrow icon.
					repeatItems = new String[] { CommonUtils2.getString2(this,R.string.LANG_REPEAT2_AD_One_timetrip), 
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
							CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekend),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
									,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])),  
									Integer.parseInt(timeInfo.split(" ")[2])) ,
							CommonUtils2.getString2(this, R.string.LANG_REPEAT2_Self_defined)};
				}
			} else {
				if (selfDefinedData != null && !"".equals(selfDefinedData)) {
					parseSelfDefined();
					repeatItems = new String[] {getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip),
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
							
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Weekdays),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
									,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])), 
									Integer.parseInt(timeInfo.split(" ")[2])),
							CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined )+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
				} else {
					// Unlike the other arrays in this class, rows 3 to 6 here use the LANG_REPEAT1
					// format strings.
					repeatItems = new String[] { CommonUtils2.getString2(this,R.string.LANG_REPEAT2_AD_One_timetrip), 
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
							CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Weekdays),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
									,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
							String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])), 
									Integer.parseInt(timeInfo.split(" ")[2])) ,
							 getResources().getString(R.string.LANG_REMINDER_self_defined)};
				}
			}
		} else if (selectNum == 8) {
			// Called without an emptiness check, so selectNum 8 requires selfDefinedData to hold
			// "type,count".
			parseSelfDefined();
			if (DateUtil.isWeekend(calendar)) {
				repeatItems = new String[] {getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip), 
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
						CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekend),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
								,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])),  
								Integer.parseInt(timeInfo.split(" ")[2])) ,
						CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined)+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
			} else {
				repeatItems = new String[] {getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip), 
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Weekdays),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
								,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])),  
								Integer.parseInt(timeInfo.split(" ")[2])) ,
						CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined )+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
			} 
		}
		
		// Converts the stored selectNum to a list position. On a weekend date selectNum 5 becomes
		// position 4; on a weekday selectNum 2 stays at position 2 and selectNum 8 becomes
		// position 7, the self-defined row.
		if (DateUtil.isWeekend(calendar)) {
			if (selectNum < 2) {
				checkedPositions.put(selectNum, 0);
			} else {
					checkedPositions.put(selectNum-1, 0);
			
			} 
		} else {
			if (selectNum < 3) {
				checkedPositions.put(selectNum, 0);
			} else {
				checkedPositions.put(selectNum-1, 0);
			} 
		}
		adapter = new RepeatAdapter(context, repeatItems);
	}
	/**
	 * 解析自定义的数据信息
	 * 
	 */
	public void parseSelfDefined() {
		// For "1,2" frequencyType becomes 1 and frequencyCount 2. Text without a comma throws
		// ArrayIndexOutOfBoundsException, and null text throws NullPointerException.
		frequencyType = Integer.parseInt(selfDefinedData.split(",")[0]);
		frequencyCount = Integer.parseInt(selfDefinedData.split(",")[1]);
	}

	/**
	 * 初始化view中的数据
	 */
	private void initViewContent() {
		titleView.setText(getResources().getString(R.string.LANG_CREATE_NEW_TRIP_Repeat));
		nextButton.setText(getResources().getString(R.string.LANG_CREATE_NEW_TRIP_OK));
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_button_title_back: // 返回按钮
			finish();
			break;
		case R.id.btn_button_title_next: // 确定按钮
			Intent intent = new Intent();
			// 传递自定义的数据
			intent.putExtra("selfdefinedData", selfDefinedData);
			// No tap on this visit: the incoming stored number goes back as it arrived, with no
			// shift.
			if (repetitionNumber == 100) {
				repetitionNumber = selectNum;
				intent.putExtra("repetitionNumber", repetitionNumber);
			} else {
				// Turns the list position back into a stored number, the reverse of the step at
				// the end of initData. Weekend position 2 gives 3, weekday position 3 gives 4, and
				// weekday position 2 stays 2; the self-defined position 7 gives 8 on either kind
				// of date.
				if (DateUtil.isWeekend(calendar)) {
					if (repetitionNumber > 1) {
					// 周末时，位置大于1的选项需要+1
						repetitionNumber +=1;
						intent.putExtra("repetitionNumber", repetitionNumber);
					}else {
						intent.putExtra("repetitionNumber", repetitionNumber);
					}
				} else {
					if (repetitionNumber > 2) {
						repetitionNumber +=1;
						intent.putExtra("repetitionNumber", repetitionNumber);
					} else {
						intent.putExtra("repetitionNumber", repetitionNumber);
					}
				}
			}
			Logger.logDebug(TAG, "save data:"+repetitionNumber);
			// The caller receives result code 4 with the extras repetitionNumber and
			// selfdefinedData, and this screen closes right after.
			setResult(4, intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The tapped position is recorded for every row except the last; the last one is recorded
	 * only once the self-defined screen has returned a result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The last index, 7 for the eight-row lists, is the self-defined row and leads to the
		// custom screen instead of being selected here.
		if (position != repeatItems.length - 1) {
			// Checks the tapped row at once through its views; notifyDataSetChanged then redraws
			// every row from checkedPositions, which unchecks the others.
			ItemHolder holder = new ItemHolder(view);
			holder.radioButton.setChecked(true);
			checkedPositions.clear(); // 只记住最后一次保存后的选择
			checkedPositions.put(position, 0); // 所选的position位置置为true
			adapter.notifyDataSetChanged();
			this.repetitionNumber = position;
		} else {
			Intent intent = new Intent();
			// The current custom data goes out under the key selfdefinedNum, while it comes back
			// under selfdefinedData.
			intent.putExtra("selfdefinedNum", selfDefinedData);
			intent.putExtra("time", timeExtra);
			intent.setClass(context, RepeatDefinedActivity.class);
			// Request code 1; onActivityResult does not compare it.
			startActivityForResult(intent, 1);
			selectedView = view;
		}
		// 自定义项的位置在自定义页面返回结果后记录。
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked. Any returned intent with extras replaces the
		// custom choice, while one without extras leaves the list and the earlier selection
		// unchanged.
		if (data != null && data.getExtras() != null) {
			selfDefinedData = data.getExtras().getString("selfdefinedData");
			// Empty returned data falls back to type 0 and count 1: getIntervalPrefix(1) gives the
			// bare every text and getUnitName(0, 1) the second of the two day strings.
			if(selfDefinedData==null||selfDefinedData.length()==0)
			{
				frequencyType=0;
				frequencyCount=1;
			}
			else
			{
				frequencyType = Integer.parseInt(selfDefinedData.split(",")[0]);
				frequencyCount = Integer.parseInt(selfDefinedData.split(",")[1]);
			}
			// Rebuilds the labels so the last row shows the new description; the weekend check
			// picks row 2 as in initData.
			if (DateUtil.isWeekend(calendar)) {
				repeatItems = new String[] {getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip), 
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
						CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekend),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
								,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])),  
								Integer.parseInt(timeInfo.split(" ")[2])) ,
						CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined)+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
			} else {
				repeatItems = new String[] {getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip), 
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_daily),
						CommonUtils2.getString2(this,R.string.LANG_REPEAT1_Weekdays),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Weekly), DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_week), DateUtil.getRepeatOrdinal(this,timeInfo.split(" ")[3])
								,DateUtil.getRepeatWeekdayName(this,timeInfo.split(" ")[4])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Monthly_date), Integer.parseInt(timeInfo.split(" ")[2])),
						String.format(CommonUtils2.getString2(this,R.string.LANG_REPEAT2_Yearly), CalendarUtils.getInstance().getMonthName(context, Integer.parseInt(timeInfo.split(" ")[1])), 
								Integer.parseInt(timeInfo.split(" ")[2])) ,
						CommonUtils2.getString2(this, R.string.LANG_REMINDER_self_defined )+ "("+ getRepeatDescription(frequencyType,frequencyCount) + ")" };
			}
			// A new adapter is needed because RepeatAdapter keeps its own reference to the items
			// array, so assigning a new repeatItems alone would not change the list.
			adapter = new RepeatAdapter(context, repeatItems);
			listView.setAdapter(adapter);

			// selectedView is the row tapped in onItemClick just before the self-defined screen
			// was started, or null if this activity was recreated since.
			if (selectedView != null) {
				ItemHolder holder = new ItemHolder(selectedView);
				holder.radioButton.setChecked(true);
			}
			// Selects the last row. repetitionNumber becomes 7, which onClick raises to the stored
			// value 8 on either kind of date.
			checkedPositions.clear(); // 只记住最后一次保存后的选择
			checkedPositions.put(repeatItems.length - 1, 0); // 所选的position位置置为true
			repetitionNumber = repeatItems.length - 1;
			adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Draws each label with a radio button. It reads selfDefinedData and checkedPositions from the
	 * activity at draw time, so changes there appear after notifyDataSetChanged.
	 */
	private class RepeatAdapter extends BaseAdapter {
		public RepeatAdapter(Context context, String[] items) {
			super();
			this.context = context;
			this.items = items;
		}

		private Context context;
		private String[] items;
		/**
		 * Reassigned on every getView call and used only within that call.
		 */
		private ItemHolder holder;

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when no convertView is given, and its
			// holder is kept as the view's tag for reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_scheduling_radiobutton_layout, null);
				holder = new ItemHolder(convertView);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_scheduling_evento);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_schedulingo);
				holder.nextIcon = (ImageView) convertView.findViewById(R.id.img_next_scheduling);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			// Only the last row, and only while no custom data exists, shows the arrow instead of
			// the radio button. Both visibilities are set on every call because a recycled row
			// keeps its previous state.
			if (position == items.length - 1 && (selfDefinedData == null || "".equals(selfDefinedData))) {
				holder.nextIcon.setVisibility(View.VISIBLE);
				holder.radioButton.setVisibility(View.GONE);
			} else {
				holder.nextIcon.setVisibility(View.GONE);
				holder.radioButton.setVisibility(View.VISIBLE);
			}
			// Set on every call for the same reason: a recycled row would otherwise keep the
			// checked state of the position it showed before.
			holder.radioButton.setChecked(checkedPositions.get(position) != null);
			holder.titleText.setText(items[position]);
			return convertView;
		}
	}

	/**
	 * Looks up the three child views of one row by id; onItemClick and onActivityResult build one
	 * from a row view to check its radio button directly.
	 */
	private  class ItemHolder {
		private TextView titleText;
		private ImageView nextIcon;
		private RadioButton radioButton;

		public ItemHolder(View convertView) {
			radioButton = (RadioButton) convertView.findViewById(R.id.radio_schedulingo);
			titleText = (TextView) convertView.findViewById(R.id.tv_scheduling_evento);
			nextIcon = (ImageView) convertView.findViewById(R.id.img_next_scheduling);
		}
	}
	/**
	 * 频率数目字符表示
	 */
	public String getIntervalPrefix(int count) {
		// Count 0 gives an empty prefix, which makes getRepeatDescription return empty. Count 1
		// gives the every text alone, and 3 gives the every text, a space and 3.
		String intervalPrefix = "";
		switch (count) {
		case 0:
			intervalPrefix = "";
			break;
		case 1:
			intervalPrefix = CommonUtils2.getString2(this,R.string.lang_REPEAT_SD_Every);
			break;
		default:
			intervalPrefix = CommonUtils2.getString2(this,R.string.lang_REPEAT_SD_Every) + " " + count;
			break;
		}
		return intervalPrefix;
	}

	/**
	 * 得到抽象化的重复单位(单数或复数)
	 */
	public String getUnitName(int unit, int count) {
		String unitName = "";
		// Units 0 to 3 each choose between two strings: a count above 1 selects the first, and any
		// other count selects the second. An unknown unit returns empty.
		switch (unit) {
		case 0:
			if (count > 1) {
				unitName = CommonUtils2.getString2(this,R.string.LANG_FREQUENCY_days);
			} else {
				unitName = CommonUtils2.getString2(this,R.string.lang_BEGINTIME_DAY_LetterD);
			}
			break;
		case 1:
			if (count > 1) {
				unitName = CommonUtils2.getString2(this,R.string.LANG_FREQUENCY_weeks);
			} else {
				unitName = CommonUtils2.getString2(this,R.string.lang_FREQUENCY_weeks);
			}
			break;
		case 2:
			if (count > 1) {
				unitName = CommonUtils2.getString2(this,R.string.lang_BEGINTIME_GEMONTHs);
			} else {
				unitName = CommonUtils2.getString2(this,R.string.lang_BEGINTIME_GEMONTH);
			}
			break;
		case 3:
			if (count > 1) {
				unitName = CommonUtils2.getString2(this,R.string.LANG_FREQUENCY_years);
			} else {
				unitName = CommonUtils2.getString2(this,R.string.lang_FREQUENCY_year);
			}
			break;
		default:
			break;
		}
		return unitName;
	}

	/**
	 * 获取重复类型，如每周，每月，每年等;中文环境且数目为1时前缀与单位之间不加空格
	 */
	public String getRepeatDescription(int type, int count) {
		// For type 1 and count 2 the result is the every text with " 2", a space, then the first
		// week string. An empty prefix or unit makes the whole description empty.
		String intervalPrefix = getIntervalPrefix(count);
		String unitName = getUnitName(type, count);
		if (intervalPrefix.equals("") || unitName.equals("")) {
			return "";
		}

		// In a Chinese locale with count 1 the prefix and unit are joined without a space; every
		// other case puts a single space between them.
		if (!CommonUtils2.isNotChineseLocale(this) && count == 1) {
			return intervalPrefix + unitName;
		}

		return intervalPrefix + " " + unitName;
	}
	
}
