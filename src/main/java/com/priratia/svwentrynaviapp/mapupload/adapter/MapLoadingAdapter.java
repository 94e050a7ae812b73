/*
 * A RecyclerView adapter that shows one row per entry in the download service's update list, with
 * name, target version, package size in MB, and a set of buttons, state text and progress bars
 * that depend on how far that entry has got. No rows appear until attachDownloadService is called,
 * because getItemCount returns 0 while the service is null. That call also registers the adapter
 * as a listener on both the download service and the MapConnectionManager singleton. Callbacks
 * from either source trigger notifyItemChanged or notifyDataSetChanged, and RecyclerView then
 * re-runs bindItem. Clicks in MyViewHolder are passed back to the download service or to the
 * activity.
 */
package com.priratia.svwentrynaviapp.mapupload.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.mapupload.MapUpLoadActivity;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.CheckBoxOnlyClick;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

/**
 * Implements both listener interfaces, so a single object receives download progress from the
 * service and transfer and connection events from MapConnectionManager.
 */
public class MapLoadingAdapter extends RecyclerView.Adapter implements DownloadService.ProgressListener, MapConnectionManager.UploadStatusListener {

    private LayoutInflater inflater = null;
    private MapUpLoadActivity activity;
    private DownloadService downloadService;
    /**
     * Overwritten on every bind, so it only ever holds the row bound most recently.
     */
    private Mu_UrUpdateInfo currentItem = null;
    /**
     * Shared buffer that timeFormatter writes into, which is why formatRemainingTime empties it
     * before each use; otherwise each formatted time would be appended to the previous one.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    /**
     * 1024 * 1024, the divisor formatSize uses to turn a byte count into MB.
     */
    private final int bytesPerMb = 1048576;
    private DecimalFormat sizeFormat;
    private LinearLayout.LayoutParams wrapParams = null;
    private LinearLayout.LayoutParams normalParams = null;
    private LinearLayout.LayoutParams taskParams = null;

    public MapLoadingAdapter(MapUpLoadActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.timeBuilder = new StringBuilder();
        this.timeFormatter = new Formatter(this.timeBuilder, Locale.CHINA);

        // The Chinese locale's symbols fix the decimal separator as '.', whatever the device
        // locale is.
        this.sizeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.CHINA));
        // Row heights: wrapParams for a freshly inflated row, normalParams for ordinary entries,
        // and the taller taskParams for the entry whose urId is 0; the last two take their heights
        // from dimension resources.
        this.wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.normalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.px165));
        this.taskParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.px240));

    }

    /**
     * The service is stored before refresh so that getItemCount already sees its list, and the
     * listeners are registered afterwards.
     */
    public void attachDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
        refresh();
        this.downloadService.addMapOnDownloadedStatusChangedListener(this);
        MapConnectionManager.getInstance(this.activity).addListener(this);
    }

    public void refresh() {

        refreshData();
    }


    /**
     * Re-binds every visible row. This is the only refresh path the adapter exposes.
     */
    public void refreshData() {
        notifyDataSetChanged();
    }

    /**
     * The second parameter receives the view type from onCreateViewHolder, not a position.
     */
    public MyViewHolder createItemViewHolder(ViewGroup viewGroup, final int pos) {
        View view = this.inflater.inflate(R.layout.item_map_downloading_layout, viewGroup, false);
        // Replaces the inflated params; bindItem later switches the root layout to the normal or
        // task height.
        view.setLayoutParams(this.wrapParams);
        return new MyViewHolder(view);
    }

    /**
     * Reads the entry at pos from the service's live list and picks one display state in a fixed
     * order: an active transfer first, then a 100% complete download, then the updating step
     * reported in the entry's progress.
     */
    public void bindItem(MyViewHolder vh, int pos) {
        this.currentItem = this.downloadService.getUpdateList().get(pos);
        vh.tvCity.setText(currentItem.getUrName());
        vh.tvVersion.setText(activity.mapCarCode("" + currentItem.getToVersion()));
        vh.tvSize.setText(this.formatSize(currentItem.getUpdatePackageSize()));
        // Because the same shared params instances are reused, the equals check skips
        // setLayoutParams, and the layout request it causes, unless the row changes between the
        // task height and the normal height.
        if (currentItem.getUrId() == 0) {
            if (!taskParams.equals(vh.rootLayout.getLayoutParams())) {
                vh.rootLayout.setLayoutParams(taskParams);
            }
            CommonUtils2.setVisibilityIfChanged(vh.tvAll, View.VISIBLE);
        } else {
            if (!normalParams.equals(vh.rootLayout.getLayoutParams())) {
                vh.rootLayout.setLayoutParams(normalParams);
            }
            CommonUtils2.setVisibilityIfChanged(vh.tvAll, View.GONE);
        }
        // An active transfer overrides every download state, so a fully downloaded entry still
        // shows the transfer progress while it is being sent.
        if (isTransferring(currentItem.getUrId())) {
            showTransferringState(vh);
        } else {
            int progress = currentItem.getProgress().getPercent();
            // A negative percent is shown as 0 in the text, the bar and the time estimate.
            if (progress < 0) {
                progress = 0;
            }
            // A 100% entry is shown as complete whatever its step is, with only the delete action
            // visible; delete is disabled for the urId 0 entry.
            if (progress == 100) {
                CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.VISIBLE);
                vh.tvState1.setText(activity.getResources().getString(R.string.download_state_download_complete));
                CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.GONE);
                CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.GONE);
                CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.VISIBLE);
                CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.GONE);
                if (currentItem.getUrId() == 0) {
                    vh.btnDownloadDelete.setEnabled(false);
                } else {
                    vh.btnDownloadDelete.setEnabled(true);
                }
            } else {
                // Steps 1 to 4 are handled: 1 splits into queued, paused or not started; 2 is an
                // active download on the yellow bar; 3 is waiting or paused on the gray bar; 4 is
                // complete.
                switch (currentItem.getProgress().getUpdatingStep()) {
                    case 1:
                        //在队列中
                        if (downloadService.isInQueue(currentItem.getUrId())) {
                            CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.INVISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStart, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStop, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.VISIBLE);
                            vh.tvState.setText(activity.getResources().getString(R.string.download_state_watting));

                            CommonUtils2.setVisibilityIfChanged(vh.tvProgress, View.VISIBLE);
                            vh.tvProgress.setText(progress + "%");

                            CommonUtils2.setVisibilityIfChanged(vh.tvLeftTime, View.VISIBLE);
                            vh.tvLeftTime.setText(this.formatRemainingTime(currentItem, progress));

                            CommonUtils2.setVisibilityIfChanged(vh.progressGray, View.VISIBLE);
                            vh.progressGray.setProgress(progress);
                            CommonUtils2.setVisibilityIfChanged(vh.progressYellow, View.GONE);
                        } else if (downloadService.hasUpdate(currentItem.getUrId())) {
                            CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.INVISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStart, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStop, View.GONE);
                            vh.tvState.setText(activity.getResources().getString(R.string.download_state_pause));

                            CommonUtils2.setVisibilityIfChanged(vh.tvProgress, View.VISIBLE);
                            vh.tvProgress.setText(progress + "%");

                            CommonUtils2.setVisibilityIfChanged(vh.tvLeftTime, View.VISIBLE);
                            vh.tvLeftTime.setText(this.formatRemainingTime(currentItem, progress));

                            CommonUtils2.setVisibilityIfChanged(vh.progressGray, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.progressYellow, View.GONE);
                            vh.progressGray.setProgress(progress);
                        } else {
                            // No queue entry and no pending update: only the start action is
                            // shown, and the progress area is hidden, so its text is not
                            // refreshed.
                            CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.INVISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.GONE);
                        }
                        break;
                    // Only this step uses the yellow bar and hides the gray one.
                    case 2:
                        CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.INVISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStart, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStop, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.VISIBLE);
                        vh.tvState.setText(activity.getResources().getString(R.string.download_state_downloading));

                        CommonUtils2.setVisibilityIfChanged(vh.tvProgress, View.VISIBLE);
                        vh.tvProgress.setText(progress + "%");

                        CommonUtils2.setVisibilityIfChanged(vh.tvLeftTime, View.VISIBLE);
                        vh.tvLeftTime.setText(this.formatRemainingTime(currentItem, progress));

                        CommonUtils2.setVisibilityIfChanged(vh.progressGray, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.progressYellow, View.VISIBLE);
                        vh.progressYellow.setProgress(progress);
                        break;
                    case 3:
                        CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.INVISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.VISIBLE);
                        // The same step reads as waiting or paused depending on whether the
                        // service still holds the id in its queue, and the start and stop buttons
                        // swap to match.
                        if (downloadService.isInQueue(currentItem.getUrId())) {
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStart, View.GONE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStop, View.VISIBLE);
                            vh.tvState.setText(activity.getResources().getString(R.string.download_state_watting));
                        } else {
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStart, View.VISIBLE);
                            CommonUtils2.setVisibilityIfChanged(vh.btnSwitchStop, View.GONE);
                            vh.tvState.setText(activity.getResources().getString(R.string.download_state_pause));
                        }
                        CommonUtils2.setVisibilityIfChanged(vh.tvProgress, View.VISIBLE);
                        vh.tvProgress.setText(progress + "%");

                        CommonUtils2.setVisibilityIfChanged(vh.tvLeftTime, View.VISIBLE);
                        vh.tvLeftTime.setText(this.formatRemainingTime(currentItem, progress));

                        CommonUtils2.setVisibilityIfChanged(vh.progressGray, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.progressYellow, View.GONE);
                        vh.progressGray.setProgress(progress);
                        break;
                    case 4:
                        CommonUtils2.setVisibilityIfChanged(vh.tvState1, View.VISIBLE);
                        vh.tvState1.setText(activity.getResources().getString(R.string.download_state_download_complete));
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSwitch, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutCancel, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutStart, View.GONE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutDelete, View.VISIBLE);
                        CommonUtils2.setVisibilityIfChanged(vh.layoutSchedule, View.GONE);
                        // Same delete rule as the 100% branch: the urId 0 entry cannot be deleted.
                        if (currentItem.getUrId() == 0) {
                            vh.btnDownloadDelete.setEnabled(false);
                        } else {
                            vh.btnDownloadDelete.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the transfer progress and remaining time from the MapConnectionManager singleton
     * rather than from the entry, and disables delete while the transfer runs. It calls
     * setVisibility directly instead of going through CommonUtils2.
     */
    private void showTransferringState(MyViewHolder vh) {
        vh.tvState1.setVisibility(View.INVISIBLE);
        vh.layoutSwitch.setVisibility(View.GONE);
        vh.layoutCancel.setVisibility(View.GONE);
        vh.layoutStart.setVisibility(View.GONE);
        vh.layoutDelete.setVisibility(View.VISIBLE);
        vh.btnDownloadDelete.setEnabled(false);
        vh.layoutSchedule.setVisibility(View.VISIBLE);
        vh.btnSwitchStart.setVisibility(View.VISIBLE);
        vh.btnSwitchStop.setVisibility(View.GONE);
        vh.tvState.setText(activity.getResources().getString(R.string.transferring));
        vh.tvProgress.setVisibility(View.VISIBLE);
        vh.tvProgress.setText(MapConnectionManager.getInstance(activity).progress + "%");
        vh.tvLeftTime.setVisibility(View.VISIBLE);
        vh.tvLeftTime.setText(MapConnectionManager.getInstance(activity).remainingTime);
        vh.progressGray.setVisibility(View.GONE);
        vh.progressYellow.setVisibility(View.VISIBLE);
        vh.progressYellow.setProgress(MapConnectionManager.getInstance(activity).progress);
    }

    @Override
    public int getItemCount() {
        // Reads the list size live on every call, so any change to the list has to be followed by
        // one of the notify calls.
        return this.downloadService == null ? 0 : this.downloadService.getUpdateList().size();
    }

    /**
     * Example: 5242880 bytes gives 5242880 / 1048576 = 5.00, shown as "5.00M"; 1572864 gives
     * "1.50M".
     */
    public String formatSize(int currentSize) {
        return this.sizeFormat.format(currentSize / (double) this.bytesPerMb) + "M";
    }

    /**
     * Estimates the remaining work as package size times the unfinished fraction, divided by the
     * current speed, and formats the result as hh:mm:ss; a speed of zero or below gives the
     * placeholder instead.
     */
    public String formatRemainingTime(Mu_UrUpdateInfo info, int progress) {
        String right = null;
        // Clearing is required because timeFormatter appends into timeBuilder.
        if (timeBuilder.length() > 0) {
            timeBuilder.delete(0, timeBuilder.length());
        }

        int speed = info.getProgress().getSpeed();
        if (speed <= 0) {
            right = "--:--:--";
        } else {
            // Example: size 10485760, progress 40, speed 1024 gives 10485760 * 0.6 / 1024 = 6144,
            // which is 1 hour, 42 minutes and 24 seconds, shown as "01:42:24".
            double dProgress = 1 - (0.01 * progress);
            double left = info.getUpdatePackageSize() * dProgress / (double) speed;
            // The cast truncates any fraction of a second. Hours are not wrapped, so a value of
            // 100 or more prints with more than two digits.
            int time = (int) (left);
            int second = time % 60;
            int minute = (time / 60) % 60;
            int hour = time / 3600;
            Formatter formatter = (this.timeFormatter.format("%02d:%02d:%02d", hour, minute, second));
            // toString returns a String built from the buffer's current contents.
            right = formatter.toString();
        }
        return right;
    }

    /**
     * Only acts while MapConnectionManager reports a transfer in progress. It looks for urId in
     * the list and, if found, refreshes all rows; the displayed values are then read from the
     * singleton in showTransferringState, not from these arguments.
     */
    public void updateProgress(int urId, int progress, String message) {
        MapConnectionManager.logDebug("isTransfering:" + MapConnectionManager.getInstance(activity).isTransfering());
        if (MapConnectionManager.getInstance(activity).isTransfering()) {
            int pos = -1;
            for (int i = 0; i < this.downloadService.getUpdateList().size(); i++) {
                if (urId == this.downloadService.getUpdateList().get(i).getUrId()) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * All three conditions must hold: same id, transfer running, and progress not yet 100. Once
     * progress reaches 100 the row falls back to its download state even if the transfer flag is
     * still set.
     */
    public boolean isTransferring(int mapId) {
        return MapConnectionManager.getInstance(activity).currentUrId == mapId
                && MapConnectionManager.getInstance(activity).isTransfering()
                && MapConnectionManager.getInstance(activity).progress != 100;
    }

    /**
     * Caches a row's views once and sends its button clicks to the download service or the
     * activity, using the row's current adapter position.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CheckBoxOnlyClick.OnCheckedClickListener {

        private TextView tvCity;
        private TextView tvSize;
        private TextView tvVersion;
        private TextView tvState1;
        private ImageButton btnCancel;
        private TextView btnDownloadStart;
        private TextView btnDownloadDelete;
        private LinearLayout layoutSchedule;
        private TextView tvState;
        private TextView tvProgress;
        private TextView tvLeftTime;
        private ProgressBar progressGray;
        private ProgressBar progressYellow;
        private LinearLayout layoutSwitch;
        private LinearLayout layoutCancel;
        private LinearLayout layoutStart;
        private LinearLayout layoutDelete;
        private ImageButton btnSwitchStart;
        private ImageButton btnSwitchStop;
        private RelativeLayout rootLayout;
        private TextView tvAll;


        /**
         * Five buttons are registered with this holder as their click listener.
         */
        public MyViewHolder(View view) {
            super(view);
            this.tvCity = (TextView) view.findViewById(R.id.tv_map_downloading_city);
            this.tvSize = (TextView) view.findViewById(R.id.tv_map_downloading_size);
            this.tvVersion = (TextView) view.findViewById(R.id.tv_map_downloading_version);
            this.tvState1 = (TextView) view.findViewById(R.id.tv_map_load_downloading_state1);
            this.btnCancel = (ImageButton) view.findViewById(R.id.bt_downloading_cancle);
            this.btnDownloadStart = (TextView) view.findViewById(R.id.btn_download_start);
            this.btnDownloadDelete = (TextView) view.findViewById(R.id.btn_download_delete);
            this.layoutSchedule = (LinearLayout) view.findViewById(R.id.ll_map_downloaded_schedule);
            this.tvState = (TextView) view.findViewById(R.id.tv_map_load_downloading_state);
            this.tvProgress = (TextView) view.findViewById(R.id.tv_map_downloading_schedule);
            this.tvLeftTime = (TextView) view.findViewById(R.id.tv_map_loading_lesttime);
            this.progressGray = (ProgressBar) view.findViewById(R.id.probar_map_downloading_schedule_gray);
            this.progressYellow = (ProgressBar) view.findViewById(R.id.probar_map_downloading_schedule_yellow);
            this.layoutSwitch = (LinearLayout) view.findViewById(R.id.bt_downloading_switch_linear);
            this.layoutCancel = (LinearLayout) view.findViewById(R.id.bt_downloading_cancle_linear);
            this.layoutStart = (LinearLayout) view.findViewById(R.id.btn_download_start_linear);
            this.layoutDelete = (LinearLayout) view.findViewById(R.id.btn_download_delete_linear);
            this.btnSwitchStart = (ImageButton) view.findViewById(R.id.bt_downloading_switch_start);
            this.btnSwitchStop = (ImageButton) view.findViewById(R.id.bt_downloading_switch_stop);
            this.rootLayout = (RelativeLayout) view.findViewById(R.id.linear_map_downloading);
            this.tvAll = (TextView) view.findViewById(R.id.tv_map_downloading_all_1);
            this.btnSwitchStart.setOnClickListener(this);
            this.btnSwitchStop.setOnClickListener(this);
            this.btnCancel.setOnClickListener(this);
            this.btnDownloadStart.setOnClickListener(this);
            this.btnDownloadDelete.setOnClickListener(this);
        }

        /**
         * Adds or removes the favorite for the urId of the row currently at this holder's adapter
         * position.
         */
        @Override
        public void onCheckedClick(CheckBoxOnlyClick checkBox, boolean isChecked) {
            switch (checkBox.getId()) {
                case R.id.map_load_downcheck_collection:
                    if (isChecked) {
                        activity.addFavorite(downloadService.getUpdateList().get(getAdapterPosition()).getUrId());
                    } else {
                        activity.removeFavorite(downloadService.getUpdateList().get(getAdapterPosition()).getUrId());
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Every click first has to pass the NdsUpdateManager throttle check, and clicks that
            // fail it are dropped.
            if (NdsUpdateManager.isThrottlePassed()) {
                final int pos = getAdapterPosition();
                // getAdapterPosition returns -1 while the row is removed or its position is
                // pending, so such clicks are ignored.
                if (pos >= 0) {
                    switch (v.getId()) {
                        case R.id.bt_downloading_switch_start:
                            // Start and stop require activity.checkDataReady; cancel and delete
                            // open the delete dialog without that check.
                            if (activity.checkDataReady()) {
                                downloadService.startDownloadAsync(downloadService.getUpdateList().get(pos));
                            }
                            break;
                        case R.id.bt_downloading_switch_stop:
                            if (activity.checkDataReady()) {
                                downloadService.stopDownloadAsync(downloadService.getUpdateList().get(pos));
                            }
                            break;
                        case R.id.bt_downloading_cancle:
                            activity.showDeleteDialog(downloadService.getUpdateList().get(pos));
                            break;
                        case R.id.btn_download_start:
                            if (activity.checkDataReady()) {
                                downloadService.startDownloadAsync(downloadService.getUpdateList().get(pos));
                            }
                            break;
                        case R.id.btn_download_delete:
                            activity.showDeleteDialog(downloadService.getUpdateList().get(pos));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The download service's position is used directly as the adapter position, so it must match
     * the index in getUpdateList; negative positions are ignored.
     */
    @Override
    public void onProgress(int position, int state, int errorCode, int downloadSize, int speed) {
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * A status change for any entry re-binds every row, since the row's state can depend on the
     * queue and on other entries.
     */
    @Override
    public void onStatusChanged(Mu_UrUpdateInfo info) {
        notifyDataSetChanged();
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates MyViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * A change in connection status can switch rows into or out of the transferring state, so
     * every row is re-bound.
     */
    @Override
    public void onStatusChanged() {
        MapConnectionManager.logDebug("onConnectStatusChanged");
        notifyDataSetChanged();
    }

    /**
     * Transfer progress from MapConnectionManager; the refresh decision is left to updateProgress.
     */
    @Override
    public void onProgress(int urId, int progress, String message) {
        MapConnectionManager.logDebug("callBackTransportProgress2 urId:" + urId + ";progress:" + progress);
        updateProgress(urId, progress, message);
    }
}
