/*
 * Shows a walking route as a scrollable list of step rows, with start and end names and a time and
 * distance summary, all taken from the launching intent. onCreate sets the context, reads the
 * extras, builds the rows through RouteTextBuilder, binds views and listeners, and then fills
 * them. loadIntentData needs context to be set already, and populateViews needs both the data and
 * the bound views. Tapping a row opens DetailRouteItemActivity, and the start button checks
 * network, GPS and write-settings permission before it opens LastMileNaviActivity. Both child
 * screens are started for a result, and a result code of 1 that carries data makes this screen
 * return 1 and finish, so the signal passes up the stack.
 */
package com.priratia.svwentrynaviapp.lastmile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.WalkStep;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.guidance.RouteTextBuilder;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.NetworkUtils;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import java.util.List;
import java.util.Map;

public class DetailRouteListActivity extends BaseActivity implements View.OnClickListener {
    private String startName;
    private String endName;
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * Display rows as built by RouteTextBuilder. The adapter reads each map's "text" entry as a
     * list of CharSequence and its optional "icon" entry as a turn type.
     */
    private List<Map<String, Object>> walkSteps;
    /**
     * Summary string from the "result" extra. populateViews shows the part before the first comma
     * as time and the part after it as distance.
     */
    private String result;

    private TextView startText;
    private TextView endText;

    private ImageView resultFrame;
    private TextView timeText;
    private TextView distanceText;
    private Button startNaviButton;

    private ListView routeList;
    private ImageView backButton;
    private Context context;
    private String logTag = "DetailRouteListActivityTag";

    private RouteStepAdapter adapter;

    /**
     * Kept so that a GPS dialog already on screen can be dismissed before a new one replaces it.
     */
    private ConfirmDialog gpsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_route);

        // Must be set before loadIntentData, which passes context to RouteTextBuilder.
        context = this;
        loadIntentData();
        bindViews();
        setListeners();

        populateViews();
    }

    private void loadIntentData() {
        startName = getIntent().getStringExtra("start");
        endName = getIntent().getStringExtra("end");
        startLatLng = getIntent().getParcelableExtra("startLatlng");
        endLatLng = getIntent().getParcelableExtra("endLatlng");
        // The rows are built here from the sent steps, as the detail page builds its own.
        walkSteps = RouteTextBuilder.buildRouteTexts(getIntent().<WalkStep>getParcelableArrayListExtra("walkSteps_old"), context, startLatLng, endName, endLatLng, false);
        result = getIntent().getStringExtra("result");
        // Logs the row count only when rows were built.
        if (walkSteps != null) {
            Logger.logError(logTag, "getData " + walkSteps.size() + " " + startName + " " + endName);
        }
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.btn_route_back);
        startText = (TextView) findViewById(R.id.tv_routetitle_start);
        endText = (TextView) findViewById(R.id.tv_routetitle_end);
        timeText = (TextView) findViewById(R.id.tv_detail_result_time);
        resultFrame = (ImageView) findViewById(R.id.img_lmn_routelist_frame);
        distanceText = (TextView) findViewById(R.id.tv_detail_result_distance);
        startNaviButton = (Button) findViewById(R.id.btn_detail_startnavi);
        routeList = (ListView) findViewById(R.id.lv_detail_route);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        startNaviButton.setOnClickListener(this);
        routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // 跳转到详情页
                Intent mIntent = new Intent();
                // The detail page builds its texts from "walkSteps_old" and the end name, not from
                // the displayed walkSteps. The tapped position is sent as "item".
                mIntent.putExtra("end", endName);
                mIntent.putExtra("item", position);
                mIntent.putParcelableArrayListExtra("walkSteps_old", getIntent().<WalkStep>getParcelableArrayListExtra("walkSteps_old"));
                mIntent.putExtra("startLatlng", startLatLng);
                mIntent.putExtra("endLatlng", endLatLng);
                mIntent.setClass(context, DetailRouteItemActivity.class);
                // Request code 0 is never checked later, because onActivityResult acts on the
                // result code alone.
                startActivityForResult(mIntent, 0);
            }
        });
    }

    private void populateViews() {
        if (!CommonUtils2.isNullOrEmpty(startName)) {
            startText.setText(startName);
        }
        if (!CommonUtils2.isNullOrEmpty(endName)) {
            endText.setText(endName);
        }
        // The summary must hold at least one comma. For "5 min,400 m" the time view gets "5 min"
        // and the distance view gets "400 m". With no summary, the whole frame is hidden instead.
        if (!CommonUtils2.isNullOrEmpty(result)) {
            timeText.setText(result.split(",")[0]);
            distanceText.setText(result.split(",")[1]);
            resultFrame.setVisibility(View.VISIBLE);
        } else {
            resultFrame.setVisibility(View.GONE);
        }

        // With no rows the list is hidden and no adapter is created, so adapter stays null.
        if (walkSteps.size() == 0) {
            routeList.setVisibility(View.GONE);
        } else {
            routeList.setVisibility(View.VISIBLE);
            adapter = new RouteStepAdapter(context, walkSteps);
            routeList.setAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry an Intent are examined. LastMileNaviActivity sends
        // RESULT_FIRST_USER, which equals 1, together with an empty Intent.
        if (data != null) {
            switch (resultCode) {
                case 1: {
                    Logger.logError(logTag, "到达目的地后 界面返回3");
                    // Passes the same code 1 up to this screen's own caller, again with a non-null
                    // Intent so that the caller's data check also passes.
                    setResult(1, new Intent());
                    finish();
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Checks run in order. With no network, a toast is shown and nothing else happens.
            // With GPS off, the settings dialog is shown. Otherwise navigation starts only if
            // requestWriteSettings returns true.
            case R.id.btn_detail_startnavi: {
                // 判断网络，跳转到NaviActivity
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
                    return;
                }
                if (!CommonUtils2.isGpsEnabled(context)) {
                    showGpsDialog();
                } else {
                    if (CommonUtils2.requestWriteSettings(context,this)){
                        Intent intent = new Intent();
                        intent.setClass(context, LastMileNaviActivity.class);
                        intent.putExtra("startLatlng", startLatLng);
                        intent.putExtra("endLatlng", endLatLng);
                        // Started for a result so that the arrival result reaches onActivityResult
                        // and closes this screen as well.
                        startActivityForResult(intent, 0);
                    }
                }
            }
            break;

            case R.id.btn_route_back: {
                finish();
            }
            break;

            default:
                break;
        }
    }

    private void showGpsDialog() {
        // Any earlier dialog held in gpsDialog is dismissed before the field is pointed at a new
        // one, so two dialogs do not stack.
        CommonUtils2.dismissDialog(gpsDialog);
        ConfirmDialog.ConfirmListener gpsListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings. Nothing rechecks GPS on return, so the user
                // taps start again afterwards.
                startActivityForResult(settingIntent, 0);
            }

            @Override
            public void onCancel() {
            }
        };
        gpsDialog = new ConfirmDialog(context, R.style.CommonDialog, CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Text), CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_Cancel), CommonUtils2.getString2(context, R.string.LANG_GPS_MSG_OK), gpsListener);
        gpsDialog.show();
    }

    /**
     * Adapts the built rows, one list item per map, and reuses item views through the ViewHolder
     * stored as each view's tag.
     */
    private class RouteStepAdapter extends BaseAdapter {
        private Context context;
        private List<Map<String, Object>> steps;

        public RouteStepAdapter(Context context, List<Map<String, Object>> steps) {
            this.context = context;
            this.steps = steps;
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int i) {
            return steps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new item view is inflated and given a holder only when no view is offered for
            // reuse. Otherwise the holder comes from the recycled view's tag.
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (mInflater != null) {
                    view = mInflater.inflate(R.layout.item_detailroute_layout, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) view.findViewById(R.id.img_detailroute_icon);
                    holder.text = (TextView) view.findViewById(R.id.tv_detailroute_details);
                    view.setTag(holder);
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // All text fragments of a row are joined in list order, keeping their spans, before
            // any default text is added.
            List<CharSequence> texts = (List<CharSequence>) steps.get(i).get("text");
            SpannableStringBuilder styledText = new SpannableStringBuilder();
            for (int j = 0; j < texts.size(); j++) {
                styledText.append(texts.get(j));
            }
            if (steps.get(i).get("icon") == null) {
                // 若获取到步行方案无具体转弯指令，图标默认为直行
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.dir3_s));
                SpannableString additionalText = new SpannableString(" 直行");
                // Both spans cover the whole added text, so " 直行" shows in white at 1.2 times the
                // row's text size.
                additionalText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, additionalText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                additionalText.setSpan(new RelativeSizeSpan(1.2f), 0, additionalText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                styledText.append(additionalText);
            } else {
                // 若具有转弯指令，根据指令类型获取详情页对应的指令图标
                holder.icon.setImageDrawable(getResources().getDrawable(MapUtil.getTurnIcon(steps.get(i).get("icon").toString(), false)));
            }
            holder.text.setText(styledText);
            return view;
        }

        /**
         * Kept as a field rather than a local. getView sets it from the new or recycled view
         * before filling the row.
         */
        private ViewHolder holder;

        private class ViewHolder {
            private ImageView icon;
            private TextView text;
        }
    }
}
