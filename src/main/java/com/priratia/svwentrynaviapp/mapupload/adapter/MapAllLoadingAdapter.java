/*
 * Shows the map regions held in the activity's updateInfoList as RecyclerView rows. Each row has a
 * name, target version, package size, favourite box and a start button whose state follows the
 * download and transfer status. The adapter reads and replaces entries in the activity's list and
 * keeps no copy of its own, so the activity owns the data and the adapter only mirrors it. Rows
 * stay empty until bindService supplies the DownloadService. From then on the adapter is that
 * service's listener, and each status callback copies progress into the list and redraws. Row
 * clicks are handed back to the activity or the service.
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
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class  MapAllLoadingAdapter extends RecyclerView.Adapter implements DownloadService.ProgressListener {
    private DownloadService downloadService;
    private MapUpLoadActivity activity;
    private LayoutInflater inflater = null;
    private StringBuilder sizeBuilder;
    private Formatter formatter;
    private DecimalFormat sizeFormat;
    /**
     * Entry of the row currently being bound; every bindHolder call overwrites it, so it only
     * means something during that call.
     */
    private Mu_UrUpdateInfo currentInfo = null;
    private final int megaByteSize = 1048576;
    /**
     * The inflated row always takes full width and wraps its height. The inner item layout gets
     * one of two fixed heights, both read from dimension resources in the constructor.
     */
    private LinearLayout.LayoutParams wrapLayoutParams = null;
    private LinearLayout.LayoutParams smallLayoutParams = null;
    private LinearLayout.LayoutParams largeLayoutParams = null;

    public MapAllLoadingAdapter(MapUpLoadActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        sizeBuilder = new StringBuilder();
        formatter = new Formatter(sizeBuilder, Locale.CHINA);
        // Pinning the symbols to Locale.CHINA keeps the decimal separator a dot whatever the
        // device locale is, so 1.5 MB always prints as 1.50M.
        sizeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.CHINA));

        wrapLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );

        smallLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.px165)
        );
        largeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.px240)
        );
    }

    /**
     * Stores the service and refreshes the list; until this runs, getItemCount reports zero. Only
     * after the service is set does the adapter register as its status listener, so
     * onStatusChanged never arrives first.
     */
    public void bindService( DownloadService service, List<Mu_UrUpdateInfo> pausedInfoList ) {
        this.downloadService = service;
        notifyDataSetChanged();
        this.downloadService.addMapOnDownloadedStatusChangedListener(this);
    }

    public void onListUpdated(List<Mu_UrUpdateInfo> mapUpdateInfo) {
        notifyAllChanged();
    }

    /**
     * Replaces the first list entry whose urId equals that of info with info itself, then redraws
     * every row. When no entry matches, both the list and the rows stay as they are.
     */
    public void updateItem( Mu_UrUpdateInfo info ) {
        int updateIndex = - 1;
        for ( int i = 0;i < activity.updateInfoList.size(); i ++ ) {
            if ( activity.updateInfoList.get(i).getUrId() == info.getUrId() ) {
                updateIndex = i;
                activity.updateInfoList.set(i,info);
                break;
            }
        }
        if ( updateIndex >= 0 ) {
            notifyItemRangeChanged( 0,activity.updateInfoList.size() );
        }
    }

    /**
     * Marks rows 0 to size-1 as changed but reports no inserted or removed items, so the list size
     * is taken to be unchanged.
     */
    public void notifyAllChanged() {
        notifyItemRangeChanged( 0,activity.updateInfoList.size() );
    }

    /**
     * Every row uses the same layout because viewType is not read. The row gets full-width,
     * wrap-content params.
     */
    public MyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_map_downloading_layout_no_progress, parent, false);
        view.setLayoutParams(wrapLayoutParams);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * Fills a recycled holder from the list entry at position. State text and start button follow
     * the first case that matches, in this order: a live transfer of this region, a pending update
     * reported by the service, a percent of 100, then the stored updating step.
     */
    public void bindHolder(MyViewHolder holder, int position) {
        currentInfo = activity.updateInfoList.get(position);
        holder.cityText.setText(currentInfo.getUrName());

        // The target version is turned into a decimal string and passed through the activity's
        // mapCarCode, and its result is what is shown.
        holder.versionText.setText(activity.mapCarCode(currentInfo.getToVersion() + ""));
        holder.sizeText.setText(formatSize(currentInfo.getUpdatePackageSize()));
        holder.collectionCheckBox.setChecked(activity.isFavorite(currentInfo.getUrId()));

        // urId 0 gets the taller row height and shows the extra allText label. Every other region
        // gets the short height, with that label removed from layout (GONE).
        if ( currentInfo.getUrId() == 0 ) {
            holder.itemLayout.setLayoutParams(largeLayoutParams);
            holder.allText.setVisibility(View.VISIBLE);
        } else {
            holder.itemLayout.setLayoutParams(smallLayoutParams);
            holder.allText.setVisibility(View.GONE);
        }

        // The transfer check comes first, so a region being transferred shows the transferring
        // text even when the service also says it needs an update.
        if ( isTransferring(currentInfo.getUrId()) ) {
            showTransferring(holder);
        } else if ( downloadService.needsUpdate(currentInfo) ) {
            // INVISIBLE hides the state text but keeps its space, and start is enabled so the
            // update can be requested.
            holder.stateText.setVisibility(View.INVISIBLE);
            holder.startButton.setEnabled(true);
        } else if ( currentInfo.getProgress().getPercent() == 100 ) {
            holder.stateText.setVisibility(View.VISIBLE);
            holder.stateText.setText(activity.getResources().getString(R.string.download_state_download_complete));
            holder.startButton.setEnabled(false);
        } else {
            // Steps 2 and 3 always disable start. A queued entry shows the waiting text; otherwise
            // step 2 shows downloading and step 3 shows paused. Step 1 is the only step that
            // enables start, and only when the region is neither queued nor reported by hasUpdate.
            switch ( currentInfo.getProgress().getUpdatingStep() ) {
                case 1: {
                    if ( downloadService.isInQueue(currentInfo.getUrId()) ) {
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_watting));
                        holder.startButton.setEnabled(false);
                    } else if ( downloadService.hasUpdate(currentInfo.getUrId()) ) {
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.startButton.setEnabled(false);
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_pause));
                    } else {
                        holder.stateText.setVisibility(View.INVISIBLE);
                        holder.startButton.setEnabled(true);
                    }
                    break;
                }
                case 2: {
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.startButton.setEnabled(false);
                    if ( downloadService.isInQueue(currentInfo.getUrId()) ) {
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_watting));
                    } else {
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_downloading));
                    }
                    break;
                }
                case 3: {
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.startButton.setEnabled(false);
                    if ( downloadService.isInQueue(currentInfo.getUrId()) ) {
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_watting));
                    } else {
                        holder.stateText.setText(activity.getResources().getString(R.string.download_state_pause));
                    }
                    break;
                }
                // Step 4 shows the same complete text as the 100 percent branch above.
                case 4: {
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.stateText.setText(activity.getResources().getString(R.string.download_state_download_complete));
                    holder.startButton.setEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * True only when the connection manager is transferring, its current urId is this one and its
     * progress has not reached 100. At 100 the row falls through to the download-state branches
     * instead.
     */
    public boolean isTransferring(int urId) {
        return MapConnectionManager.getInstance(activity).currentUrId == urId
                && MapConnectionManager.getInstance(activity).isTransfering()
                && MapConnectionManager.getInstance(activity).progress != 100;
    }

    private void showTransferring( MyViewHolder holder ) {
        holder.stateText.setVisibility(View.VISIBLE);
        holder.stateText.setText(activity.getResources().getString(R.string.transferring));
        holder.startButton.setEnabled(false);
    }

    @Override
    public int getItemCount() {
        // Zero rows while no service is bound, so bindHolder, which calls into downloadService,
        // never runs without one.
        return downloadService == null?
                0 :
                activity.updateInfoList.size();
    }

    /**
     * Holds one row's views and handles its favourite box and button clicks. The entry is looked
     * up by the holder's current adapter position at click time, not from a value stored at bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CheckBoxOnlyClick.OnCheckedClickListener {
        private TextView cityText;
        private TextView sizeText;
        private TextView versionText;
        private TextView stateText;
        private CheckBoxOnlyClick collectionCheckBox;
        private TextView startButton;
        private RelativeLayout itemLayout;
        private TextView allText;

        public MyViewHolder(View itemView) {
            super(itemView);
            cityText = (TextView) itemView.findViewById(R.id.tv_map_downloading_city);
            sizeText = (TextView) itemView.findViewById(R.id.tv_map_downloading_size);
            versionText = (TextView) itemView.findViewById(R.id.tv_map_downloading_version);
            stateText = (TextView) itemView.findViewById(R.id.tv_map_load_downloading_state1);
            collectionCheckBox = (CheckBoxOnlyClick) itemView.findViewById(R.id.map_load_downcheck_collection);
            startButton = (TextView) itemView.findViewById(R.id.btn_download_start);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.linear_map_downloading);
            allText = (TextView)itemView.findViewById(R.id.tv_map_downloading_all_1);
            // Here only the favourite box and the start button are wired to this holder.
            collectionCheckBox.setOnClickCheckedChangListener(this);
            startButton.setOnClickListener(this);
        }
        @Override
        public void onCheckedClick(CheckBoxOnlyClick checkBox, boolean isChecked) {
            // Checking adds the row's urId to the activity favourites and unchecking removes it;
            // bindHolder sets the box from isFavorite.
            switch ( checkBox.getId() ) {
                case R.id.map_load_downcheck_collection: {
                    if ( isChecked ) {
                        activity.addFavorite(activity.updateInfoList.get(getAdapterPosition()).getUrId());
                    } else {
                        activity.removeFavorite(activity.updateInfoList.get(getAdapterPosition()).getUrId());
                    }
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // A click on a holder that is removed or not yet laid out returns here, before any
            // list lookup with an invalid index.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // isThrottlePassed gates every action, so clicks are dropped while it returns false.
            if (NdsUpdateManager.isThrottlePassed()) {
                // Start and stop go to the service asynchronously. Delete and cancel both open the
                // activity's delete dialog, and the row's start button asks the activity to
                // request the download.
                switch (v.getId()) {
                    case R.id.bt_downloading_switch_start:
                        downloadService.startDownloadAsync(activity.updateInfoList.get(getAdapterPosition()));
                        break;
                    case R.id.bt_downloading_switch_stop:
                        downloadService.stopDownloadAsync(activity.updateInfoList.get(getAdapterPosition()));
                        break;
                    case R.id.btn_download_delete:
                    case R.id.bt_downloading_cancle:
                        activity.showDeleteDialog(activity.updateInfoList.get(getAdapterPosition()));
                        break;
                    case R.id.btn_download_start:
                        activity.requestDownload(activity.updateInfoList.get(getAdapterPosition()));
                        break;
                }
            }
        }
    }


    /**
     * Divides the byte count by 1048576.0 and prints two decimals plus M: 5242880 gives 5.00M,
     * 1572864 gives 1.50M, 0 gives 0.00M.
     */
    public String formatSize(int size) {
        return sizeFormat.format(size / 1048576.0) + "M";
    }

    /**
     * Writes the step and percent into the first entry with this urId and redraws just that row.
     * Speed is only written when positive, so a zero or negative report keeps the last stored
     * speed. An unknown urId changes nothing.
     */
    public void updateProgress(int urId, int step, int progress, int speed) {
        int index = -1;
        for (int i = 0; i < activity.updateInfoList.size(); i++) {
            if (urId == activity.updateInfoList.get(i).getUrId()) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            activity.updateInfoList.get(index).getProgress().setUpdatingStep(step);
            activity.updateInfoList.get(index).getProgress().setPercent(progress);
            if (speed > 0) {
                activity.updateInfoList.get(index).getProgress().setSpeed(speed);
            }
            notifyItemChanged(index);
        }
    }

    @Override
    public void onProgress(int urId, int step, int percent, int speed, int errorCode) {
    }

    @Override
    public void onStatusChanged(Mu_UrUpdateInfo info) {
        updateProgress(info.getUrId(), info.getProgress().getUpdatingStep(), info.getProgress().getPercent(), info.getProgress().getSpeed());
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
