/*
 * Shows the map download screen inside MapUpLoadActivity: a search box with a filtered result
 * list, a favourites list, a current-region entry and a list of all maps, each backed by its own
 * adapter. The hosting activity pushes data in two ways: notifyDataChanged binds the
 * DownloadService and fresh lists into every adapter, while updateLists, updateInfo and
 * resetAdapters only replace data or redraw what is already bound. Typed search text is filtered
 * against activity.updateInfoList, and while a query is active the normal data scroll is swapped
 * for the search scroll. bindViews must run before any update method, because all of them touch
 * views and adapters it creates, and the download-all button reads downloadService, so a service
 * must be set before that button is refreshed.
 */
package com.priratia.svwentrynaviapp.mapupload;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.adapter.MapAllLoadingAdapter;
import com.priratia.svwentrynaviapp.mapupload.adapter.MapDownloadingAdapter;
import com.priratia.svwentrynaviapp.mapupload.adapter.MapLoadingAdapterNoPro;
import com.priratia.svwentrynaviapp.mapupload.collection.RegionNameTable;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.DividerItemDecoration;
import com.priratia.svwentrynaviapp.widget.MFullyLinearLayoutManager;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with MapConnectionManager in onCreateView and unregisters in onDestroyView, so
 * onStatusChanged reaches it only while its view tree exists.
 */
public class MapUpdateFragment extends Fragment implements View.OnClickListener, MapConnectionManager.UploadStatusListener {

    /**
     * Cached across onCreateView calls; non-null means the views are bound and the connection
     * listener is registered, and onDestroyView resets it to null.
     */
    private View rootView = null;
    private MapUpLoadActivity activity = null;

    /**
     * Set from the activity in onCreateView, by setDownloadService and by applyDataChanges; the
     * most recent assignment is the one the notify methods and updateDownloadAllButton use.
     */
    private DownloadService downloadService = null;

    /* 搜索相关 */
    private EditText searchEdit = null;
    private ScrollView searchScroll = null;
    private TextView searchNoDataText = null;
    private RecyclerView searchRecycler = null;

    /* 数据布局 */
    private ScrollView dataScroll = null;		// 数据Scroll
    private LinearLayout collectionLayout = null;		// 收藏布局
    private RecyclerView collectionRecycler = null;		// 收藏RecycleView
    private TextView locatingText = null;
    private RelativeLayout noLocationLayout = null;		// 没有当前位置布局
    private RelativeLayout hasLocationLayout = null;	// 有当前位置布局
    private RecyclerView allRecycler = null;			// 全部下载列表

    /* Adapter相关 */
    private MapLoadingAdapterNoPro collectionAdapter = null;
    private MapDownloadingAdapter locationAdapter = null;
    private MapAllLoadingAdapter allAdapter = null;
    private MapLoadingAdapterNoPro searchAdapter = null;

    /* 数据源 */
    private List<Mu_UrUpdateInfo> collectionInfos = null;
    private List<Mu_UrUpdateInfo> locationInfos = null;
    /**
     * Rebuilt as a new list by each filterSearchResults call and handed to searchAdapter; it keeps
     * its last value while the search text is empty.
     */
    private List<Mu_UrUpdateInfo> searchResults = null;

    /* Search相关 */
    private String searchText = null;

    /* 其他 */
    private TextView cityText = null;
    private TextView downloadAllButton = null;
    private ImageButton deleteSearchButton = null;

    private LinearLayout downloadListLayout = null;
    private LinearLayout netFailLayout = null;

    private LinearLayout noPermissionLayout = null;
    private LinearLayout hasPermissionLayout = null;

    private Mu_UrUpdateInfo selectedInfo = null;
    private ConfirmDialog downloadAllDialog = null;

    /**
     * When true, a one-letter query is first matched against the start of each map's first-letter
     * spelling before falling back to a substring match; see filterSearchResults.
     */
    private boolean firstLetterMode = false;

    public MapUpdateFragment() {
        super();
    }

    /**
     * The lint check for fragments with non-default constructors is suppressed here; onCreateView
     * reads the activity from getActivity anyway, so both constructors end up with the same
     * activity field.
     */
    @SuppressLint("ValidFragment")
    public MapUpdateFragment(MapUpLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MapUpLoadActivity", "MapUpdateFragment onCreateView");
        // Inflates and binds only on the first call or after onDestroyView cleared rootView;
        // otherwise the same view tree, adapters and listener registration are returned again.
        if (rootView == null) {
            activity = (MapUpLoadActivity) getActivity();
            downloadService = activity.getDownloadService();
            rootView = inflater.inflate(R.layout.map_list_fragemnt, container, false);
            bindViews();
            // Registered once per inflation, matching the single removeListener call in
            // onDestroyView.
            MapConnectionManager.getInstance(activity).addListener(this);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MapUpLoadActivity", "MapUpdateFragment onDestroyView");
        // Removes all four adapters as download status listeners of the service, so the service
        // stops calling into adapters whose views are being discarded.
        if (downloadService != null) {
            downloadService.removeMapOnDownloadedStatusChangedListener(allAdapter);
            downloadService.removeMapOnDownloadedStatusChangedListener(searchAdapter);
            downloadService.removeMapOnDownloadedStatusChangedListener(locationAdapter);
            downloadService.removeMapOnDownloadedStatusChangedListener(collectionAdapter);
        }
        MapConnectionManager.getInstance(activity).removeListener(this);

        // Detaching the cached view from its old parent and clearing rootView makes the next
        // onCreateView inflate and bind a fresh tree instead of returning a view that is still
        // attached elsewhere.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            rootView = null;
        }
    }

    /**
     * Also refreshes the permission panels, so bindViews must already have run; the permission
     * check asks MapTokenBranch about the stored activity.
     */
    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
        updatePermissionView(MapTokenBranch.getInstance().isBondedContext(activity));
    }

    /**
     * 初始化一些控件
     */
    public void bindViews() {
        // Looks up every view from rootView, wires the click, text and editor listeners, and
        // builds the search, favourites and all-maps RecyclerViews, each with a divider and no
        // item animator; called only from onCreateView after inflation.
        noPermissionLayout = (LinearLayout) rootView.findViewById(R.id.linaer_no_permission);
        hasPermissionLayout = (LinearLayout) rootView.findViewById(R.id.linaer_has_permission);
        downloadListLayout = (LinearLayout) rootView.findViewById(R.id.linear_download_list);
        netFailLayout = (LinearLayout) rootView.findViewById(R.id.linear_net_faild);
        LinearLayout refreshButton = (LinearLayout) rootView.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);

        cityText = (TextView) rootView.findViewById(R.id.map_tv_city);
        searchEdit = (EditText) rootView.findViewById(R.id.map_et_search);
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchScroll = (ScrollView) rootView.findViewById(R.id.map_relative_search);
        searchNoDataText = (TextView) rootView.findViewById(R.id.map_tv_search_nodata);
        searchRecycler = (RecyclerView) rootView.findViewById(R.id.map_rv_search);
        searchRecycler.setHasFixedSize(true);
        // Each list's manager reports that it cannot scroll vertically, so the RecyclerView itself
        // never scrolls.
        MFullyLinearLayoutManager searchLayoutManager = new MFullyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        searchLayoutManager.setSmoothScrollbarEnabled(true);
        searchRecycler.setLayoutManager(searchLayoutManager);		// 布局管理器
        DividerItemDecoration dividerForecast = new DividerItemDecoration(activity, android.support.v7.widget.LinearLayoutManager.VERTICAL);
        dividerForecast.setDividerResource(R.drawable.line_divider);
        searchRecycler.addItemDecoration(dividerForecast);
        // A null animator means item updates, such as progress changes, redraw in place without
        // change animations.
        searchRecycler.setItemAnimator(null);
        searchAdapter = new MapLoadingAdapterNoPro(activity);
        searchRecycler.setAdapter(searchAdapter);

        dataScroll = (ScrollView) rootView.findViewById(R.id.map_scroll_data);
        collectionLayout = (LinearLayout) rootView.findViewById(R.id.map_linear_collection);
        collectionRecycler = (RecyclerView) rootView.findViewById(R.id.map_rv_collection);
        collectionRecycler.setHasFixedSize(true);
        MFullyLinearLayoutManager collectionLayoutManager = new MFullyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        collectionLayoutManager.setSmoothScrollbarEnabled(true);
        collectionRecycler.setLayoutManager(collectionLayoutManager);
        DividerItemDecoration dividerForecast2 = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        dividerForecast2.setDividerResource(R.drawable.line_divider);
        collectionRecycler.addItemDecoration(dividerForecast2);
        collectionRecycler.setItemAnimator(null);
        collectionAdapter = new MapLoadingAdapterNoPro(activity);
        collectionRecycler.setAdapter(collectionAdapter);

        locatingText = (TextView) rootView.findViewById(R.id.map_tv_locating);	// 定位文字

        hasLocationLayout = (RelativeLayout) rootView.findViewById(R.id.linear_has_location);	// 有当前位置布局
        // The current-region adapter is given the hasLocationLayout container itself rather than a
        // RecyclerView to fill.
        locationAdapter = new MapDownloadingAdapter(activity, hasLocationLayout);

        allRecycler = (RecyclerView) rootView.findViewById(R.id.map_rv_all);
        allRecycler.setHasFixedSize(true);
        MFullyLinearLayoutManager allLayoutManager = new MFullyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        allLayoutManager.setSmoothScrollbarEnabled(true);
        allRecycler.setLayoutManager(allLayoutManager);
        allRecycler.setItemAnimator(null);
        DividerItemDecoration dividerForecast3 = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        dividerForecast3.setDividerResource(R.drawable.line_divider);
        allRecycler.addItemDecoration(dividerForecast3);
        allAdapter = new MapAllLoadingAdapter(activity);
        allRecycler.setAdapter(allAdapter);

        downloadAllButton = (TextView) rootView.findViewById(R.id.map_tv_download_all);			// 下载全部
        downloadAllButton.setOnClickListener(this);

        noLocationLayout = (RelativeLayout) rootView.findViewById(R.id.linear_has_not_location);	// 没有当前位置布局

        deleteSearchButton = (ImageButton) rootView.findViewById(R.id.map_btn_search_delete);		// 删除搜索字符串按钮
        deleteSearchButton.setOnClickListener(this);
    }

    /**
     * Shows exactly one of the two permission panels; the other is GONE so it takes no space.
     */
    public void updatePermissionView(boolean hasPermission) {
        if (hasPermission) {
            noPermissionLayout.setVisibility(View.GONE);
            hasPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            hasPermissionLayout.setVisibility(View.GONE);
            noPermissionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no network the whole download list is replaced by the failure panel, whose refresh
     * button is handled in onClick.
     */
    public void updateNetworkView(boolean netAvailable) {
        if (netAvailable) {
            downloadListLayout.setVisibility(View.VISIBLE);
            netFailLayout.setVisibility(View.GONE);
        } else {
            downloadListLayout.setVisibility(View.GONE);
            netFailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 同步数据
     */
    public void notifyDataChanged(DownloadService binder, List<Mu_UrUpdateInfo> allInfoList, List<Mu_UrUpdateInfo> collectionInfoList, List<Mu_UrUpdateInfo> downloadInfoList, AMapLocation location) {
        // Full rebind entry point: everything goes to applyDataChanges, which rebinds each adapter
        // with the service and the new lists.
        applyDataChanges(binder, allInfoList, collectionInfoList, downloadInfoList, location);
    }

    private void applyDataChanges(DownloadService binder, List<Mu_UrUpdateInfo> allInfoList, List<Mu_UrUpdateInfo> collectionInfoList, List<Mu_UrUpdateInfo> downloadInfoList, AMapLocation location) {
        // Storing binder first matters: notifyCollection, notifyLocation and notifyAllInfos bind
        // their adapters with the downloadService field rather than their parameter, and
        // updateDownloadAllButton reads the field too.
        this.downloadService = binder;
        notifyAllInfos(binder, allInfoList);
        notifyCollection(binder, collectionInfoList);
        notifyLocation(binder, downloadInfoList, location);
        // The search adapter is bound with an empty list, so earlier results are dropped until the
        // next text change refilters.
        notifySearch(binder);
        updateDownloadAllButton();
    }

    public void updateLists(List<Mu_UrUpdateInfo> allInfos, List<Mu_UrUpdateInfo> collectionInfos, List<Mu_UrUpdateInfo> updateInfos, AMapLocation location) {
        // Data-only counterpart of applyDataChanges: adapters keep the service they were bound
        // with, and search results are redrawn rather than cleared.
        setAllInfos(allInfos);
        updateCollection(collectionInfos);
        updateLocation(updateInfos, location);
        refreshSearchAdapter();
        updateDownloadAllButton();
    }

    /**
     * 处理Search结果
     */
    private void notifySearch(DownloadService binder) {
        DownloadService.log("MapUploadActivity MapUpdateFragment notifySearch 1");
        searchAdapter.bind(binder, new ArrayList<Mu_UrUpdateInfo>());
        DownloadService.log("MapUploadActivity MapUpdateFragment notifySearch 2");
    }

    /**
     * 处理收藏数据
     */
    private void notifyCollection(DownloadService binder, List<Mu_UrUpdateInfo> t) {
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyCollection 1");
        // The size check needs a non-null list; an empty list hides the whole favourites section
        // while the adapter is still bound with it.
        collectionInfos = t;

        // 如果有数据  就显示 没数据就隐藏
        if(t.size() > 0){
            collectionLayout.setVisibility(View.VISIBLE);
        }else{
            collectionLayout.setVisibility(View.GONE);
        }

        collectionAdapter.bind(downloadService, t);
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyCollection 2");
    }

    /**
     * 处理当前位置数据
     */
    private void notifyLocation(DownloadService binder, List<Mu_UrUpdateInfo> u, AMapLocation loc) {
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyLocation 1");
        locationInfos = u;

        // Three cases: entries for the current region show the entry layout; no entries and no
        // location yet puts the locating string in cityText with locatingText hidden; no entries
        // but a known location shows the province name with the not-found message.
        if (u.size() > 0) {
            noLocationLayout.setVisibility(View.GONE);
            hasLocationLayout.setVisibility(View.VISIBLE);
        } else{
            if(loc == null){
                noLocationLayout.setVisibility(View.VISIBLE);
                locatingText.setVisibility(View.INVISIBLE);
                hasLocationLayout.setVisibility(View.GONE);
                cityText.setText(getResources().getString(R.string.locating));
            }else{
                noLocationLayout.setVisibility(View.VISIBLE);
                hasLocationLayout.setVisibility(View.GONE);
                locatingText.setVisibility(View.VISIBLE);
                // Outside a Chinese locale the province is translated through RegionNameTable;
                // otherwise the AMapLocation province text is shown as is.
                if (CommonUtils2.isNotChineseLocale(activity)) {
                    String engName = RegionNameTable.getInstance().getEnglishName(loc.getProvince());
                    cityText.setText(engName);
                } else {
                    cityText.setText(loc.getProvince());
                }
                locatingText.setText(getResources().getString(R.string.not_find_current_map));
            }
        }

        locationAdapter.bind(downloadService, u);
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyLocation 2");
    }

    /**
     * 处理所有的数据
     */
    public void notifyAllInfos(DownloadService binder, List<Mu_UrUpdateInfo> list) {
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyAll 1");
        // Binds with the downloadService field, not the binder parameter; when called through
        // applyDataChanges both hold the same service.
        allAdapter.bindService(downloadService, list);
        DownloadService.log("MapUploadActivity MapUpdateFragment notifyAll 2");
    }

    /**
     * 设置所有数据源
     */
    public void setAllInfos(List<Mu_UrUpdateInfo> allInfos) {
        // Replaces only the all-maps data; the service bound earlier through notifyAllInfos stays
        // in place.
        allAdapter.onListUpdated(allInfos);
    }

    /**
     * 更新位置数据源，并且刷新列表
     */
    public void updateLocation(List<Mu_UrUpdateInfo> u, AMapLocation location) {
        // Same visibility rules as notifyLocation, but the adapter only receives the list when it
        // is non-empty; with an empty list it keeps its previous entries while its layout is
        // hidden.
        locationInfos = u;

        if (u.size() > 0) {
            noLocationLayout.setVisibility(View.GONE);
            hasLocationLayout.setVisibility(View.VISIBLE);
            locationAdapter.setUpdateInfos(u);
        } else {
            if(location == null){
                noLocationLayout.setVisibility(View.VISIBLE);
                locatingText.setVisibility(View.INVISIBLE);
                hasLocationLayout.setVisibility(View.GONE);
                cityText.setText(getResources().getString(R.string.locating));
            }else{
                noLocationLayout.setVisibility(View.VISIBLE);
                hasLocationLayout.setVisibility(View.GONE);
                locatingText.setVisibility(View.VISIBLE);
                if (CommonUtils2.isNotChineseLocale(activity)) {
                    String engName = RegionNameTable.getInstance().getEnglishName(location.getProvince());
                    cityText.setText(engName);
                } else {
                    cityText.setText(location.getProvince());
                }
                locatingText.setText(getResources().getString(R.string.not_find_current_map));
            }
        }
    }

    /**
     * 更新收藏数据源，并且更新列表
     */
    public void updateCollection(List<Mu_UrUpdateInfo> t) {
        // Redraws the all-maps list, then swaps the favourites; an empty list hides the section
        // but leaves the adapter's old data, and afterwards the region entry and any active search
        // are redrawn.
        allAdapter.notifyAllChanged();
        collectionInfos = t;

        if(t.size()>0){
            collectionLayout.setVisibility(View.VISIBLE);
            collectionAdapter.setUpdateInfos(t);
        }else{
            collectionLayout.setVisibility(View.GONE);
        }

        locationAdapter.refreshAll();
        refreshSearchAdapter();
    }

    /**
     * Redraws every list and the download-all button state without supplying any new data.
     */
    public void resetAdapters() {
        allAdapter.notifyAllChanged();
        collectionAdapter.refreshAll();
        locationAdapter.refreshAll();
        refreshSearchAdapter();
        updateDownloadAllButton();
    }

    /**
     * Pushes one changed item to each adapter, to the search adapter only while a search is
     * active, then rechecks whether anything is left to download.
     */
    public void updateInfo(Mu_UrUpdateInfo info) {
        allAdapter.updateItem(info);
        collectionAdapter.updateInfo(info);
        locationAdapter.updateInfo(info);

        updateSearchInfo(info);
        updateDownloadAllButton();
    }

    public void refreshSearchAdapter() {
        // While no search is active the search list is hidden, so it is not redrawn.
        if (hasSearchText()) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    public void updateSearchInfo(Mu_UrUpdateInfo info) {
        if (hasSearchText()) {
            searchAdapter.updateInfo(info);
        }
    }
    /**
     * 刷新搜索列表
     */
    private void updateSearchView() {
        // With text, the normal data scroll is hidden and the search scroll shown and refiltered;
        // without text the delete button becomes INVISIBLE rather than GONE, so its space in the
        // layout is kept.
        if (hasSearchText()) {
            deleteSearchButton.setVisibility(View.VISIBLE);
            dataScroll.setVisibility(View.GONE);
            searchScroll.setVisibility(View.VISIBLE);

            // The local list is the same object filterSearchResults stores in the searchResults
            // field, so passing the field to the adapter passes these results.
            List<Mu_UrUpdateInfo> searchResults = filterSearchResults();
            if (searchResults.size() > 0) {
                searchNoDataText.setVisibility(View.GONE);
                searchRecycler.setVisibility(View.VISIBLE);
                searchAdapter.setUpdateInfos(this.searchResults);
            } else {
                // 没有数据时显示提示
                searchNoDataText.setVisibility(View.VISIBLE);
                searchRecycler.setVisibility(View.GONE);
            }
        } else {
            deleteSearchButton.setVisibility(View.INVISIBLE);
            dataScroll.setVisibility(View.VISIBLE);
            searchScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Changing the mode re-runs the filter at once when a query is active; otherwise it only
     * affects the next search.
     */
    public void setFirstLetterMode(boolean firstLetterMode) {
        this.firstLetterMode = firstLetterMode;
        if (hasSearchText()) {
            updateSearchView();
        }
    }

    private boolean hasSearchText() {
        // Null and empty text both count as no search.
        return searchText != null && searchText.length() != 0;
    }

    /**
     * Builds a new result list from activity.updateInfoList, lower-casing both sides and matching
     * spellings when CommonUtils2.isLetterStart accepts the query, and matching getUrName with the
     * original case otherwise.
     */
    private List<Mu_UrUpdateInfo> filterSearchResults() {
        searchResults = new ArrayList<Mu_UrUpdateInfo>();
        if (firstLetterMode) {
            // In first-letter mode a one-letter query matches first spellings that start with it,
            // e.g. "B" becomes "b" and matches any first spelling beginning with "b"; a longer
            // query such as "bj", or a letter with no prefix match, falls back to substring
            // matching. A query that isLetterStart rejects yields an empty list in this mode.
            if (CommonUtils2.isLetterStart(searchText)) {
                String searchFirstLetter = searchText.toLowerCase();
                if (searchFirstLetter.length() == 1) {
                    for (int jj = 0; jj < activity.updateInfoList.size(); jj++) {
                        if (activity.updateInfoList.get(jj).getFirstSpell().toLowerCase().startsWith(searchFirstLetter)) {
                            searchResults.add(activity.updateInfoList.get(jj));
                        }
                    }
                }
                if (searchResults.size() == 0) {
                    for (int jj = 0; jj < activity.updateInfoList.size(); jj++) {
                        if (activity.updateInfoList.get(jj).getFirstSpell().toLowerCase().contains(searchFirstLetter)) {
                            searchResults.add(activity.updateInfoList.get(jj));
                        }
                    }
                }
            }
        } else {
            // In normal mode the first-letter spelling is searched by substring first, and only if
            // nothing matched is the full spelling tried, skipping maps whose spelling is null.
            if (CommonUtils2.isLetterStart(searchText)) {
                String searchFirstLetter = searchText.toLowerCase();

                for (int jj = 0; jj < activity.updateInfoList.size(); jj++) {
                    if (activity.updateInfoList.get(jj).getFirstSpell().toLowerCase().contains(searchFirstLetter)) {
                        searchResults.add(activity.updateInfoList.get(jj));
                    }
                }
                if(searchResults.size() == 0){
                    for (int jj = 0; jj < activity.updateInfoList.size(); jj++) {
                        String spell = activity.updateInfoList.get(jj).getSpell();
                        if (spell != null && spell.toLowerCase().contains(searchFirstLetter)) {
                            searchResults.add(activity.updateInfoList.get(jj));
                        }
                    }
                }
            } else {
                // Queries that isLetterStart rejects are matched against the map name as typed, so
                // this match is case-sensitive.
                for (int jj = 0; jj < activity.updateInfoList.size(); jj++) {
                    if (activity.updateInfoList.get(jj).getUrName().contains(searchText)) {
                        searchResults.add(activity.updateInfoList.get(jj));
                    }
                }
            }
        }

        return searchResults;
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Runs on every edit, including the delete button's setText(""), so clearing the box
            // switches back to the data scroll.
            if (arg0 == null) {
                searchText = null;
            } else {
                searchText = arg0.toString();
            }
            updateSearchView();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    public void updateDownloadAllButton() {
        // Disabled when the service's update list is at least as long as the activity's map list,
        // e.g. 12 maps with 12 entries in getUpdateList disables it, while 11 entries enables it;
        // downloadService must be non-null here.
        if (activity.updateInfoList.size() <= downloadService.getUpdateList().size()) {
            downloadAllButton.setEnabled(false);
        } else {
            downloadAllButton.setEnabled(true);
        }
    }

    public void showDownloadAllDialog() {
        // The dialog is built once and reused; confirming computes the unfinished list at that
        // moment, not when the dialog was created.
        if (downloadAllDialog == null) {
            downloadAllDialog = new ConfirmDialog(activity, R.style.CommonDialog,
                    getResources().getString(R.string.LANG_DOWNLOAD_ALL_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    dismissDownloadAllDialog();
                    downloadService.startDownloadListAsync(getUnfinishedInfos());
                }
                @Override
                public void onCancel() {
                    dismissDownloadAllDialog();
                }
            });
        }
        downloadAllDialog.show();
    }

    private void dismissDownloadAllDialog() {
        // Covers calls made before the dialog exists or after it has already closed.
        if (downloadAllDialog != null && downloadAllDialog.isShowing()) {
            downloadAllDialog.dismiss();
        }
    }

    public List<Mu_UrUpdateInfo> getUnfinishedInfos() {
        List<Mu_UrUpdateInfo> infoList = new ArrayList<Mu_UrUpdateInfo>();
        // Keeps each map whose progress percent is not 100 and whose updating step is not 4; a map
        // meeting either condition is left out of download-all.
        for (int i = 0; i < activity.updateInfoList.size(); i++) {
            if (activity.updateInfoList.get(i).getProgress().getPercent() != 100
                    && activity.updateInfoList.get(i).getProgress().getUpdatingStep() != 4) {
                infoList.add(activity.updateInfoList.get(i));
            }
        }
        return infoList;
    }

    @Override
    public void onClick(View v) {
        // All three buttons do nothing unless NdsUpdateManager.isThrottlePassed() returns true for
        // this click.
        if (NdsUpdateManager.isThrottlePassed()) {
            switch (v.getId()) {
            case R.id.btn_refresh:
                // Refresh restarts the activity's download flow only when MapTokenBranch reports
                // the activity as bonded; otherwise the click has no effect.
                if (MapTokenBranch.getInstance().isBondedContext(activity)) {
                    activity.startDownloadFlow();
                }
                break;
            case R.id.map_tv_download_all:
                // A null info asks the activity to download all; it opens this fragment's
                // confirm dialog once the map version notice is passed.
                activity.requestDownload(null);
                break;
            case R.id.map_btn_search_delete:
                // Clearing the text fires the TextWatcher, which hides the search view.
                searchEdit.setText("");
                break;
            }
        }
    }

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
            boolean handled = false;
            // The search IME action, or a key event whose action value equals 66, hides the
            // keyboard and consumes the event; filtering has already happened in the TextWatcher
            // as the user typed.
            if (arg1 == EditorInfo.IME_ACTION_SEARCH
                    || (arg2 != null && arg2.getAction() == 66)) {
                // search action
                hideSoftKeyboard();
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Looked up from the activity on first use and cached afterwards.
     */
    private InputMethodManager inputMethodManager = null;
    private InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager;
    }

    //隐藏输入键盘
    private void hideSoftKeyboard() {
        // A null window token means the edit box is not attached to a window, so there is no
        // keyboard to hide from it.
        if (searchEdit.getWindowToken() != null) {
            getInputMethodManager().hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onStatusChanged() {
        // Called through MapConnectionManager; redraws all four lists without new data, the region
        // entry through refreshView.
        allAdapter.notifyDataSetChanged();
        collectionAdapter.notifyDataSetChanged();
        locationAdapter.refreshView();
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(int progress, int nBtyesRead, String message) {

    }

}
