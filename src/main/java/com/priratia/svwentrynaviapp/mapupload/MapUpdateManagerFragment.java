/*
 * Shows the map update downloads held by a DownloadService, with bulk controls above the list:
 * resume all, pause all, and a delete-all button that opens a confirm dialog. The host
 * MapUpLoadActivity supplies the service in onCreateView, and again through onServiceConnected,
 * which attaches it to the list adapter and switches between the list panel and the
 * network-failure panel. After each refresh, updateButtonStates scans the service's list to pick
 * which bulk button is visible and enabled. The inflated root view is kept until onDestroyView,
 * which detaches it and unregisters the adapter from the service and from MapConnectionManager.
 */
package com.priratia.svwentrynaviapp.mapupload;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.adapter.MapLoadingAdapter;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.widget.DividerItemDecoration;
import com.priratia.svwentrynaviapp.widget.MFullyLinearLayoutManager;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图更新管理
 */

public class MapUpdateManagerFragment extends Fragment implements View.OnClickListener {



    /**
     * Host activity; onCreateView replaces whatever the constructor stored with getActivity(), so
     * the host must be a MapUpLoadActivity or the cast there throws.
     */
    private MapUpLoadActivity activity=null;
    /**
     * Scratch slot that updateButtonStates overwrites on each loop pass; after a scan it holds the
     * last item of the service's list.
     */
    private  Mu_UrUpdateInfo selectedInfo=null;
    /**
     * Built lazily on the first showDeleteDialog call and reused afterwards, so its text and
     * listener are fixed at that first call.
     */
    private  ConfirmDialog deleteDialog=null;

    /**
     * Inflated once and kept while the view exists; onDestroyView nulls it so the next
     * onCreateView inflates again.
     */
    private View rootView;
    /**
     * Read by every list scan and bulk action, so it must be set, from the activity or from
     * onServiceConnected, before those run.
     */
    private DownloadService downloadService;

    private LinearLayout resumeAllLayout, pauseAllLayout, cancelAllLayout;
    private TextView resumeAllText,pauseAllText,cancelAllText;
    private RecyclerView downloadingList;
    private MapLoadingAdapter loadingAdapter;
    private LinearLayout downloadedLayout,netFailedLayout;

    public MapUpdateManagerFragment() {
    }

    /**
     * The stored activity is only a starting value, because onCreateView reassigns it from
     * getActivity().
     */
    @SuppressLint("ValidFragment")
    public MapUpdateManagerFragment(MapUpLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MapUpLoadActivity","MapUpdateMangerFragment onCreateView");
        // The null check keeps a single inflation and one set of listeners while rootView
        // survives.
        if (rootView == null) {
            this.activity = (MapUpLoadActivity) getActivity();
            // The activity may hand over its service here before the connection callback arrives;
            // onServiceConnected overwrites it later.
            downloadService=activity.getDownloadService();
            rootView = inflater.inflate(R.layout.map_update_manager_fragment, container, false);
            initViews();

        }
        return rootView;
    }

    public void  onVisibilityChanged(boolean visible){

    }


    /**
     * Called once the service connects; it refreshes panels, adapter and buttons first, then
     * reports whether MapTokenBranch sees the activity as bonded.
     */
    public void onServiceConnected(DownloadService downloadService) {
        refreshData(downloadService);
        this.onVisibilityChanged(MapTokenBranch.getInstance().isBondedContext(activity));
    }

    private void initViews() {

        resumeAllLayout = (LinearLayout) rootView.findViewById(R.id.map_linear_resume_all);
        resumeAllLayout.setOnClickListener(this);
        pauseAllLayout = (LinearLayout) rootView.findViewById(R.id.map_linear_pause_all);
        pauseAllLayout.setOnClickListener(this);
        cancelAllLayout = (LinearLayout) rootView.findViewById(R.id.map_linear_cancle_all);
        cancelAllLayout.setOnClickListener(this);

        resumeAllText = (TextView) rootView.findViewById(R.id.map_tv_resume_all);
        pauseAllText = (TextView) rootView.findViewById(R.id.map_tv_pause_all);
        cancelAllText = (TextView) rootView.findViewById(R.id.map_tv_cancle_all);

        netFailedLayout=(LinearLayout) rootView.findViewById(R.id.linear_net_faild);

        // The list is laid out inside this fragment's layout with no scrolling of its own.
        downloadingList = (RecyclerView) rootView.findViewById(R.id.rv_downloading);
        downloadingList.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, 1);
        itemDecoration.setDividerResource(R.drawable.line_divider);
        downloadingList.addItemDecoration(itemDecoration);
        // 1: 垂直方向
        MFullyLinearLayoutManager layoutManager = new MFullyLinearLayoutManager(getActivity(), 1, true) {
            // Turning off vertical scrolling stops the RecyclerView from scrolling itself.
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setSmoothScrollbarEnabled(true);
        downloadingList.setLayoutManager(layoutManager);
        // With no item animator, item changes are redrawn in place without change animations.
        downloadingList.setItemAnimator(null);
        loadingAdapter = new MapLoadingAdapter(activity);
        downloadingList.setAdapter(loadingAdapter);
        downloadedLayout = (LinearLayout) rootView.findViewById(R.id.map_linear_downloaded);
    }

    /**
     * An empty update list shows the network-failure panel and hides the list panel; any item
     * reverses that. The adapter then gets the service, and the button states are recomputed from
     * the same list.
     */
    private void refreshData(DownloadService service) {
        DownloadService.log("MapUploadActivity MapUpdateManagerFragment notifyData 1");
        downloadService=service;
        if (downloadService.getUpdateList().size() == 0) {
            downloadedLayout.setVisibility(View.GONE);
            netFailedLayout.setVisibility(View.VISIBLE);
        } else {
            downloadedLayout.setVisibility(View.VISIBLE);
            netFailedLayout.setVisibility(View.GONE);
        }
        loadingAdapter.attachDownloadService(service);
        DownloadService.log("MapUploadActivity MapUpdateManagerFragment notifyData 2");
        updateButtonStates();
        DownloadService.log("MapUploadActivity MapUpdateManagerFragment notifyData 3");

    }

    /**
     * Panel choice follows the service's own update list. The adapter is refreshed only when that
     * list has items.
     */
    public void updateList(List<Mu_UrUpdateInfo> list){
        if (downloadService.getUpdateList().size() == 0) {
            downloadedLayout.setVisibility(View.GONE);
            netFailedLayout.setVisibility(View.VISIBLE);
        } else {
            downloadedLayout.setVisibility(View.VISIBLE);
            netFailedLayout.setVisibility(View.GONE);
            loadingAdapter.refresh();
        }
        updateButtonStates();
    }

    /**
     * 全部开始/全部暂停
     * 删除所有按钮
     */
    public void updateButtonStates() {
        // An item counts as paused when it is unfinished and neither downloading nor queued under
        // its UrId. Example: A finished, B downloading, C idle gives unfinished=true and
        // paused=true, so resume-all shows. With only B, paused stays false and pause-all shows
        // enabled. With all items finished or none, both flags stay false.
        boolean hasPausedItem = false;
        boolean hasUnfinishedItem = false;
        for (int i = 0; i < downloadService.getUpdateList().size(); i++) {
            selectedInfo = downloadService.getUpdateList().get(i);
            if (!downloadService.isFinished(selectedInfo)) {
                if (!downloadService.isDownloading(selectedInfo.getUrId()) && !downloadService.isInQueue(selectedInfo.getUrId())) {
                    hasPausedItem = true;
                    hasUnfinishedItem = true;
                } else {
                    hasUnfinishedItem = true;
                }
            }
        }
        setButtonStates(hasUnfinishedItem, hasPausedItem);
    }

    /**
     * Exactly one of resume-all and pause-all is visible. Delete-all is enabled only while
     * something is unfinished.
     */
    private void setButtonStates(boolean hasUnfinishedItem, boolean isItemPause) {
        // 删除所有按钮
        cancelAllLayout.setEnabled(hasUnfinishedItem);
        cancelAllText.setEnabled(hasUnfinishedItem);
        // 有暂停项时显示全部开始
        if (isItemPause) {
            resumeAllLayout.setVisibility(View.VISIBLE);
            resumeAllLayout.setEnabled(true);
            resumeAllText.setEnabled(true);
            pauseAllLayout.setVisibility(View.GONE);
        } else {
            // 有未完成项时可全部暂停
            if (hasUnfinishedItem) {
                resumeAllLayout.setVisibility(View.GONE);
                pauseAllLayout.setVisibility(View.VISIBLE);
                pauseAllLayout.setEnabled(true);
                pauseAllText.setEnabled(true);
            } else {
                // Nothing is left to act on, so pause-all stays visible but disabled.
                resumeAllLayout.setVisibility(View.GONE);
                pauseAllLayout.setVisibility(View.VISIBLE);
                pauseAllLayout.setEnabled(false);
                pauseAllText.setEnabled(false);
            }
        }
    }

    /**
     * Builds a new list of the service's unfinished items in the service's order. It is empty when
     * every item is finished or the service has none.
     */
    public List<Mu_UrUpdateInfo> getPendingUpdates() {
        List<Mu_UrUpdateInfo> list = new ArrayList<>();
        for (int i = 0; i < downloadService.getUpdateList().size(); i++) {
            Mu_UrUpdateInfo info = downloadService.getUpdateList().get(i);
            if (!downloadService.isFinished(info)) {
                list.add(info);
            }
        }
        return list;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        Log.d("MapUpLoadActivity","MapUpdateMangerFragment onDestroyView");
        // The service may never have been set if the view was destroyed before one arrived.
        if(downloadService!=null){
            downloadService.removeMapOnDownloadedStatusChangedListener(loadingAdapter);
        }
        MapConnectionManager.getInstance(activity).removeListener(loadingAdapter);

        // Detaching from the parent and nulling the root makes the next onCreateView inflate a
        // fresh layout instead of reusing views bound to the old container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            rootView=null;
        }
    }

    /*********************************************
     *
     *
     * 删除逻辑
     *
     *
     *********************************************/
    public void showDeleteDialog(){
        // The title comes from the delete-popup string, and the buttons come from the cancel and
        // confirm strings.
        if (deleteDialog==null){
            deleteDialog = new ConfirmDialog(
                    activity,
                    R.style.CommonDialog,
                    getResources().getString(R.string.LANG_MAP_UPDATE_DELETE_POPUP_Text),
                    getResources().getString(R.string.cancle),
                    getResources().getString(R.string.sure),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dismissDeleteDialog();
                            // Confirming closes the dialog, then passes the unfinished items to
                            // the service's startAllDownloads.
                            downloadService.startAllDownloads(getPendingUpdates());


                        }

                        @Override
                        public void onCancel() {
                             dismissDeleteDialog();
                        }
                    }
            );
        }
        deleteDialog.show();
    }

    private void dismissDeleteDialog(){
        if (deleteDialog!=null&&deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks that fail the throttle check are dropped before any action runs.
        if(!NdsUpdateManager.isThrottlePassed()){
            return;
        }
        switch (v.getId()){
            case R.id.map_linear_cancle_all:
                // 删除所有
                showDeleteDialog();
                break;
            case R.id.map_linear_pause_all:
                // 暂停所有
                if (activity.checkDataReady()) {
                    downloadService.stopAllDownloads();
                }
                break;
            case R.id.map_linear_resume_all:
                if (activity.checkDataReady()) {
                    // Resume-all submits only unfinished items, so completed downloads are not
                    // restarted.
                    downloadService.startDownloadListAsync(getPendingUpdates());
                }
                break;
        }
    }

}
