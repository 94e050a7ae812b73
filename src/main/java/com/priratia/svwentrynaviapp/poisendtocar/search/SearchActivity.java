/*
 * Search screen that looks up points of interest through PoiSearchHelper, either from typed text
 * or from category buttons, and shows stored search history and live suggestions in one list. Each
 * edit posts searchRunnable, which runs doPoiSearch; its reply merges matching history rows with
 * up to 20 fresh results into resultList, the list the adapter shows. An explicit search through
 * searchPoi saves a keyword record, shows a loading dialog and opens CheckMapActivity with the
 * result. History lives in the "SearchHistoryTable" table, and loadHistory refreshes historyList
 * and historyKeywords before either is read. In the calendar flow ("aboutCalendar" extra), map
 * screens start for a result and a result code 1 is relayed back, while ConnectManager callbacks
 * swap the dealer and mall buttons.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.log.PinyinConverter;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.SearchHistoryModel;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapCallbacks;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.map.PoiSearchHelper;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener, SearchHistoryAdapter.SearchHistoryListener,
		ConnectManager.ConnectListenerInterface {
	
	private String TAG = "SearchActivity";

	
	private Context context;
	
	/**
	 * Text used by the suggestion search. Every edit clears it, and it is set again only when the
	 * trimmed text is non-empty, so onResume reads it to decide whether the history list should
	 * come back.
	 */
	private String keyword;
	
	/**
	 * Content of the most recent searchPoi call. Each searchPoi callback compares its own content
	 * against it, so only the newest explicit search acts on its reply.
	 */
	private String searchKeyword;
	
	private ImageView backButton, deleteButton;

	private TextView clearView, moreHistoryView, noDataView, searchButton;

	private RelativeLayout allTitleLayout;
	
	private ImageView loadingImage;
	
	private EditText searchEditText;
	
	private LinearLayout headLayout, twoButtonLayout;
	
	private NoScrollListView listView;
	
	private LoadingDialog loadingDialog;
	
	/**
	 * Rows read from SearchHistoryTable in query order. After the first loadHistory it is never
	 * null, because an empty or null query result is replaced with an empty list.
	 */
	private List<SearchHistoryModel> historyList;
	
	private SearchHistoryAdapter adapter;

	private Handler handler = new Handler();
	
	/**
	 * One text per keyword or address row, built in the same pass as historyList. filterHistory
	 * and saveHistory read index i here together with historyList.get(i).
	 */
	private ArrayList<String> historyKeywords = new ArrayList<String>();
	
	/**
	 * Backing list of the adapter built in showHistory. Methods clear and refill this same
	 * instance instead of replacing it, so notifyDataSetChanged is enough to show new contents.
	 */
	private List<SearchHistoryModel> resultList = new ArrayList<SearchHistoryModel>();

	private List<String> keywordList = new ArrayList<String>();

	private PoiSearchHelper poiSearchTask;
	

	/**
	 * Read from the "aboutCalendar" extra. When true, CheckMapActivity is started for a result and
	 * the send-to-car click does nothing.
	 */
	private boolean fromCalendar = false;

	/**
	 * False while the search box is empty. The suggestion callback drops replies while it is
	 * false, so a reply that arrives after the text was cleared cannot replace the restored
	 * history view.
	 */
	private boolean searchEnabled = true;
	
	/**
	 * Row last reported by the adapter through onItemSelected, and the one sent to the car by the
	 * send-to-car click.
	 */
	private SearchHistoryModel selectedPoi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_layout);
		// context must be set before initViews, because setStatusBarMargin, showHistory and the
		// string lookups all take it.
		context = this;
		// initViews must run first because initListeners and initData use the view fields.
		// initData's showHistory needs listView and the state views.
		initViews();
		initListeners();
		initData();
		// Asks for the soft keyboard on the search box 100 ms after creation, from a Timer thread.
		new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) searchEditText
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(searchEditText, 0);
                }
            }

        }, 100);
    }

	
	private void initViews() {
		noDataView = (TextView) findViewById(R.id.tv_search_nodata);
		moreHistoryView = (TextView) findViewById(R.id.tv_search_morehistory);
		loadingImage = (ImageView) findViewById(R.id.img_search_loading);
		clearView = (TextView) findViewById(R.id.tv_search_clear);
		headLayout = (LinearLayout) findViewById(R.id.lvhead_search);
		twoButtonLayout = (LinearLayout) findViewById(R.id.ll_search_twobutton);
		listView = (NoScrollListView) findViewById(R.id.lv_search);
		backButton = (ImageView) findViewById(R.id.btn_search_back);
		allTitleLayout = (RelativeLayout) findViewById(R.id.ll_search_alltitle);
		setStatusBarMargin(allTitleLayout, context);
		searchEditText = (EditText) findViewById(R.id.edt_search);
		deleteButton = (ImageView) findViewById(R.id.btn_search_delete);
		searchButton = (TextView) findViewById(R.id.btn_search);
	}
	
	private void initListeners() {
		// The dealer button starts hidden and the mall button shown; onResume and isConnect may
		// swap them later.
		findViewById(R.id.btn_search_dealer).setVisibility(View.GONE);
		findViewById(R.id.btn_search_mall).setVisibility(View.VISIBLE);
		
		findViewById(R.id.btn_search_restaurant).setOnClickListener(this);
		findViewById(R.id.btn_search_bank).setOnClickListener(this);
		findViewById(R.id.btn_search_hotel).setOnClickListener(this);
		findViewById(R.id.btn_search_dealer).setOnClickListener(this);
		findViewById(R.id.btn_search_gasstation).setOnClickListener(this);
		findViewById(R.id.btn_search_scenic).setOnClickListener(this);
		findViewById(R.id.btn_search_parking).setOnClickListener(this);
		findViewById(R.id.btn_search_mall).setOnClickListener(this);
		findViewById(R.id.btn_search_toliet).setOnClickListener(this);

		moreHistoryView.setOnClickListener(this);
		clearView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		searchEditText.setLongClickable(true);
		searchEditText.addTextChangedListener(this);

		// The keyboard's search action behaves like the search button but shows a toast for empty
		// input. It returns true for every action id, so the editor event is always consumed.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						keyword = MapUtil.getTrimmedText(searchEditText);
						if (!CommonUtils2.isNullOrEmpty(keyword))
							searchPoi(keyword, false);
						else
							CommonUtils2.showShortToast(context, CommonUtils2.getString2(context,R.string.LANG_SEARCH_RESULE_NOCONTENT));
						break;
				}
				return true;
			}
		});
	}
	
	private void initData() {
		// Registers with ConnectManager here; onDestroy removes the same listener.
		registerConnectListener();
		fromCalendar = getIntent().getBooleanExtra("aboutCalendar", false);
		// Builds the adapter and fills historyList; this must happen before any text change,
		// because afterTextChanged reads historyList.
		showHistory(false);
		// Hides both the loading image and the delete button until a search starts.
		setLoadingState(LOADING_DO_NOTHING);
	}
	
	private void startLoadingAnimation(ImageView loadingImageView) {
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.animation);
		loadingImageView.startAnimation(loadingAnimation);
	}

	/**
	 * Posted from afterTextChanged. It reads keyword when it runs, not when it was posted.
	 */
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.logError(TAG, "eChanged " + keyword);
			doPoiSearch();
		}
	};
	
	/**
	 * position indexes resultList, the adapter's list. Address rows are saved to history again and
	 * opened on the map with onMap true. Keyword rows rerun an explicit search, and rows of any
	 * other type do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (resultList.get(position).getSearchType() == SEARCH_HISTORY_TYPE_ADDRESS) {
			saveHistory(resultList.get(position));
			Intent intent = new Intent();
			intent.setClass(context, CheckMapActivity.class);
			intent.putExtra("poiData", resultList.get(position).getPoiModel());
			intent.putExtra("aboutCalendar", fromCalendar);
			intent.putExtra("onMap", true);
			if(fromCalendar){
				startActivityForResult(intent, 0);
			}else{
				startActivity(intent);
			}
		} else if (resultList.get(position).getSearchType() == SEARCH_HISTORY_TYPE_KEYWORD) {
			searchPoi(resultList.get(position).getKeywords(), false);
		}
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Reloads history, then looks for an existing entry: address records match by POI id, keyword
	 * records by the text at the same index. A match refreshes that entry's time and returns
	 * without inserting. Otherwise, when exactly 100 rows are stored, the row whose time equals
	 * row 99's is deleted before the insert. For example, 100 rows plus a new keyword gives
	 * delete, then insert, and 100 rows again.
	 */
	private void saveHistory(SearchHistoryModel historyRecord) {
		loadHistory();
		for (int i = 0; i < historyList.size(); i++) {
			if (historyRecord.getSearchType() == SEARCH_HISTORY_TYPE_ADDRESS) {
				if (historyList.get(i).getPoiModel() != null
						&& 	historyRecord.getPoiModel() != null
						&& historyList.get(i).getPoiModel().getPoiId().equals(historyRecord.getPoiModel().getPoiId())) {
					// Refreshes the stored entry by passing the "time" column and the matched
					// row's time to updateSearchTime.
					NaviDatabaseHelper.getInstance(context).updateSearchTime(null, "time", historyList.get(i).getTime());
					return;
				}
			} else if (historyRecord.getSearchType() == SEARCH_HISTORY_TYPE_KEYWORD) {
				if (historyKeywords.size() > 0 && historyKeywords.get(i).equals(historyRecord.getKeywords())) {
					// Keyword entries are refreshed by passing the "keyWords" column and the
					// keyword text to updateSearchTime.
					NaviDatabaseHelper.getInstance(context).updateSearchTime(historyRecord.getKeywords(), "keyWords", 0);
					return;
				}
			}
		}
		if (historyList != null && historyList.size() == 100) {
			NaviDatabaseHelper.getInstance(context).deleteByColumn("SearchHistoryTable", "time", historyList.get(99).getTime() + "");
		}
		if (historyRecord.getSearchType() == SEARCH_HISTORY_TYPE_ADDRESS) {
			NaviDatabaseHelper.getInstance(context).insertSearchHistory(historyRecord, "SearchHistoryTable");
		} else if (historyRecord.getSearchType() == SEARCH_HISTORY_TYPE_KEYWORD) {
			// Keyword entries are rebuilt with createKeywordRecord so the stored row carries the
			// current time.
			NaviDatabaseHelper.getInstance(context).insertSearchHistory(createKeywordRecord(historyRecord.getKeywords()), "SearchHistoryTable");
		}
	}

	/**
	 * Each edit empties resultList and keyword first. Non-empty trimmed text enables the
	 * suggestion search. Empty text restores the history view from historyList.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		resultList.clear();
		keyword = null;
		Logger.logError(TAG, "afterTextChanged " + s.toString().trim());
		if (!CommonUtils2.isNullOrEmpty(s.toString().trim())) {
			searchEnabled = true;
			searchButton.setVisibility(View.VISIBLE);
			keyword = s.toString().trim();
			Logger.logError(TAG, "afterTextChanged data " + keyword);
			// Posted rather than called, so the search runs after this callback returns, on the
			// thread whose looper the field's Handler took at construction.
			handler.post(searchRunnable);
		}else{
			searchEnabled = false;
			searchButton.setVisibility(View.GONE);
			setLoadingState(LOADING_DO_NOTHING);
			// Same thresholds as showHistory. For example, 25 rows gives SHOW_20_ITEMS with the
			// "more" link, 1 to 20 rows gives SHOW_ALL_ITEMS and 0 rows gives NO_HISTORY. The
			// whole historyList is added below in each case.
			if (historyList.size() > 20) {
				switchViewState(SHOW_20_ITEMS);
			} else if (historyList.size() > 0) {
				switchViewState(SHOW_ALL_ITEMS);
			} else {
				switchViewState(NO_HISTORY);
			}
			resultList.addAll(historyList);	
		}
		// adapter is null only before showHistory has first run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds resultList from history rows whose text contains content as a case-sensitive
	 * substring, in stored order, stopping once 20 rows are taken. For example, "bank" matches
	 * both "bank east" and "city bank".
	 */
	private void filterHistory(String content) {
		resultList.clear();
		int length = historyKeywords.size();
		for (int i = 0; i < length; i++) {
			if (historyKeywords.get(i).contains(content)) {
				if (resultList.size() >= 20) {
					return;
				}
				resultList.add(historyList.get(i));
			}
		}
	}

	/**
	 * Reloads history and refills resultList, then attaches a newly built adapter. For example,
	 * with 35 rows, false takes rows 0 to 19 and shows the "more" link, while true takes all 35
	 * and hides the head layout.
	 */
	private void showHistory(boolean showAll) {
		loadHistory();
		if (resultList != null) {
			resultList.clear();
		}
		if (historyList.size() > 20) {
			if (showAll) {
				switchViewState(CHECK_MORE_HISTORY);
				resultList.addAll(historyList);		
			} else {
				switchViewState(SHOW_20_ITEMS);
				for (int i = 0; i < 20; i++) {
					resultList.add(historyList.get(i));
				}
			}
		} else if (historyList.size() > 0) {
			switchViewState(SHOW_ALL_ITEMS);
			resultList.addAll(historyList);		
		} else {
			switchViewState(NO_HISTORY);
		}
		adapter = new SearchHistoryAdapter(resultList, context, fromCalendar, this);
		listView.setAdapter(adapter);
	}

	/**
	 * Maps a state constant to the visibility of the no-data text, "more" link, clear link,
	 * two-button layout and head layout. History states show the head layout, and result or error
	 * states hide it. Unknown values change nothing.
	 */
	private void switchViewState(int state) {
		switch (state) {
			case NO_HISTORY:
				noDataView.setVisibility(View.GONE);
				moreHistoryView.setVisibility(View.GONE);
				clearView.setVisibility(View.GONE);
				twoButtonLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.VISIBLE);
				break;
			case SHOW_ALL_ITEMS:
				noDataView.setVisibility(View.GONE);
				clearView.setVisibility(View.VISIBLE);
				twoButtonLayout.setVisibility(View.VISIBLE);
				moreHistoryView.setVisibility(View.GONE);
				headLayout.setVisibility(View.VISIBLE);
				break;
			case SHOW_20_ITEMS:
				noDataView.setVisibility(View.GONE);
				moreHistoryView.setVisibility(View.VISIBLE);
				clearView.setVisibility(View.VISIBLE);
				twoButtonLayout.setVisibility(View.VISIBLE);
				headLayout.setVisibility(View.VISIBLE);
				break;
			case NO_CITY_RESULT:
				noDataView.setText(CommonUtils2.getString2(context,
						R.string.LANG_ASSOCIATIVE_NO_CITY_Text));
				noDataView.setVisibility(View.VISIBLE);
				moreHistoryView.setVisibility(View.GONE);
				clearView.setVisibility(View.GONE);
				twoButtonLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.GONE);
				break;
			case HAS_ASSOCIATIVE_RESULT:
				noDataView.setVisibility(View.GONE);
				moreHistoryView.setVisibility(View.GONE);
				clearView.setVisibility(View.GONE);
				twoButtonLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.GONE);
				break;
			case KEYWORD_NO_RESULT:

				String noResultText = CommonUtils2.getString2(context,
						R.string.LANG_ASSOCIATIVE_NO_RESULT_Text);
				// In non-Chinese locales the 市 character is removed from the city name and the
				// rest is turned into capitalized pinyin for the format placeholder. Other locales
				// use the city name as returned.
				if (CommonUtils2.isNotChineseLocale(context.getApplicationContext())) {
					String cityName = MapLocation.getInstance(context)
							.getAMapLocation().getCity().replace("市", "");
					String cityPinyin = PinyinConverter.getInstance()
							.toCapitalizedPinyin(cityName);
					noResultText = String.format(noResultText, cityPinyin);
				} else {
					String cityName = MapLocation.getInstance(context)
							.getAMapLocation().getCity();
					noResultText = String.format(noResultText, cityName);
				}
				
				noDataView.setText(noResultText);
				noDataView.setVisibility(View.VISIBLE);
				moreHistoryView.setVisibility(View.GONE);
				clearView.setVisibility(View.GONE);
				twoButtonLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.GONE);
				break;
			case SEARCH_EXCEPTION_RESULT:
				noDataView.setText(CommonUtils2.getString2(context,
						R.string.LANG_SEARCH_TOAST_Text));
				noDataView.setVisibility(View.VISIBLE);
				moreHistoryView.setVisibility(View.GONE);
				clearView.setVisibility(View.GONE);
				twoButtonLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.GONE);
				break;
			case CHECK_MORE_HISTORY:
				noDataView.setVisibility(View.GONE);
				clearView.setVisibility(View.VISIBLE);
				twoButtonLayout.setVisibility(View.VISIBLE);
				moreHistoryView.setVisibility(View.GONE);
				headLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * The old list is cleared before the fresh query replaces it. historyKeywords is rebuilt only
	 * when the query returns rows; otherwise it keeps its previous contents and historyList
	 * becomes an empty list.
	 */
	private void loadHistory() {
		if (historyList != null) {
			historyList.clear();
		}
		historyList = NaviDatabaseHelper.getInstance(context).querySearchHistory("SearchHistoryTable");
		if (historyList != null && historyList.size() > 0) {
			historyKeywords.clear();
			for (int i = 0; i < historyList.size(); i++) {
				if (historyList.get(i).getSearchType() == SEARCH_HISTORY_TYPE_KEYWORD) {
					historyKeywords.add(historyList.get(i).getKeywords());
				} else if (historyList.get(i).getSearchType() == SEARCH_HISTORY_TYPE_ADDRESS) {
					// Address rows contribute their POI name as the matching text.
					historyKeywords.add(historyList.get(i).getPoiModel().getName());
				}
			}
		}else{
			historyList = new ArrayList<SearchHistoryModel>();
		}
	}
	
	/**
	 * <p>Description: 输入提示</p>
	 */
	protected void doPoiSearch() {
		// Starts the spinner and asks PoiSearchHelper for page 0 with 20 items, with the category
		// flag false and no position. The reply is merged into resultList in the callback below.
		Logger.logError(TAG, "doPOISearchQuery " + keyword);
		setLoadingState(LOADING_PROCESSING);
		poiSearchTask = new PoiSearchHelper(context,keyword, 0, 20, false, null, new MapCallbacks.PoiSearchListener() {
			@Override
			public void onPoiItemSelected(PoiItem poiItem, int rCode) {
			}
			
			@Override
			public void onPoiSearchResult(PoiResult poiResult, int rCode, LatLng currentLatLng) {
				// Replies that arrive while the box is empty are ignored, including the state
				// updates at the end.
				if (searchEnabled) {
					String poiSearchErrInfo =  MapUtil.getSearchExceptionMessage(rCode);
					if ("success".equals(poiSearchErrInfo)) {
						if (poiResult != null) {
							if (poiResult.getPois() != null) {
								Logger.logDebug(TAG, poiResult.getQuery().getQueryString() + " 2 " + keyword);
								// Replies for a query other than the current keyword are dropped,
								// so a reply for an earlier keystroke cannot replace newer
								// suggestions.
								if (keyword.equals(poiResult.getQuery().getQueryString())) {
									filterHistory(keyword);
									// With no history match, every returned POI becomes an address
									// record.
									if (resultList.size() == 0) {
										for (int i = 0; i < poiResult.getPois().size(); i++) {
											resultList.add(MapUtil.createSearchRecord(
													MapUtil.toPoiModel(new PoiInfo(), poiResult.getPois().get(i)),
													keyword, SEARCH_HISTORY_TYPE_ADDRESS));
										}
									} else {
										// With 1 to 19 history matches, POIs are added until the
										// list holds 20. A POI is skipped when its "lat,lon" text
										// equals the location string of an address row already
										// listed. For example, 3 matches plus 20 POIs with one
										// duplicate gives 17 POIs added.
										if (resultList.size() < 20) {
											// marks results that are not already shown from history
											boolean[] isNew = new boolean[20];
											for (int i = 0; i < 20; i++) {
												isNew[i] = true;
											}
											for (int i = 0; i < poiResult.getPois().size(); i++) {
												for (int j = 0; j < resultList.size(); j++) {
													if (resultList.get(j).getSearchType() == SEARCH_HISTORY_TYPE_ADDRESS
															&& resultList.get(j).getLocationString().equals(
															poiResult.getPois().get(i).getLatLonPoint().getLatitude() + "," +
															poiResult.getPois().get(i).getLatLonPoint().getLongitude())) {
														isNew[i] = false;			
													}
												}
											}
											for (int i = 0; i < poiResult.getPois().size(); i++) {
												if (isNew[i]) {
													resultList.add(MapUtil.createSearchRecord(
															MapUtil.toPoiModel(new PoiInfo(), poiResult.getPois().get(i)),
															keyword, SEARCH_HISTORY_TYPE_ADDRESS));
													
												}
												if (resultList.size() >= 20) {
													break;
												}
											}
										}
									}
									if (resultList.size() == 0) {
										switchViewState(KEYWORD_NO_RESULT);
									} else {
										switchViewState(HAS_ASSOCIATIVE_RESULT);
									}
									if(adapter!=null){
										// Turns on the adapter's button flag before refreshing the
										// list.
										adapter.setShowButtons(true);
										adapter.notifyDataSetChanged();
									}
								}
							} else {
								switchViewState(KEYWORD_NO_RESULT);
							}
						}
					} else if (rCode == 0) {
						switchViewState(NO_CITY_RESULT);
					} else {
						switchViewState(SEARCH_EXCEPTION_RESULT);
					}
					// Runs for every reply received while enabled, including those dropped for a
					// mismatched keyword, so the spinner always gives way to the delete button.
					searchEnabled = true;
					setLoadingState(LOADING_SUCCEED);
				}
			}
		});
	}

	private static final int LOADING_DO_NOTHING = 0;
	
	private static final int LOADING_PROCESSING = 1;
	
	private static final int LOADING_SUCCEED = 2;

	/**
	 * The loading image and the delete button share one slot and are never both visible; the idle
	 * state hides both.
	 */
	private void setLoadingState(int state) {
		switch (state) {
			case LOADING_DO_NOTHING:
				loadingImage.clearAnimation();
				loadingImage.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				break;
			case LOADING_PROCESSING:
				loadingImage.setVisibility(View.VISIBLE);
				startLoadingAnimation(loadingImage);
				deleteButton.setVisibility(View.GONE);
				break;
			case LOADING_SUCCEED:
				loadingImage.clearAnimation();
				loadingImage.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				break;

		}
	}

	/**
	 * View states for switchViewState; the values only need to be distinct.
	 */
	private static final int SHOW_20_ITEMS = 1;
	
	private static final int SHOW_ALL_ITEMS = 2;
	
	private static final int NO_HISTORY = 3;
	
	private static final int CHECK_MORE_HISTORY = 4;
	
	private static final int NO_CITY_RESULT = 5;
	
	private static final int HAS_ASSOCIATIVE_RESULT = 6;
	
	private static final int KEYWORD_NO_RESULT = 7;
	
	private static final int SEARCH_EXCEPTION_RESULT = 8;
	
	/**
	 * Type codes stored in history rows. createKeywordRecord writes 2 directly, which must stay
	 * equal to SEARCH_HISTORY_TYPE_KEYWORD.
	 */
	private static final int SEARCH_HISTORY_TYPE_KEYWORD = 2;

	private static final int SEARCH_HISTORY_TYPE_ADDRESS = 1;
	
	/**
	 * Category buttons call searchPoi with a localized category string and the category flag true,
	 * so nothing is saved to history and a location is required. The search button works like the
	 * keyboard action but shows no toast.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search_bank:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Bank), true);
				break;
			case R.id.btn_search_dealer:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Dealer), true);
				break;
			case R.id.btn_search_delete:
				// Clearing the text fires afterTextChanged with empty input, which disables the
				// suggestion search before showHistory rebuilds the list.
				searchEditText.setText(null);
				showHistory(false);
				break;
			case R.id.btn_search_gasstation:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Gasstations), true);
				break;
			case R.id.btn_search_hotel:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Hotel), true);
				break;
			case R.id.btn_search_mall:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Mall), true);
				break;
			case R.id.btn_search_parking:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Parking), true);
				break;
			case R.id.btn_search_restaurant:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Restaurant), true);
				break;
			case R.id.btn_search_back:
				finish();
				break;
			case R.id.btn_search_scenic:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Scenic), true);
				break;
			case R.id.btn_search:
				keyword = MapUtil.getTrimmedText(searchEditText);
				if(!CommonUtils2.isNullOrEmpty(keyword))
					searchPoi(keyword, false);
				break;
			case R.id.tv_search_clear:
				clearHistory();
				break;
			case R.id.btn_search_toliet:
				searchPoi(CommonUtils2.getString2(this, R.string.LANG_SEARCH_Toilet), true);
				break;
			case R.id.tv_search_morehistory:
				showHistory(true);
				break;
		}
	}
	
	/**
	 * Builds an unsaved keyword history record stamped with the current time.
	 */
	private SearchHistoryModel createKeywordRecord(String keyword) {
		SearchHistoryModel kResult = new SearchHistoryModel();
		kResult.setTime(System.currentTimeMillis());
		kResult.setSearchType(2);
		kResult.setKeywords(keyword);
		return kResult;
	}
	
	/**
	 * Remembers the content as searchKeyword, then saves typed searches to history. Category
	 * searches then need location permission (request code 100) and a current position, or the
	 * method returns before any dialog shows. It then requests page 0 with 10 items, passing the
	 * category flag and position.
	 */
	private void searchPoi(final String searchContent, final boolean isImageButton) {
		searchKeyword = searchContent;
		if (!isImageButton) {
			saveHistory(createKeywordRecord(searchKeyword));
		}
		
		LatLng currentLatLng = MapLocation.getInstance(context).getLatLng(false);
		if (isImageButton) {
			if(!CommonUtils2.requestPermissionsIfNeeded(
					this, PermissionConstants.locationPermissions, 100)){
				Logger.logError(TAG, "searchType 没有定位权限...");
				return;
			}else if(currentLatLng == null){
				Logger.logError(TAG, "searchType 没有定位位置...");
				return;
			}
		}

		showLoadingDialog();
		
		poiSearchTask = new PoiSearchHelper(context,searchContent, 0, 10, isImageButton,currentLatLng, new MapCallbacks.PoiSearchListener() {
			@Override
			public void onPoiItemSelected(PoiItem poiItem, int rCode) {
			}
			
			@Override
			public void onPoiSearchResult(PoiResult result,int rcode, LatLng currentLatLng) {
				String poiSearchErrInfo = MapUtil.getSearchExceptionMessage(rcode);

				// On a failure code the dialog is dismissed and a toast is shown, even if a newer
				// search has started.
				if (!"success".equals(poiSearchErrInfo)) {
					CommonUtils2.dismissDialog(loadingDialog);
					CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_SEARCH_TOAST_Text));
				} else if (searchKeyword.equals(searchContent)) {
					// A null result or an empty POI list dismisses the dialog and shows a toast
					// with the city name filled into the format string.
					if (result == null) {
						CommonUtils2.dismissDialog(loadingDialog);

						String toastText = CommonUtils2.getString2(context,R.string.LANG_SEARCH_NO_RESULT_Text);
						if (CommonUtils2.isNotChineseLocale(context.getApplicationContext())) {
							String cityName = MapLocation.getInstance(context).getAMapLocation().getCity()
									.replace("市", "");
							String cityPinyin = PinyinConverter.getInstance()
									.toCapitalizedPinyin(cityName);
							toastText = String.format(toastText, cityPinyin);
						} else {
							String cityName = MapLocation.getInstance(context).getAMapLocation().getCity();
							toastText = String.format(toastText, cityName);
						}
						CommonUtils2.showShortToast(context, toastText);
						return;
					} else {
						if (result.getPois().size() == 0) {
							CommonUtils2.dismissDialog(loadingDialog);

							String toastText = CommonUtils2.getString2(context,R.string.LANG_SEARCH_NO_RESULT_Text);
							if (CommonUtils2.isNotChineseLocale(context.getApplicationContext())) {
								String cityName = MapLocation.getInstance(context).getAMapLocation().getCity()
										.replace("市", "");
								String cityPinyin = PinyinConverter.getInstance()
										.toCapitalizedPinyin(cityName);
								toastText = String.format(toastText, cityPinyin);
							} else {
								String cityName = MapLocation.getInstance(context).getAMapLocation().getCity();
								toastText = String.format(toastText, cityName);
							}
							CommonUtils2.showShortToast(context, toastText);
							return;
						}
					}
					if (NetworkUtils.isNetworkAvailable(context)) {
						// The map opens only while the dialog is still showing. The result goes to
						// CheckMapActivity through the static PermissionConstants.searchResult
						// rather than an extra.
						if (loadingDialog.isShowing()) {
							Intent intent = new Intent();
							intent.putExtra("aboutCalendar", fromCalendar);
							intent.putExtra("onMap", false);
							intent.putExtra("searchcontent", searchKeyword);
							intent.putExtra("istype", isImageButton);
							intent.putExtra("locationLag", currentLatLng);
							intent.setClass(context,CheckMapActivity.class);
							PermissionConstants.searchResult = result;
							if(fromCalendar){
								startActivityForResult(intent, 0);
							}else{
								startActivity(intent);
							}
						}
					} else {
						CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_SEARCH_TOAST_Text));
					}
					CommonUtils2.dismissDialog(loadingDialog);
				}
			}
		});
	}


	/**
	 * The dialog is created once and reused for every later search.
	 */
	private void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_SEARCHING_Text));
		}
		loadingDialog.show();
	}

	/**
	 * Deletes every stored row and empties the in-memory lists, then rebuilds the view, which
	 * reloads from the now empty table.
	 */
	private void clearHistory() {
		NaviDatabaseHelper.getInstance(context).deleteAllFrom("SearchHistoryTable");
		historyKeywords.clear();
		historyList.clear();
		showHistory(false);
	}

	/**
	 * Rechecks the WLAN state on each resume: state 102 shows the dealer button instead of the
	 * mall button. With no keyword, history is rebuilt so entries saved before opening the map
	 * appear on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(ConnectManager.getInstantiation().isWlanConnected() == 102){
			setDealerButtonVisible(true);
		}else{
			setDealerButtonVisible(false);
		}
		if(CommonUtils2.isNullOrEmpty(keyword)){
			showHistory(false);
		}

	}
	private void setDealerButtonVisible(boolean isVisible){
		if(isVisible){
			findViewById(R.id.btn_search_dealer).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_search_mall).setVisibility(View.GONE);
		}else{
			findViewById(R.id.btn_search_mall).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_search_dealer).setVisibility(View.GONE);
		}
	}
	
	private void registerConnectListener(){
		ConnectManager.getInstantiation().addConnectListener(this);
	}
	
	/**
	 * Only result code 1 with extras is handled. Its "poiData" PoiInfo is passed to this screen's
	 * own caller with result code 1, and this screen finishes; requestCode is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (data == null) {
			return;
		}
		Bundle myData = data.getExtras();
		if (myData == null) {
			return;
		}
		switch(resultCode) {
			case 1:				
				PoiInfo infor =(PoiInfo) myData.getSerializable("poiData");
				Intent intent = new Intent();
				intent.putExtra("poiData", infor);
				setResult(1, intent);
				finish();
				break;
		}
	}

	/**
	 * Adapter button callback. Send-to-car works only outside the calendar flow and is throttled
	 * by lastClickTime: clicks at 0 ms and 600 ms send once and log the second, while a click at
	 * 1200 ms sends again.
	 */
	@Override
	public void click(View v) {
		switch (v.getId()) {
    	case R.id.img_sandtocar:
    		if(!fromCalendar){
    			if (System.currentTimeMillis() - lastClickTime > 1000) {
    				CarSendManager.getInstance().sendToCar(MapUtil.toSendRecordFromSearch(selectedPoi),this, ConnectManager.getInstantiation().getBinder(this));
    				lastClickTime = System.currentTimeMillis();
    			} else {
    				Logger.logError("POISTCManager", "点太快了...");
    			}
    		}
    		break;
    	case R.id.btn_asaddress:
    		// In the calendar flow the adapter has already returned the row's place with result
    		// code 1 and closed this screen.
    		break;
			default : break;
		}
	}
	
	/**
	 * Starts at 0, so the first send-to-car click always passes the 1000 ms check.
	 */
	private long lastClickTime = 0;
	
	@Override
	public void onItemSelected(SearchHistoryModel model) {
		this.selectedPoi  = model;
	}
	
	/**
	 * Removes the listener added in registerConnectListener, so ConnectManager no longer calls
	 * back into a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectManager.getInstantiation().removeConnectListener(this);
	}

	/**
	 * May be called from any thread; runOnUiThread makes the dealer and mall swap happen on the UI
	 * thread, using the same 102 check as onResume.
	 */
	@Override
	public void isConnect(final boolean connectState,final int wlanConnectState) {
		Logger.logError(TAG, "startReceiveConnect isConnect " + connectState + " || isWlanConnect " +wlanConnectState );
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(wlanConnectState == 102){
            		setDealerButtonVisible(true);
    			}else{
    				setDealerButtonVisible(false);
    			}
            }
        });
	}

}
