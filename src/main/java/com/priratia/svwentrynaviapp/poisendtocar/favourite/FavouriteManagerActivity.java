/*
 * Shows the stored favourites as a checkable list, lets the user tick rows one at a time or all at
 * once, and after confirmation deletes the ticked ones from the database and closes. favourites,
 * selectedStates and selectedDates are kept in step by index or date, and selectedCount tracks how
 * many rows are ticked. The item-click handler, the select-all listener and the adapter all read
 * or write this shared state, and the delete button's label follows the count. initViews must run
 * before loadFavourites, because loading uses the list and the delete button that initViews looks
 * up.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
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
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteManagerActivity extends BaseActivity implements View.OnClickListener {

	private String TAG = "FavouriteManagerActivity";
	
	private TextView cancelText;
	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout cancelButton;
	private ListView listView;
	private CheckBox selectAllCheck;
	/**
	 * Replaced by the repository result on each load; the adapter and the click handler index into
	 * it by position.
	 */
	private List<FavoritesModel> favourites = new ArrayList<>();
	
	private BaseAdapter adapter;
	private Context context;
	// 选中个数
	private int selectedCount = 0;
	/** The dates. 存放选中的数据的日期*/
	private List<String> selectedDates = new ArrayList<String>();
	/**
	 * One map per favourite, at the same index, holding "selected" as the string "true" or
	 * "false".
	 */
	private List<Map<String, String>> selectedStates = new ArrayList<Map<String, String>>();

	/**
	 * When true, the select-all listener rewrites every row. The item-click handler sets it false
	 * around its own setChecked, so the listener then only refreshes the button and the list.
	 */
	private boolean suppressListener = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = FavouriteManagerActivity.this;
		setContentView(R.layout.activity_favourite_manager_layout);
		initViews();
		loadFavourites();
	}

	private void loadFavourites() {
		// Cleared first so that a reload does not append states after old ones and misalign the
		// indexes.
		clearSelection();
		favourites = FavouriteRepository.getInstance().loadFavourites(false, context);
		if (favourites != null && favourites.size() > 0) {
			for (int i=0; i<favourites.size(); i++) {
				// "selected"默认不选中
				Map<String, String> map = new HashMap<String, String>();
				map.put("selected", "false");
				// On a list that starts empty, add(i, ...) appends, so state i belongs to
				// favourite i.
				selectedStates.add(i, map);
			}
			adapter = new FavouriteAdapter(context, favourites);
			listView.setAdapter(adapter);
		} else {
			// With null or no favourites the adapter stays null, which is why the select-all
			// listener checks it before refreshing.
			listView.setVisibility(View.GONE);
			cancelButton.setEnabled(false);
		}
	}

	/**
	 * 初始化title
	 * */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.tv_common_title_text);
		titleText.setText(CommonUtils2.getString2(context,	R.string.LANG_FAVORITE_MANAGE_Headline));
		// 设置顶部Title栏的marginTop
		RelativeLayout commonTitle = (RelativeLayout) findViewById(R.id.common_title);
		setStatusBarMargin(commonTitle, context);
		
		backButton = (ImageView) findViewById(R.id.ll_common_title_back);
		selectAllCheck = (CheckBox) findViewById(R.id.cb_common_title_all);
		selectAllCheck.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		cancelButton = (RelativeLayout) findViewById(R.id.btn_favourite_manager_cancle);
		cancelText = (TextView) findViewById(R.id.tv_favorite_manager_cancle);
		cancelButton.setOnClickListener(this);
		// Runs with a count of 0, so deleting starts disabled.
		updateDeleteButton(selectedCount);
		// 初始化列表
		listView = (ListView) findViewById(R.id.lv_favourite_manager);

		selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// A user check selects every row; selectedDates is emptied first so that dates
					// already selected are not added twice.
					if (suppressListener) {
						selectedDates.clear();
						//全选按钮被点击时选中所有项
						for (int i=0; i<selectedStates.size(); i++) {
							//循环把所有都设置为true
							selectedStates.get(i).put("selected", "true");
							selectedDates.add(favourites.get(i).getDate()+"");
						}
						selectedCount = selectedStates.size();
					}
				} else {
					if (suppressListener) {
						for (int i=0; i<selectedStates.size(); i++) {
							selectedStates.get(i).put("selected", "false");
						}
						selectedDates.clear();
						selectedCount = 0;
					}
				}
				updateDeleteButton(selectedCount);
				// 没有收藏时列表没有adapter
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		// listview的item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 收藏列表中该列的date
				long dbDate = favourites.get(position).getDate();
				// Toggles this row and keeps the count and the date list in step; the date, as
				// text, is the key later used for deletion.
				if ("false".equals(selectedStates.get(position).get("selected"))) {
					selectedStates.get(position).put("selected", "true");
					selectedCount++;
					selectedDates.add(dbDate + "");
				} else if ("true".equals(selectedStates.get(position).get("selected"))) {
					selectedStates.get(position).put("selected", "false");
					selectedCount--;
					// remove(Object) drops only the first matching date string.
					selectedDates.remove(dbDate + "");
				}
				// Syncs select-all without its bulk action. With 3 favourites and 2 ticked,
				// ticking the third makes the count 3 and checks select-all; unticking any row
				// later unchecks it.
				if (selectedCount == favourites.size()) {
					suppressListener = false;
					selectAllCheck.setChecked(true);
					suppressListener = true;
				} else {
					suppressListener = false;
					selectAllCheck.setChecked(false);
					suppressListener = true;
				}
				updateDeleteButton(selectedCount);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 根据选中的数量更新删除按钮的文字
	 * */
	private void updateDeleteButton(int selectedCount) {
		// 没有选中项时按钮不可用
		if (selectedCount == 0) {
			cancelButton.setEnabled(false);
			cancelText.setEnabled(false);
		} else {
			cancelButton.setEnabled(true);
			cancelText.setEnabled(true);
		}
		// Appends the count in full-width brackets: with 3 selected the label ends in "（3）".
		cancelText.setText(CommonUtils2.getString2(context, R.string.LANG_FAVORITE_MANAGE_Delete) + "（" + selectedCount + "）");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_common_title_back:// 返回
			finish();
			break;
		case R.id.btn_favourite_manager_cancle:// 删除
			showDeleteConfirm();
			break;
		}
	}
	
	private void clearSelection() {
		selectedDates.clear();
		selectedCount = 0;
		selectedStates.clear();
	}
	
	private void showDeleteConfirm() {
		ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				// Deletes the FavoritesTable rows whose date column matches each selected date,
				// then closes without reloading the list; onCancel leaves the selection as it was.
				for (int i=0; i<selectedDates.size(); i++) {
					NaviDatabaseHelper.getInstance(context).deleteByColumn("FavoritesTable", "date", selectedDates.get(i));
				}
				finish();
			}

			@Override
			public void onCancel() {
				
			}

		};

		ConfirmDialog dialog = new ConfirmDialog(context, R.style.CommonDialog,
				CommonUtils2.getString2(context,
						R.string.LANG_DELETE_MSG_Text), CommonUtils2
						.getString2(context, R.string.LANG_DELETE_MSG_No),
				CommonUtils2.getString2(context, R.string.LANG_DELETE_MSG_Yes),
				listener);
		dialog.show();
	}

	/**
	 * Binds each favourite to a row whose checkbox mirrors selectedStates. It reads the activity's
	 * favourites, which is the same list loadFavourites passes in as items.
	 */
	public class FavouriteAdapter extends BaseAdapter {

		private Context context;
		public List<FavoritesModel> items;
		private ViewHolder holder;

		public FavouriteAdapter(Context context, List<FavoritesModel> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated once and its views are cached in a ViewHolder stored as the
			// tag; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_favourite_manager_layout, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.tv_favourite_manager_location);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tv_favourite_manager_dlocation);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_favourite_manager);
				holder.checkBox.setGravity(Gravity.CENTER_VERTICAL);

				// 设置列表项的最小高度
				convertView.setMinimumHeight((int) getResources().getDimension(R.dimen.item_ht_165));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (items != null && items.size() > 0) {
				// The title falls back from the user-given name to the POI name, then to a fixed
				// placeholder.
				if (CommonUtils2.isNullOrEmpty(favourites.get(position).getModifyName())) {
					if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getName())) {
						holder.title.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
					} else {
						holder.title.setText(favourites.get(position).getPoiModel().getName());
					}
				} else {
					holder.title.setText(favourites.get(position).getModifyName());
				}
				
				// The subtitle falls back from the address to the POI type, then to a placeholder.
				if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getAddress())) {
					if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getType())) {
						holder.subtitle.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
					} else {
						holder.subtitle.setText(favourites.get(position).getPoiModel().getType());
					}
				} else {
					holder.subtitle.setText(favourites.get(position).getPoiModel().getAddress());
				}
				// Any value other than "true" or "false" leaves the recycled checkbox in its
				// previous state.
				if ("false".equals(selectedStates.get(position).get("selected"))) {
					holder.checkBox.setChecked(false);
				} else if ("true".equals(selectedStates.get(position).get("selected"))) {
					holder.checkBox.setChecked(true);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView title, subtitle;// 标题，描述
			CheckBox checkBox;
		}
	}
}
