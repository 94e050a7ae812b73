/*
 * RecyclerView adapter that shows one row per Mu_UrUpdateInfo, filling in the name, mapped
 * version, size in megabytes, favorite box, and a status label with an action button. bind stores
 * the DownloadService, installs the list and registers this adapter for status callbacks. bind
 * must come before rows with data are bound, because bindViewHolder queries the service. Changes
 * reach the screen through RecyclerView notifications rather than direct view updates:
 * updateProgress marks only the changed row, and onStatusChanged then marks the whole set. Each
 * row's taps find their entry through the holder's adapter position and go to the activity or the
 * download service.
 */
package com.priratia.svwentrynaviapp.mapupload.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class MapLoadingAdapterNoPro extends RecyclerView.Adapter implements DownloadService.ProgressListener{
    private MapUpLoadActivity activity;
    private DownloadService downloadService;
    /**
     * The caller's list itself is kept, so progress updates made in place change objects the
     * caller also holds; its size is the item count.
     */
    private List<Mu_UrUpdateInfo> updateInfos = new ArrayList<>();
    /**
     * Inflater taken from the activity and used for every row.
     */
    private LayoutInflater inflater = null;
    private Mu_UrUpdateInfo currentInfo = null;
    private StringBuilder sizeBuilder;
    private Formatter formatter;
    private DecimalFormat sizeFormat;
    private final int bytesPerMb = 1024 * 1024;
    /**
     * Full width and wrap height, applied to each row as it is inflated.
     */
    private LinearLayout.LayoutParams wrapParams = null;
    /**
     * Full width with a fixed height from a dimension resource, used for rows whose urId is not 0.
     */
    private LinearLayout.LayoutParams itemParams = null;
    /**
     * Full width with a second fixed height from a dimension resource, used for the urId 0 row
     * that also shows the extra label.
     */
    private LinearLayout.LayoutParams completeParams = null;

    public MapLoadingAdapterNoPro(MapUpLoadActivity a) {
        super();
        this.activity = a;
        inflater = LayoutInflater.from(a);
        sizeBuilder = new StringBuilder();
        formatter = new Formatter(sizeBuilder, Locale.CHINA);
        // Fixed locale symbols keep the two-decimal size text independent of the device locale.
        sizeFormat = new DecimalFormat("0.00",
                new DecimalFormatSymbols(Locale.CHINA));
        wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.getResources().getDimensionPixelSize(R.dimen.px165));
        completeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.getResources().getDimensionPixelSize(R.dimen.px240));
    }



    /**
     * 绑定数据源
     */
    public void bind(DownloadService downloadService, List<Mu_UrUpdateInfo> newUpdateInfos) {
        // The service is set before the list, so rows bound after the notification can query it;
        // the listener is registered last.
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
        // Replaces the first entry with the same urId; only when one matches are all rows rebound.
        for (int i = 0; i < updateInfos.size(); ++i) {
            if (updateInfos.get(i).getUrId() == newUpdateInfo.getUrId()) {
                updateInfos.set(i, newUpdateInfo);
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * 刷新
     */
    public void refreshAll() {
        // Asks RecyclerView to rebind every visible row from the current list.
        this.notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the typed factory so it returns MyViewHolder.
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only place rows are created, and it
        // always builds MyViewHolder.
        bindViewHolder((MyViewHolder) holder,position);
    }



    public MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, because RecyclerView attaches rows itself.
        View view = inflater.inflate(R.layout.item_map_downloading_layout_no_progress, parent, false);
        // Overrides the inflated params with full width and wrap height.
        view.setLayoutParams(wrapParams);
        return new MyViewHolder(view);
    }

    public void bindViewHolder(MyViewHolder viewHolder, int position) {
        // Holders are recycled, so the layout branch below always sets both height and label
        // visibility, so a row does not keep another entry's shape.
        currentInfo = updateInfos.get(position);
        viewHolder.nameView.setText(currentInfo.getUrName());
        viewHolder.versionView.setText(activity.mapCarCode(currentInfo.getToVersion()+""));
        viewHolder.sizeView.setText(formatSize(currentInfo.getUpdatePackageSize()));
        viewHolder.checkBox.setChecked(activity.isFavorite(currentInfo.getUrId()));

        // The entry with urId 0 gets the second height and the visible extra label; every other
        // entry gets the regular height with the label removed from layout.
        if(currentInfo.getUrId() == 0){
            viewHolder.itemLayout.setLayoutParams(completeParams);
            viewHolder.allView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.itemLayout.setLayoutParams(itemParams);
            viewHolder.allView.setVisibility(View.GONE);
        }

        // Status precedence: an active transfer to the connection, then a pending update, then a
        // download at 100 percent, and only then the updating step. A step outside 1 to 4 leaves
        // the label and the button as a recycled holder last had them.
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
                // Step 2 shows downloading, or waiting while queued, with the button disabled.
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
     * True only when the MapConnectionManager singleton's current urId matches this row, a
     * transfer is in progress, and its progress is not 100.
     */
    public boolean isTransferring(int i) {
        return  MapConnectionManager.getInstance(activity).currentUrId==i &&
                MapConnectionManager.getInstance(activity).isTransfering() &&
                MapConnectionManager.getInstance(activity).progress!=100;
    }

    private void showTransferring(MyViewHolder viewHolder) {
        viewHolder.stateView.setVisibility(View.VISIBLE);
        viewHolder.stateView.setText(activity.getResources().getString(R.string.transferring));
        viewHolder.actionButton.setEnabled(false);
    }


    @Override
    public int getItemCount() {
        // The row count follows whatever list setUpdateInfos last installed.
        return updateInfos.size();
    }

    public String formatSize(int size) {
        // Dividing as double keeps fractions: 2097152 bytes gives 2.0, shown as "2.00M", and
        // 524288 bytes gives 0.5, shown as "0.50M".
        return sizeFormat.format((double) size / bytesPerMb) + "M";
    }

    @Override
    public void onProgress(int urId, int updatingStep, int state, int progress, int speed) {

    }

    /**
     * 更新单条信息
     */
    public void updateProgress(int urId, int updatingStep, int percent, int speed) {

        // Finds the first entry with the given urId; an unknown id is ignored and nothing is
        // notified.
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
            // A speed of zero or below keeps the last stored speed rather than overwriting it.
            if (speed > 0) {
                updateInfos.get(pos).getProgress().setSpeed(speed);
            }
            // Rebinds only the row whose progress changed.
            this.notifyItemChanged(pos);
        }
    }
    @Override
    public void onStatusChanged(Mu_UrUpdateInfo urUpdateInfo) {
        // Copies the reported progress into the matching entry, then asks RecyclerView to rebind
        // all rows, including the one just marked.
        updateProgress(urUpdateInfo.getUrId(),
                urUpdateInfo.getProgress().getUpdatingStep(),
                urUpdateInfo.getProgress().getPercent(),
                urUpdateInfo.getProgress().getSpeed());

        this.notifyDataSetChanged();
    }

    /**
     * Inner class so each row can reach the adapter's list, activity and service through its
     * current adapter position.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements CheckBoxOnlyClick.OnCheckedClickListener, View.OnClickListener {
        private TextView nameView;
        private TextView sizeView;
        private TextView versionView;
        private TextView stateView;
        private CheckBoxOnlyClick checkBox;
        private TextView actionButton;
        private RelativeLayout itemLayout;
        private TextView allView;

        public MyViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_map_downloading_city);
            sizeView = (TextView) itemView.findViewById(R.id.tv_map_downloading_size);
            versionView = (TextView) itemView.findViewById(R.id.tv_map_downloading_version);
            stateView = (TextView) itemView.findViewById(R.id.tv_map_load_downloading_state1);
            checkBox = (CheckBoxOnlyClick) itemView.findViewById(R.id.map_load_downcheck_collection);
            actionButton = (TextView) itemView.findViewById(R.id.btn_download_start);
            // itemLayout and allView are the parts whose height and visibility depend on whether
            // urId is 0.
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.linear_map_downloading);
            allView = (TextView) itemView.findViewById(R.id.tv_map_downloading_all_1);
            // The holder acts as the listener for both the favorite box and the action button.
            checkBox.setOnClickCheckedChangListener(this);
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onCheckedClick(CheckBoxOnlyClick checkBox, boolean isCheck) {
            switch (checkBox.getId()) {
                case R.id.map_load_downcheck_collection:
                    // The tapped row's adapter position selects the entry, and the checked state
                    // decides whether its urId is added to or removed from the activity's
                    // favorites.
                    if (isCheck) {
                        activity.addFavorite(updateInfos.get(getAdapterPosition()).getUrId());
                    } else {
                        activity.removeFavorite(updateInfos.get(getAdapterPosition()).getUrId());
                    }
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Taps that arrive before NdsUpdateManager's throttle passes, or while the row has no
            // adapter position, are dropped.
            if (!NdsUpdateManager.isThrottlePassed() || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (view.getId()) {
                // Start asks the activity to request a download for this row. The delete and
                // cancel ids both open the activity's delete dialog. The switch ids start or stop
                // the download asynchronously through the service.
                case R.id.btn_download_start:
                    activity.requestDownload(updateInfos.get(getAdapterPosition()));
                    break;
                case R.id.btn_download_delete:
                    activity.showDeleteDialog(updateInfos.get(getAdapterPosition()));
                    break;
                case R.id.bt_downloading_cancle:
                    activity.showDeleteDialog(updateInfos.get(getAdapterPosition()));
                    break;
                case R.id.bt_downloading_switch_start:
                    downloadService.startDownloadAsync(updateInfos.get(getAdapterPosition()));
                    break;
                case R.id.bt_downloading_switch_stop:
                    downloadService.stopDownloadAsync(updateInfos.get(getAdapterPosition()));
                    break;

            }
        }
    }
}
