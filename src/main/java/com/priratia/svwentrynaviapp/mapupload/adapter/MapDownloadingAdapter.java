/*
 * Renders one map update entry into a view supplied by the caller: its name, mapped version, size
 * in megabytes, favorite box, and a status label with an action button that is enabled or
 * disabled. bind stores the DownloadService, installs the Mu_UrUpdateInfo list and registers this
 * object for status callbacks. Until a service is set and the list is non-empty, refreshView does
 * nothing. Each onStatusChanged writes the reported step, percent and speed into the matching list
 * entry and renders it again. ItemViewHolder sends taps on the first entry to the activity or the
 * download service once NdsUpdateManager's throttle allows them.
 */
package com.priratia.svwentrynaviapp.mapupload.adapter;

import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.MapUpLoadActivity;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.widget.CheckBoxOnlyClick;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class MapDownloadingAdapter implements DownloadService.ProgressListener {
    private MapUpLoadActivity activity;
    private DownloadService downloadService;
    private View rootView = null;
    /**
     * Holds the caller's list itself rather than a copy, so updateInfo and updateProgress change
     * objects the caller also holds; a null list is tolerated only through refreshView's guard.
     */
    private List<Mu_UrUpdateInfo> updateInfos = new ArrayList<>();
    /**
     * The entry most recently rendered by bindViewHolder.
     */
    private Mu_UrUpdateInfo currentInfo = null;
    private StringBuilder sizeBuilder;
    /**
     * Created once in the constructor and reused on every refresh, because only one entry is ever
     * shown.
     */
    private ItemViewHolder viewHolder = null;
    private Formatter formatter;
    private DecimalFormat sizeFormat;
    /**
     * Divisor that turns byte counts into megabytes in formatSize.
     */
    private final int bytesPerMb = 1024 * 1024;

    public MapDownloadingAdapter(MapUpLoadActivity a, View v) {
        super();
        this.activity = a;
        sizeBuilder = new StringBuilder();
        formatter = new Formatter(sizeBuilder, Locale.CHINA);
        // Fixed locale symbols keep the two-decimal size text from changing with the device
        // locale.
        sizeFormat = new DecimalFormat("0.00",
                new DecimalFormatSymbols(Locale.CHINA));
        rootView = v;
        // Must run after rootView is assigned, because the holder looks up its child views and
        // attaches its listeners there.
        createViewHolder();
    }


    /**
     * 绑定数据源
     */
    public void bind(DownloadService downloadService, List<Mu_UrUpdateInfo> newUpdateInfos) {
        // The service is stored before setUpdateInfos, since the refresh that call triggers
        // returns early while downloadService is null; the listener is registered only once the
        // list is in place.
        this.downloadService = downloadService;
        setUpdateInfos(newUpdateInfos);
        this.downloadService.addMapOnDownloadedStatusChangedListener(this);
    }

    /**
     * 设置界面数据
     */
    public void setUpdateInfos(List<Mu_UrUpdateInfo> newUpdateInfos) {
        updateInfos = newUpdateInfos;
        refreshAll();
    }

    /**
     * 更新数据
     */
    public void updateInfo(Mu_UrUpdateInfo newUpdateInfo) {

        int pos = -1;
        // Replaces the first entry whose urId matches; with no match the list is left unchanged
        // and no refresh happens.
        for (int i = 0; i < updateInfos.size(); ++i) {
            if (updateInfos.get(i).getUrId() == newUpdateInfo.getUrId()) {
                updateInfos.set(i, newUpdateInfo);
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            this.refreshView();
        }
    }

    /**
     * 刷新
     */
    public void refreshAll() {
        this.refreshView();
    }


    public ItemViewHolder createViewHolder() {
        viewHolder = new ItemViewHolder(rootView);
        return viewHolder;
    }


    public void refreshView() {

        // Skips rendering until a service and a non-empty list exist, so bindViewHolder can call
        // the service and read index 0.
        if (downloadService == null || updateInfos == null || updateInfos.size() == 0)
            return;

        int pos = getCurrentPosition();
        bindViewHolder(viewHolder, pos);
    }

    public void bindViewHolder(ItemViewHolder viewHolder, int position) {
        // The status is chosen by precedence: an active transfer to the connection first, then a
        // pending update, then a download at 100 percent, and only otherwise the updating step. A
        // step other than 1 to 4 leaves the label and the button as the previous render set them.
        currentInfo = updateInfos.get(position);
        viewHolder.nameView.setText(currentInfo.getUrName());
        // The numeric target version is turned into a string and passed through the activity's
        // mapping before it is displayed.
        viewHolder.versionView.setText(activity.mapCarCode(currentInfo.getToVersion()+""));
        viewHolder.sizeView.setText(formatSize(currentInfo.getUpdatePackageSize()));
        viewHolder.checkBox.setChecked(activity.isFavorite(currentInfo.getUrId()));

        if(isTransferring(currentInfo.getUrId()))
        {
            showTransferring(viewHolder);
        }else if(downloadService.needsUpdate(currentInfo)) {
            viewHolder.stateView.setVisibility(View.INVISIBLE);
            viewHolder.actionButton.setEnabled(true);
        } else if (currentInfo.getProgress().getPercent() == 100) {
            viewHolder.stateView.setVisibility(View.VISIBLE);
            viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_download_complete));
            viewHolder.actionButton.setEnabled(false);

        }
        else

        switch (currentInfo.getProgress().getUpdatingStep()) {

            // Step 1: a queued entry shows waiting, an entry for which hasUpdate is true shows
            // paused, and otherwise the button is enabled.
            case 1:
                if (downloadService.isInQueue(currentInfo.getUrId())) {
                    viewHolder.stateView.setVisibility(View.VISIBLE);
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_watting));
                    viewHolder.actionButton.setEnabled(false);
                } else if (downloadService.hasUpdate(currentInfo.getUrId())) {
                    viewHolder.stateView.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setEnabled(false);
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_pause));
                } else {
                    viewHolder.stateView.setVisibility(View.INVISIBLE);
                    viewHolder.actionButton.setEnabled(true);
                }
                break;
            // Step 2 shows downloading, or waiting while still queued; the button stays disabled
            // either way.
            case 2:
                viewHolder.stateView.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setEnabled(false);
                if (downloadService.isInQueue(currentInfo.getUrId())) {
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_watting));
                } else {
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_downloading));
                }
                break;
            // Step 3 shows paused, or waiting while queued, with the button disabled.
            case 3:
                viewHolder.stateView.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setEnabled(false);
                if (downloadService.isInQueue(currentInfo.getUrId())) {
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_watting));
                } else {
                    viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_pause));
                }
                break;
            // Step 4 is shown the same way as a download at 100 percent.
            case 4:
                viewHolder.stateView.setVisibility(View.VISIBLE);
                viewHolder.stateView.setText(activity.getResources().getString(R.string.download_state_download_complete));
                viewHolder.actionButton.setEnabled(false);
                break;

        }

    }

    /**
     * True only when the MapConnectionManager singleton's current urId matches, it reports a
     * transfer in progress, and its progress has not reached 100.
     */
    public boolean isTransferring(int i) {
        return  MapConnectionManager.getInstance(activity).currentUrId==i &&
                MapConnectionManager.getInstance(activity).isTransfering() &&
                MapConnectionManager.getInstance(activity).progress!=100;
    }

    private void showTransferring(ItemViewHolder viewHolder) {
        viewHolder.stateView.setVisibility(View.VISIBLE);
        viewHolder.stateView.setText(activity.getResources().getString(R.string.transferring));
        viewHolder.actionButton.setEnabled(false);
    }


    /**
     * The byte count is cast to double before dividing so the fraction survives. For example,
     * 1572864 bytes gives 1.5 and is shown as "1.50M", where integer division would give 1.
     */
    public String formatSize(int size) {
        return sizeFormat.format((double) size / bytesPerMb) + "M";
    }

    @Override
    public void onProgress(int urId, int updatingStep, int state, int progress, int speed) {

    }

    // This view shows a single entry, always the first one of the list
    private int getCurrentPosition() {
        return 0;
    }

    /**
     * 更新单条信息
     */
    public void updateProgress(int urId, int updatingStep, int percent, int speed) {

        // Finds the first entry with the given urId; an unknown id is ignored and causes no
        // refresh.
        int pos = -1;
        for (int i = 0; i < updateInfos.size(); ++i) {
            if (urId == updateInfos.get(i).getUrId()) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            updateInfos.get(pos).getProgress().setUpdatingStep(updatingStep);
            updateInfos.get(pos).getProgress().setPercent(percent);
            // A speed of zero or below keeps the last stored speed, so a report of 0 after 512
            // leaves 512 in place.
            if (speed > 0) {
                updateInfos.get(pos).getProgress().setSpeed(speed);
            }
            this.refreshView();
        }
    }
    @Override
    public void onStatusChanged(Mu_UrUpdateInfo urUpdateInfo) {
        // Copies the reported progress into the matching list entry, then renders the single shown
        // entry again.
        updateProgress(urUpdateInfo.getUrId(),
                urUpdateInfo.getProgress().getUpdatingStep(),
                urUpdateInfo.getProgress().getPercent(),
                urUpdateInfo.getProgress().getSpeed());

        this.refreshView();
    }

    /**
     * Inner class so it can reach the adapter's list, activity and service; each action targets
     * the entry at getCurrentPosition.
     */
    public class ItemViewHolder implements CheckBoxOnlyClick.OnCheckedClickListener, View.OnClickListener {
        private TextView nameView;
        private TextView sizeView;
        private TextView versionView;
        private TextView stateView;
        private CheckBoxOnlyClick checkBox;
        private TextView actionButton;

        public ItemViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.tv_map_downloading_city);
            sizeView = (TextView) itemView.findViewById(R.id.tv_map_downloading_size);
            versionView = (TextView) itemView.findViewById(R.id.tv_map_downloading_version);
            stateView = (TextView) itemView.findViewById(R.id.tv_map_load_downloading_state1);
            checkBox = (CheckBoxOnlyClick) itemView.findViewById(R.id.map_load_downcheck_collection);
            actionButton = (TextView) itemView.findViewById(R.id.btn_download_start);
            // The holder acts as the listener for both the favorite box and the action button.
            checkBox.setOnClickCheckedChangListener(this);
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onCheckedClick(CheckBoxOnlyClick checkBox, boolean isCheck) {
            switch (checkBox.getId()) {
                case R.id.map_load_downcheck_collection:
                    // The checked state decides whether the shown entry's urId is added to or
                    // removed from the activity's favorites.
                    if (isCheck) {
                        activity.addFavorite(updateInfos.get(getCurrentPosition()).getUrId());
                    } else {
                        activity.removeFavorite(updateInfos.get(getCurrentPosition()).getUrId());
                    }
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped while NdsUpdateManager's throttle has not passed.
            if (!NdsUpdateManager.isThrottlePassed()) {
                return;
            }
            switch (view.getId()) {
                // Start asks the activity to request a download. The delete and cancel ids both
                // open the activity's delete dialog. The switch ids start or stop the download
                // asynchronously through the service.
                case R.id.btn_download_start:
                    activity.requestDownload(updateInfos.get(getCurrentPosition()));
                    break;
                case R.id.btn_download_delete:
                    activity.showDeleteDialog(updateInfos.get(getCurrentPosition()));
                    break;
                case R.id.bt_downloading_cancle:
                    activity.showDeleteDialog(updateInfos.get(getCurrentPosition()));
                    break;
                case R.id.bt_downloading_switch_start:
                    downloadService.startDownloadAsync(updateInfos.get(getCurrentPosition()));
                    break;
                case R.id.bt_downloading_switch_stop:
                    downloadService.stopDownloadAsync(updateInfos.get(getCurrentPosition()));
                    break;

            }
        }
    }
}
