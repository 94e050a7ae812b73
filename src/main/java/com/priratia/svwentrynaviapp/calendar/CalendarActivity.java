/*
 * Shows the user's scheduled reminders in an expandable list grouped by calendar day. onResume
 * loads due events from CalendarUtils, and refreshShow passes them through buildShowData, which
 * sorts them into ordered day keys and a day-to-reminders map, then computeTopGroup, which picks
 * the first group dated today or later and sets the static listState, then showList, which binds
 * the adapter, expands every group and scrolls. adjustFooter pads the list with a blank footer so
 * that the chosen group can reach the top. It runs from showList if the title bar already has a
 * height, otherwise once from the global layout listener.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.calendar.adapter.CalendarExpandableAdapter;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends BaseActivity implements View.OnClickListener{
	private String logTag="Sample_CalendarActivity";
	private Context context;
	private ImageView backButton;
	private TextView nextButton;
	private TextView titleView;
	//列表状态：10 初始，20 存在今天及以后的行程，30 行程均已过去
	public static int listState=10;
	//扩展组件
	private ExpandableListView listView;
	private CalendarExpandableAdapter listAdapter;
	private List<Object> items;
	private List<ReminderModel> scheduleList;
	//行程单访问获取的数据
    private Map<String, List<ReminderModel>> groupedItems=null;

    /**
     * Holds the same day keys in ascending order, one per distinct day, so an index here is a
     * group position in the adapter.
     */
    private List<String> dateGroups;
	private View footerView;
	//定位当前为哪一组
	private int topGroupIndex=0;
	//headView的高度 用于计算层高
    private RelativeLayout titleLayout;
	private int screenWidth;
	private int screenHeight;
	private TextView noTripView;
    /**
     * Also set true by the layout listener after its first adjustFooter, and never reset here, so
     * that listener pads the list at most once per instance.
     */
    private boolean hasNoData = false;
    /**
     * Reset to false in showList when every trip is past, so the scroll listener aligns the list
     * once more.
     */
    private boolean scrollInitialized = false;
    private RelativeLayout buttonTitleLayout;
    /**
     * A zero-sized UNSPECIFIED spec lets a measured row report its natural height without a parent
     * limit.
     */
    private static final int unspecifiedMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar);
		context = this;
		initScreenSize();
		initViews();
		setListeners();
		setTexts();//初始化数据
		CommonUtils2.setImmersiveStatusBar(this);
	}
	//根据数据刷新整个软件目前的展示
	public void buildShowData() {
		//排序处理
		CommonUtils2.sortByStartTime(scheduleList);
		//生成内容数据
		//组信息
		dateGroups=new ArrayList<String>();
		//组对应的数据
		groupedItems=new HashMap<String,List<ReminderModel>>();
		// The list was sorted first, so reminders on the same day sit together and comparing with
		// the previous item adds each day once; starts on 05-01, 05-01 and 05-02 give two groups
		// of sizes 2 and 1.
		for (int  i=0;i<scheduleList.size();i++) {
			//数据分组确定
			String strDate= DateUtil.formatMillis(scheduleList.get(i).getStarttime(),"yyyy-MM-dd") ;
			//获得判定用上一个数据 使用
			String strDate2="";
			if((i-1)>=0)
			{
				strDate2= DateUtil.formatMillis(scheduleList.get(i-1).getStarttime(),"yyyy-MM-dd") ;
			}else
				strDate2=" ";
			Logger.logDebug(logTag, "makeShowData: "+strDate+"-"+strDate2);

			if (!strDate2.equals(strDate))//滞后判定
			{
				dateGroups.add(strDate);
			}
			//存储到对应此第的日期表
			if(groupedItems.containsKey(strDate)){
				groupedItems.get(strDate).add(scheduleList.get(i));
			}else{
				List<ReminderModel> mListChild=new ArrayList<>();//临时数据缓存
				mListChild.add(scheduleList.get(i));
				groupedItems.put(strDate, mListChild);
			}

		}
		Logger.logDebug(logTag, "makeShowData data num："+dateGroups.size()+"mapAll:"+groupedItems.size());

	}
	public void refreshShow()
	{
		Logger.logDebug(logTag, "initShow isNeedRefresh：");
		// The order matters: showList reads the topGroupIndex and listState that computeTopGroup
		// sets from the groups that buildShowData builds.
		if(scheduleList!=null&&scheduleList.size()!=0) {
			Logger.logDebug(logTag, "initShow listNew:"+scheduleList.size());
			buildShowData();
			computeTopGroup();
			showList();
		}
		else
		{
			Logger.logDebug(logTag, "no data to show");
			listView.setVisibility(View.GONE);
			noTripView.setVisibility(View.VISIBLE);
		}
	}
	public void computeTopGroup()
	{
		Calendar cal=Calendar.getInstance();
		boolean flag=false;
		long curInMillis = cal.getTimeInMillis();
		long truncatedDate = CalendarUtils.getInstance().truncateToDay(curInMillis);
		for(int i=0;i<dateGroups.size();i++)
		{
			long timeLong = 0L;
			try {
				// If parsing fails, timeLong stays 0, which is below today's truncated time, so
				// the group counts as past.
				timeLong = DateUtil.parseToMillis(dateGroups.get(i),"yyyy-MM-dd");
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			// Groups are ascending, so the first match is the earliest day that is today or later.
			if(timeLong>=truncatedDate)
			{
				topGroupIndex=i;
				flag=true;
				break;
			}
		}
		Logger.logDebug(logTag, "numTop:"+topGroupIndex+"flag:"+flag);
		// When no group matches, topGroupIndex keeps its previous value and only listState marks
		// the list as all past.
		if(flag)
			listState=20;
		else
			listState=30;
	}
	
	private void initViews() {
		Logger.logDebug(logTag, "init");
		items = new ArrayList<Object>();
		scheduleList=new ArrayList<ReminderModel>();
		titleLayout=(RelativeLayout) findViewById(R.id.scheduling_title);
		backButton = (ImageView) findViewById(R.id.btn_button_title_back);
		titleView = (TextView) findViewById(R.id.tv_button_title);
        buttonTitleLayout = (RelativeLayout) findViewById(R.id.button_title);
		setStatusBarMargin(buttonTitleLayout,context);
		nextButton = (TextView) findViewById(R.id.btn_button_title_next);
		listView=(ExpandableListView) findViewById(R.id.lv_scheduling);
		noTripView=(TextView) findViewById(R.id.tv_scheduling_notrip);
	}

	
	private void setListeners() {
		Logger.logDebug(logTag, "setListener");
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Logger.logDebug(logTag,"isInit ："+ scrollInitialized +"adapter:"+ listView.getAdapter() +"LIST_ALL_OVER:30"
						+"firstVisibleItem:"+firstVisibleItem);
				// Acts only when every trip is past, the adapter is set, and this alignment has
				// not run yet.
				if(listView.getAdapter()!=null&& listState == 30 &&!scrollInitialized){
					if (firstVisibleItem != 0){
						// This is the first flat position of the last screenful, for example 12
						// total and 5 visible gives 7.
						int lastItem = totalItemCount - visibleItemCount;
						Logger.logDebug("type:","-"+listView.getAdapter().getItemViewType(firstVisibleItem));
						//向前找到最近的组头
						while (listView.getAdapter().getItemViewType(lastItem) != 0 && lastItem > 0){
							lastItem--;
						}
						Logger.logDebug(logTag, "isInit ："+lastItem);
						final int target = lastItem;
						// Selection is posted rather than set during the scroll callback, so it
						// runs after the current pass.
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.setSelection(target);
							}
						});

						scrollInitialized = true;
					}else {
						listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(0);
                            }
                        });
						scrollInitialized = true;
					}
				}
			}
		});

		titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

		    @Override
		    public void onGlobalLayout() { 
		        Logger.logDebug(logTag,"getViewTreeObserver 头布局已经加载完毕");
		        // Global layout fires on every layout pass; this guard limits the padding to one
		        // run, and never runs it when all trips are past.
		        if(!hasNoData && listState != 30){
		            Logger.logDebug(logTag,"relativeLayout getHeight no data");
                    hasNoData = true;
                    adjustFooter();
		            listView.setVisibility(View.VISIBLE);
                    noTripView.setVisibility(View.GONE);
		        }
		    }

		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				// Returning true consumes group clicks, so tapping a day header never collapses
				// it.
				return true;
			}
		});

	}


	public void showList()
	{
		Logger.logDebug(logTag, "showList"+groupedItems.size()+":"+dateGroups.size());
		// The adapter is created once and later fed new data, which keeps the view bound to the
		// same adapter.
		if (listAdapter == null) {
            Logger.logDebug(logTag, "showList create adapter");
			listAdapter = new CalendarExpandableAdapter(
					context, groupedItems, dateGroups);

			listView.setGroupIndicator(null);//设置外部扩展
			listView.setAdapter(listAdapter);
		} else {
            Logger.logDebug(logTag, "showList refresh adapter");
			listAdapter.updateData(groupedItems,dateGroups);
			((CalendarExpandableAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
		}
		// Every group is expanded so all rows show, and so the child rows are counted in the
		// heights that adjustFooter compares.
		for(int i=0; i<dateGroups.size(); i++){//设置全部打开 目前复杂的布局会导致等待的展示过程
			listView.expandGroup(i);//全部展开
		}

		Logger.logDebug(logTag, "showList nowState:" + listState);

		//跳转到指定位置
		if(listState != 30){
			listView.setSelectedGroup(topGroupIndex);
			// A height of 0 means the title bar has not been laid out yet; the global layout
			// listener then does the padding later.
			if(titleLayout.getHeight()!=0)
            {
                Logger.logDebug(logTag,"relativeLayout.getHeight have data"+titleLayout.getHeight());
                adjustFooter();
                listView.setVisibility(View.VISIBLE);
                noTripView.setVisibility(View.GONE);
            }
		}else{
			// When every trip is past, the last day is selected instead.
			listView.setSelectedGroup(dateGroups.size()-1);
			scrollInitialized = false;
            listView.setVisibility(View.VISIBLE);
            noTripView.setVisibility(View.GONE);
		}
	}


	public void adjustFooter()
    {
        int height = titleLayout.getHeight();
        int height1;
        int height2;
        int height3;
        Logger.logDebug("getView1","numTop:"+topGroupIndex+"lv_scheduling:");
        // height1 is the height of the groups before the top group, and height2 is the height of
        // all groups, so their difference is the content from the top group to the end.
        height1 = measureListHeight(listView,topGroupIndex);
        Logger.logDebug("getView2","height1:"+height1+"relativeLayout.getHeight():"+titleLayout.getHeight());
        height2 = measureListHeight(listView,dateGroups.size());
        Logger.logDebug("getView3","height2 "+height2+"height0"+height);
        // Pads only when that content is shorter than the screen below the title; with a screen of
        // 1920, a title of 200, height2 1500 and height1 600, 900 is less than 1720, so the footer
        // is 820.
        if((height2-height1)<(screenHeight-height))
        {
            height3=(screenHeight-(height2-height1)-height);
            Logger.logDebug("getView4","height3:"+height3);
            addFooter(height3);
            // Each call adds a footer; onResume removes the previous one before a refresh.
            listView.addFooterView(footerView);
            listView.setSelectedGroup(topGroupIndex);
        }
    }

	//设置标题栏文字
	private void setTexts() {
		Logger.logDebug(logTag, "setData");
		titleView.setText(CommonUtils2.getString2( this,R.string.LANG_SCHEDULED_DESTINATION_Headline));
		nextButton.setText(CommonUtils2.getString2( this,R.string.LANG_SCHEDULED_DESTINATION_Create));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_button_title_back:
			finish();
			break;
		case R.id.btn_button_title_next:
			Intent intent=new Intent();
			intent.setClass(context, CalendarNewBuildActivity.class);
			// Request code 0; onActivityResult branches only on the result code.
			startActivityForResult(intent,0);//注册界面监听
			break;
		}

	
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		Logger.logDebug(logTag, " onResume init");
		//数据获取
		List<ReminderModel> listNew=CalendarUtils.getInstance().getDueCalendarEvents(context);
		// With no due events, the empty view is shown and no adapter work is done.
		if(listNew.size()==0)
        {
            hasNoData = true;
            scheduleList=listNew;
            listView.setVisibility(View.GONE);
            noTripView.setVisibility(View.VISIBLE);
        } else if((scheduleList!=null&&listNew.size()!=scheduleList.size()) || CalendarUtils.dialogShowing)//存在数据才进行更新
		{
			Logger.logDebug(logTag, "onResume listNew:"+scheduleList.size());
			listView.setVisibility(View.GONE);
			noTripView.setVisibility(View.GONE);
			// Dropping the old footer first keeps paddings from stacking; showList or the layout
			// listener makes the list visible again.
			listView.removeFooterView(footerView);
			scheduleList=listNew;
			refreshShow();
            CalendarUtils.dialogShowing = false;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		// Looks up the schedule by the CreateTime extra and schedules a reminder for the first
		// match.
		case 9://返回取消事件
			if(data!=null)
			{
				Bundle bundle = data.getExtras();
				if(bundle!=null){
					long createTime = bundle.getLong("CreateTime");
					NaviDatabaseHelper naviDatabaseHelper = NaviDatabaseHelper.getInstance(context);
					List<ReminderModel> list = naviDatabaseHelper.queryScheduleByCreateTime(createTime);
					if(list!=null&&list.size()!=0){
						CalendarUtils.getInstance().scheduleRemind(this,list.get(0));
					}
				}
			}
			break;
		case 10:
            listView.setVisibility(View.GONE);
            noTripView.setVisibility(View.GONE);
            // Rebuilds from the current scheduleList without fetching events again.
            refreshShow();
			break;
		}
	}
	//数据的规则涉及到：1按时间排序  2按时间分组


    public int measureListHeight(ExpandableListView listView,int len) {

        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        int totalHeight = 0;

        // Only group 0 and its first child are measured, and every row is assumed to match them;
        // this needs at least one group with a child, which buildShowData provides for each group
        // it makes.
        View viewGroup = adapter.getGroupView(0, true, null, listView);
        viewGroup.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);

        int groupPosHeight = viewGroup.getMeasuredHeight() * len;

        totalHeight += groupPosHeight;

        int childPosHeight = 0;
        View childItem = adapter.getChildView(0, 0, true, null, listView);
        childItem.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);
        int childHeight = childItem.getMeasuredHeight();
        // len must not exceed dateGroups.size(), or the lookup runs past the day list.
        for(int i=0; i< len; i++){
                int size = groupedItems.get(dateGroups.get(i)).size();
            childPosHeight += childHeight * size;
        }

        totalHeight += childPosHeight;

        return totalHeight;
    }
	//初始化屏幕信息使用
	public void initScreenSize(){
		// Read once in onCreate; adjustFooter uses screenHeight as the full available height.
		WindowManager wm = this.getWindowManager();    
		screenWidth = wm.getDefaultDisplay().getWidth();  
		screenHeight = wm.getDefaultDisplay().getHeight();
		
		Log.e("width and height","width:"    
		        +screenWidth+"height:"  
		        +screenHeight
		        +"style:"
		        +getStatusBarHeight(this));
	}
	private int getStatusBarHeight(Context context){
    	int result = 0;
    	// getIdentifier returns 0 when the resource is missing, so the method then returns 0.
    	int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if(resourceId > 0){
    	result = context.getResources().getDimensionPixelSize(resourceId);
    	}

    	return result;

	}
    public void addFooter(int height){
        // Each call inflates a new blank view and replaces the footerView reference; the height
        // comes only from the layout params.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_blank, null); //自定义的布局文件
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        footerView.setLayoutParams(params);
    }



}
