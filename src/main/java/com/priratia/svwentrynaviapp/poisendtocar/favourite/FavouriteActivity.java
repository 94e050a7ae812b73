/*
 * Shows the saved favourites as a list and offers per-item open, rename, delete and send-to-car
 * actions. Each onResume reloads the list from FavouriteRepository on a background thread behind a
 * loading dialog, and back on the UI thread refreshList swaps in a new FavouriteAdapter or the
 * empty view. Rename starts ChangeNameActivity, and delete removes the row from FavoritesTable by
 * its date value and reloads. Both are reachable from the long-press menu and from each row's own
 * buttons. The favourites list is shared between the activity and the adapter built over it, and
 * is replaced, not edited, on every load.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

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
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ListDialog;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:收藏
 */
public class FavouriteActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = "FavouriteActivity";
    private BaseAdapter adapter;
    private ListDialog menuDialog;
    private FavouriteListView listView;
    private Context context;
    private TextView emptyView;
    private RelativeLayout titleBar;
    private TextView titleView;
    private TextView nextButton;
    private ImageView backButton;
    /**
     * Created once by showLoading and reused; refreshList dismisses it when a load finishes.
     */
    private LoadingDialog loadingDialog;

    /**
     * Replaced wholesale by each background load. Positions from list clicks and the long-press
     * menu index into whichever list was last loaded.
     */
    private List<FavoritesModel> favourites = new ArrayList<FavoritesModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_layout);
        context = this;
        initViews();
        bindListeners();
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleView = (TextView) findViewById(R.id.tv_button_title);
        titleView.setText(CommonUtils2.getString2(context, R.string.LANG_FAVORITE_Headline));
        titleBar = (RelativeLayout) findViewById(R.id.button_title);
        setStatusBarMargin(titleBar, context);
        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        nextButton.setText(CommonUtils2.getString2(context, R.string.LANG_FAVORITE_Manage));
        emptyView = (TextView) findViewById(R.id.tv_favourite_nohistory);
        emptyView.setText(CommonUtils2.getString2(context, R.string.LANG_FAVORITE_EMPTY_Text));
        listView = (FavouriteListView) findViewById(R.id.lv_favourite);
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Passes the tapped row's list position, not a database key, under "id".
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 跳转新的Activity
                Intent intent = new Intent(context, FavouriteMapActivity.class).putExtra("id", position);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The menu title falls back from the user's modifyName to the model's own name
                // when no rename was saved. Returning true keeps the long press from also firing
                // the item click.
                String name;
                String modifyName = favourites.get(position).getModifyName();
                if (CommonUtils2.isNullOrEmpty(modifyName)) {
                    name = favourites.get(position).getName();
                } else {
                    name = modifyName;
                }
                showItemMenu(position,name);
                return true;
            }
        });
    }

    private void showLoading(){
        // Any showing dialog is dismissed first, so repeated loads do not stack. The dialog is
        // built once and is non-cancelable, so the user cannot dismiss it before the load ends.
        CommonUtils2.dismissDialog(loadingDialog);
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(context, R.style.CommonDialog,CommonUtils2.getString2(context, R.string.LANG_LMN_LOADING_Text));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void showItemMenu(int position, final String name) {
        // Copies position into a final local so the anonymous listener below can read it after
        // this method returns.
        final int currentPosition = position;

        ListDialog.ChoiceListener listener = new ListDialog.ChoiceListener() {
            @Override
            public void onItemSelected(int resourceId) {
                CommonUtils2.dismissDialog(menuDialog);
                // resourceId is the index into the option array built below: 0 is the rename entry
                // and 1 the delete entry.
                switch (resourceId) {
                    case 0:
                        listView.close();
                        Intent intent = new Intent();
                        // The favourite's date value, not the list position, identifies it to
                        // ChangeNameActivity, which writes the new name back against the date
                        // column.
                        intent.putExtra("id", favourites.get(currentPosition).getDate());
                        intent.putExtra("ModificationName",name);
                        intent.setClass(context,ChangeNameActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        listView.close();
                        // Deletes rows whose date column equals this favourite's date, then starts
                        // an asynchronous reload. The notify call below runs on the current
                        // adapter before the reload finishes, and the reloaded list arrives later
                        // through refreshList with a fresh adapter.
                        NaviDatabaseHelper.getInstance(context).deleteByColumn("FavoritesTable", "date", "" + favourites.get(currentPosition).getDate());
                        loadFavourites();
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };
        menuDialog = new ListDialog(context,R.style.CommonDialog,
                new String[]{CommonUtils2.getString2(context, R.string.LANG_FAVORITE_LONG_PRESS_Modifythename),
                        CommonUtils2.getString2(context, R.string.LANG_FAVORITE_LONG_PRESS_Delete)}, listener);
        menuDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, means changes made in ChangeNameActivity or
        // FavouriteManagerActivity show up when this screen returns to the front.
        loadFavourites();
    }

    private void loadFavourites(){
        showLoading();
        // The repository read runs off the UI thread and assigns favourites there. Only the view
        // update is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run(){
                favourites = FavouriteRepository.getInstance().loadFavourites(true,context);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logError(logTag, "favoriteDatas:" + favourites.size());
                        refreshList();
                    }
                });

            }
        }).start();
    }

    private void refreshList(){
        // A null or empty result hides both the list and the manage button and shows the empty
        // text. Otherwise a new adapter over the freshly loaded list replaces the old one. The
        // loading dialog is dismissed in both cases.
        if(favourites != null && favourites.size() > 0){
            emptyView.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

            adapter = new FavouriteAdapter(context,favourites);
            listView.setAdapter(adapter);
        } else {
            nextButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        CommonUtils2.dismissDialog(loadingDialog);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                this.finish();
                break;
            case R.id.btn_button_title_next:
                intent = new Intent(context, FavouriteManagerActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }


    /**
     * Binds each favourite to a row with name, address, send, rename and delete controls. It keeps
     * its own reference to the list it was built with, which is the same list the activity holds
     * right after refreshList.
     */
    public class FavouriteAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

        private Context context;
        private List<FavoritesModel> favourites;
        /**
         * A single holder field is reused for every getView call. Each call points it at the
         * holder of the row being bound before using it.
         */
        ViewHolder holder;

        public FavouriteAdapter(Context context, List<FavoritesModel> favourites) {
            this.context = context;
            this.favourites = favourites;
        }


        @Override
        public void onClick(View v) {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

        @Override
        public int getCount() {
            return favourites.size();
        }

        @Override
        public Object getItem(int position) {
            return favourites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they change when rows are deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // New rows are inflated and their child views cached in a ViewHolder stored as the
            // row's tag. Recycled rows get their holder back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.item_favourite_layout, null);

                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.tv_favourite_location);
                    holder.addressView = (TextView) convertView
                            .findViewById(R.id.tv_favourite_dlocation);
                    holder.sendView = (ImageView) convertView.findViewById(R.id.btn_favorite_sendtocar);
                    holder.renameLayout = (LinearLayout) convertView.findViewById(R.id.record_item_btn_rename);
                    holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.record_item_btn_delete);

                    convertView.setMinimumHeight((int) getResources().getDimension(
                            R.dimen.item_ht_165));
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The name falls back from modifyName to the POI's name, then to a placeholder text.
            // The address falls back from the POI's address to its type, then to a placeholder. A
            // favourite with no address but type "Restaurant" shows "Restaurant".
            if(favourites != null && favourites.size() > 0){
                if (CommonUtils2.isNullOrEmpty(favourites.get(position).getModifyName())) {
                    if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getName())) {
                        holder.nameView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                    } else {
                        holder.nameView.setText(favourites.get(position).getPoiModel().getName());
                    }
                } else {
                    holder.nameView.setText(favourites.get(position).getModifyName());
                }
                if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getAddress())) {
                    if (CommonUtils2.isNullOrEmpty(favourites.get(position).getPoiModel().getType())) {
                        holder.addressView.setText(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                    } else {
                        holder.addressView.setText(favourites.get(position).getPoiModel().getType());
                    }
                } else {
                    holder.addressView.setText(favourites.get(position).getPoiModel().getAddress());
                }
            }
            // Listeners are recreated on every bind so each captures this call's position. Sends
            // within 1000 ms of the previous one are dropped: with the last send at 5000 ms, a tap
            // at 5800 is ignored, and one at 6100 is sent and becomes the new lastSendTime.
            // lastSendTime lives on the activity, so all rows share the throttle.
            holder.sendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (System.currentTimeMillis() - lastSendTime <= 1000) {
                        Logger.logError("POISTCManager", "点太快了...");
                    } else {
                        CarSendManager.getInstance().sendToCar(MapUtil.toSendRecord(favourites.get(position), System.currentTimeMillis(), 3), context, ConnectManager.getInstantiation().getBinder(context));
                        lastSendTime = System.currentTimeMillis();
                    }
                }
            });

            holder.renameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the long-press menu, this path falls back to the POI model's name
                    // rather than the favourite's own getName when no rename exists.
                    listView.close();
                    String name;
                    String modifyName = favourites.get(position).getModifyName();
                    if(CommonUtils2.isNullOrEmpty(modifyName)){
                        name = favourites.get(position).getPoiModel().getName();
                    } else {
                        name = modifyName;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("id", favourites.get(position).getDate());
                    intent.putExtra("ModificationName",name);
                    intent.setClass(context,ChangeNameActivity.class);
                    startActivity(intent);
                }
            });
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listView.close();
                    // Same delete-and-reload sequence as the long-press menu's delete entry.
                    NaviDatabaseHelper.getInstance(context).deleteByColumn("FavoritesTable", "date", "" + favourites.get(position).getDate());
                    loadFavourites();
                    adapter.notifyDataSetChanged();
                }
            });
            // Tags record the bound position on the two buttons; the click handlers above use the
            // captured position instead.
            holder.renameLayout.setTag(Integer.valueOf(position));
            holder.deleteLayout.setTag(Integer.valueOf(position));
            try {
                // Adds end padding of the lose_common_layout_wh dimension on each bind. A failure
                // here is logged and the row is still returned.
                convertView.setPaddingRelative(
                        0,
                        0,
                        (int) FavouriteActivity.this.getResources().getDimension(
                                R.dimen.lose_common_layout_wh), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView; //地点
            TextView addressView; // 地址
            ImageView sendView;  //送至车载按钮
            LinearLayout renameLayout; // 改名按钮
            LinearLayout deleteLayout; //删除按钮
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared repository instance when this screen is destroyed.
        FavouriteRepository.getInstance().release();
    }

    /**
     * Time of the last accepted send-to-car, in epoch milliseconds; 0 lets the first tap through.
     */
    private long lastSendTime = 0;

}
