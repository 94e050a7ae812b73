/*
 * Shows the detail page for one place and lets the user favorite it, send it to the car (or return
 * it as an address), share it, dial its number and see its first photo. onCreate finds the views,
 * binds the listeners, loads the data and then refreshes the UI, in that order. The
 * "intent_detail" extra chooses whether the place arrives as a send-to-car record (1), a favorite
 * (2) or a bare PoiInfo (3), and each of these fills favoriteItem and poiModel for refreshUi.
 * Favorite status on favoriteItem switches between 4 and 5, matched by the icon and by a row in
 * the favorites table keyed by date. A background BitmapLoadTask loads the photo into the shared
 * bitmap field, which the share action also reads.
 */
package com.priratia.svwentrynaviapp.poisendtocar.sendtocar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.share.model.ShareInfo;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.ListDialog;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FDInformationActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ImageView backButton;
    private ImageView shareButton;

    private RelativeLayout shareTitleLayout;
    private TextView poiNameView;
    private LinearLayout modifiedNameLayout;
    private TextView modifiedNameView;
    private TextView typeView;
    private RelativeLayout locationLayout;
    private TextView addressView;
    private LinearLayout phoneLayout;
    private TextView telView;
    private RelativeLayout sendToCarButton;
    private RelativeLayout favoriteButton;

    private ImageView sendIcon;
    private ImageView favoriteIcon;

    private TextView sendToCarText;
    private TextView favoriteText;

    private ImageView photoView;
    private RelativeLayout photosLayout;

    private TextView titleView;

    /**
     * Loaded from the favorites table once in loadIntentData; it is used for matching and for the
     * 500-entry limit.
     */
    private List<FavoritesModel> favorites = new ArrayList<>();
    /**
     * Defaults to 0 when the extra is missing; then no model is loaded and refreshUi changes
     * nothing.
     */
    private int intentType;

    /**
     * Wraps the shown place; its status (4 or 5) drives the favorite icon and the toggle in
     * onClick.
     */
    private FavoritesModel favoriteItem;
    private PoiSendToCarModel sendToCarData;
    private PoiInfo poiModel;
    /**
     * When true, the send button returns the place as the activity result instead of sending it to
     * the car.
     */
    private boolean aboutCalendar = false;

    /**
     * Written on the task's background thread and read by the share action on the UI thread.
     */
    private Bitmap bitmap;
    private BitmapLoadTask photoTask;
    private ShareInfo shareContent;

    /**
     * Time of the last send-to-car request, used to ignore repeat clicks within one second.
     */
    private long lastDialTime = 0;
    private ListDialog callDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdinformation_layout);
        context = FDInformationActivity.this;

        // Listeners are bound before the data loads, and refreshUi needs poiModel and
        // favoriteItem, which loadIntentData fills.
        initViews();
        bindClickListeners();
        loadIntentData();
        refreshUi();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_details_back);
        shareButton = (ImageView) findViewById(R.id.btn_details_share);
        shareTitleLayout = (RelativeLayout) findViewById(R.id.share_title);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) shareTitleLayout.getLayoutParams();
        // The top margin equals the status bar height, so the title bar sits below the status bar.
        titleParams.setMargins(0, CommonUtils2.getStatusBarHeight(context), 0, 0);
        shareTitleLayout.setLayoutParams(titleParams);
        poiNameView = (TextView) findViewById(R.id.tv_details_poiname);
        modifiedNameLayout = (LinearLayout) findViewById(R.id.ll_details_modifiedname);
        modifiedNameView = (TextView) findViewById(R.id.tv_details_modifiedname);
        typeView = (TextView) findViewById(R.id.tv_details_type);
        locationLayout = (RelativeLayout) findViewById(R.id.ll_details_location);
        addressView = (TextView) findViewById(R.id.tv_details_dlocation);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_details_phone);
        telView = (TextView) findViewById(R.id.tv_details_tel);
        sendToCarButton = (RelativeLayout) findViewById(R.id.btn_details_sandtocar);
        sendIcon = (ImageView) findViewById(R.id.img_details_sendtocar);
        sendToCarText = (TextView) findViewById(R.id.tv_details_sendtocar);
        favoriteButton = (RelativeLayout) findViewById(R.id.btn_details_favorite);
        favoriteIcon = (ImageView) findViewById(R.id.img_details_favorite);
        favoriteText = (TextView) findViewById(R.id.tv_details_favorite);
        photoView = (ImageView) findViewById(R.id.img_details_photos);
        photosLayout = (RelativeLayout) findViewById(R.id.ll_details_photos);
        titleView = (TextView) findViewById(R.id.tv_details_title);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        sendToCarButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
    }

    private void loadIntentData() {
        aboutCalendar = getIntent().getBooleanExtra("aboutCalendar", false);
        intentType = getIntent().getIntExtra("intent_detail", 0);
        favorites = NaviDatabaseHelper.getInstance(context).queryFavorites("FavoritesTable");

        switch (intentType) {
            case 1: {
                sendToCarData = (PoiSendToCarModel) getIntent().getSerializableExtra("sendtoCarData");
                if (favorites != null && favorites.size() > 0) {
                    // This looks for a stored favorite at the same coordinates as the send-to-car
                    // record.
                    favoriteItem = findFavoriteBySendToCar(sendToCarData);
                    if(favoriteItem != null){
                        poiModel = favoriteItem.getPoiModel();
                        // A named match is written back to the send record. Otherwise a new
                        // favorite with status 5 is built from the record, since one already
                        // exists at those coordinates.
                        if (!CommonUtils2.isNullOrEmpty(poiModel.getName())) {
                            if (CommonUtils2.isNullOrEmpty(poiModel.getAddress()) && CommonUtils2.isNullOrEmpty(poiModel.getType())){
                                favoriteItem = MapUtil.toFavoriteFromRecord(sendToCarData, 5);
                            }else{
                                // With intentType 1 this updates the send-to-car row using the
                                // favorite's data and the record's original send time and status.
                                saveFavoriteRecord(favoriteItem);
                            }
                        }else{
                            favoriteItem = MapUtil.toFavoriteFromRecord(sendToCarData, 5);
                        }
                    }
                }
                // No stored favorite matched, so the place is wrapped with status 4 (not
                // favorited).
                if (null == favoriteItem) {
                    //二者都找不到，封装一个新的
                    favoriteItem = MapUtil.toFavoriteFromRecord(sendToCarData, 4);
                }
                poiModel = favoriteItem.getPoiModel();
            }
            break;
            case 2: {
                // The favorite is taken as passed; the favorites list loaded above is not used in
                // this case.
                favoriteItem = (FavoritesModel) getIntent().getSerializableExtra("favoriteData");
                poiModel = favoriteItem.getPoiModel();
            }
            break;
            case 3: {
                poiModel = (PoiInfo) getIntent().getSerializableExtra("poiData");
                //查找和poiModel一样的poi
                if (favorites != null && favorites.size() > 0) {
                    // findFavoriteByPoi also assigns favoriteItem itself, so the result is stored
                    // either way.
                    favoriteItem = findFavoriteByPoi(poiModel);
                }
                if (null == favoriteItem) {
                    //未收藏
                    favoriteItem = MapUtil.toFavoriteRecord(poiModel, 4);
                }
            }
            break;
        }
    }

    /**
     * Only the case 1 path in loadIntentData calls this; case 2 would update the favorite row, and
     * any other value does nothing.
     */
    private void saveFavoriteRecord(FavoritesModel item) {
        switch (intentType) {
            case 1:
                NaviDatabaseHelper.getInstance(context).updateSendToCar(MapUtil.toSendRecord(item, sendToCarData.getSendTime(), sendToCarData.getSendStatus()));
                break;
            case 2:
                NaviDatabaseHelper.getInstance(context).updateFavorite(item);
                break;
            default:
                break;
        }
    }

    /**
     * Coordinates are compared as strings: String.valueOf(31.2) is "31.2", which matches a stored
     * "31.2" but not "31.20". The method returns the first match that has no name, or that has the
     * same name plus an address or a type, and null if none.
     */
    private FavoritesModel findFavoriteBySendToCar(PoiSendToCarModel source) {
        for (int i = 0; i < favorites.size(); i++) {
            if (String.valueOf(source.getPoiModel().getLocation().getLatitude()).equals(favorites.get(i).getLatitude())
                    && String.valueOf(source.getPoiModel().getLocation().getLongitude()).equals(favorites.get(i).getLongitude())) {
                if (CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getName())) {
                    return favorites.get(i);
                }
                if (favorites.get(i).getPoiModel().getName().equals(source.getPoiModel().getName()) &&
                        (!CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getAddress())
                                || !CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getType()))) {
                    return favorites.get(i);
                }
            }
        }
        return null;
    }

    /**
     * This uses the same string comparison of coordinates, but accepts only a named entry that has
     * an address or a type; the name is not compared with the source.
     */
    private FavoritesModel findFavoriteByPoi(PoiInfo source) {
        for (int i = 0; i < favorites.size(); i++) {
            if (String.valueOf(source.getLocation().getLatitude()).equals(favorites.get(i).getLatitude())
                    && String.valueOf(source.getLocation().getLongitude()).equals(favorites.get(i).getLongitude())) {
                if (!CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getName())) {
                    if (!CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getAddress())
                            || !CommonUtils2.isNullOrEmpty(favorites.get(i).getPoiModel().getType())) {
                        this.favoriteItem = favorites.get(i);
                        return this.favoriteItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Name and address are written only when the view is empty or still shows its placeholder, so
     * a repeat call never overwrites other text there.
     */
    private void refreshUi() {
        if (null != poiModel) {
            //name
            if (CommonUtils2.isNullOrEmpty(poiNameView.getText().toString())) {
                if (!CommonUtils2.isNullOrEmpty(poiModel.getName())) {
                    poiNameView.setText(poiModel.getName());
                } else {
                    poiNameView.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                }
            } else {
                //均为空确显示长按添加地点名称的情况
                if (CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2).equals(poiNameView.getText().toString())) {
                    if (!CommonUtils2.isNullOrEmpty(poiModel.getName())) {
                        poiNameView.setText(poiModel.getName());
                    } else {
                        poiNameView.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                    }
                }
            }
            //address
            if (CommonUtils2.isNullOrEmpty(addressView.getText().toString())) {
                if (!CommonUtils2.isNullOrEmpty(poiModel.getAddress())) {
                    addressView.setText(poiModel.getAddress());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(poiModel.getType())) {
                        locationLayout.setVisibility(View.GONE);
                    } else {
                        locationLayout.setVisibility(View.VISIBLE);
                        addressView.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address));
                    }
                }
            } else {
                //均为空确显示长按添加地址的情况
                if (CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Address).equals(addressView.getText().toString())) {
                    if (!CommonUtils2.isNullOrEmpty(poiModel.getAddress())) {
                        addressView.setText(poiModel.getAddress());
                    } else {
                        if (!CommonUtils2.isNullOrEmpty(poiModel.getType())) {
                            locationLayout.setVisibility(View.GONE);
                        } else {
                            locationLayout.setVisibility(View.VISIBLE);
                            addressView.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text1));
                        }
                    }
                }
            }
            //type
            if (CommonUtils2.isNullOrEmpty(poiModel.getType())) {
                typeView.setVisibility(View.GONE);
            } else {
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(poiModel.getType());
            }
            //modifiedName
            if (CommonUtils2.isNullOrEmpty(favoriteItem.getModifyName())) {
                modifiedNameLayout.setVisibility(View.GONE);
            } else {
                modifiedNameLayout.setVisibility(View.VISIBLE);
                modifiedNameView.setText(favoriteItem.getModifyName());
            }
            //tel
            if (CommonUtils2.isNullOrEmpty(poiModel.getTel())) {
                telView.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
            } else {
                telView.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                // Several numbers are stored separated by ";", so "123;456" is shown as "123 456"
                // while dialPhone splits the raw value.
                String tel = poiModel.getTel().replace(";", " ");
                telView.setText(tel);
            }
            //favorite
            updateFavoriteIcon(favoriteItem.getFavoriteStatus());
            //share
            if (CommonUtils2.isNullOrEmpty(poiModel.getPoiId())) {
                if (null == poiModel.getLocation()) {
                    shareButton.setEnabled(false);
                } else {
                    shareButton.setEnabled(true);
                }
            } else {
                shareButton.setEnabled(true);
            }
            //sendToCar or setasaddress
            if (aboutCalendar) {
                sendToCarText.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_SEARCH_ADDRESS_Setasaddress));
                sendIcon.setImageResource(R.drawable.btn_asaddress_sw);
            } else {
                sendToCarText.setText(CommonUtils2.getString2(FDInformationActivity.this, R.string.LANG_POI_DETAILS_MODIFY_NAME_SendtoCar));
                sendIcon.setImageResource(R.drawable.btn_sendtocar_sw);
            }
            //photo
            if (null != poiModel.getImages()) {
                Logger.logError("FDInformationActivityTag", "favoriteData.getPhotoList():" + poiModel.getImages().size());
                if (poiModel.getImages().size() > 0) {
                    if (!CommonUtils2.isNullOrEmpty(poiModel.getImages().get(0).getUrl())) {
                        photosLayout.setVisibility(View.VISIBLE);
                        try {
                            String[] urls = new String[1];
                            urls[0] = poiModel.getImages().get(0).getUrl();
                            cancelPhotoTask();
                            photoTask = (BitmapLoadTask) new BitmapLoadTask(poiModel.getImages().get(0).getUrl()).execute(urls);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("FDInformationActivityTag", e.toString());
                        }
                    } else {
                        photosLayout.setVisibility(View.GONE);
                    }
                } else {
                    photosLayout.setVisibility(View.GONE);
                }
            } else {
                photosLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 打开拨号界面，多个号码时先弹框选择
     */
    private void dialPhone() {
        // For "123;456" the dialog offers two entries, and the chosen index picks the number. A
        // single number opens the dialer directly; ACTION_DIAL fills in the number without placing
        // the call.
        if (poiModel.getTel().toString().contains(";")) {
            final String[] phones = poiModel.getTel().toString().split(";");
            ListDialog.ChoiceListener call = new ListDialog.ChoiceListener() {

                @Override
                public void onItemSelected(int which) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones[which]));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    FDInformationActivity.this.startActivity(intent);
                }
            };
            callDialog = new ListDialog(context, R.style.CommonDialog, phones, CommonUtils2.getString2(FDInformationActivity.this, R.string.cancle), call);
            callDialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + poiModel.getTel()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Type 2 callers get the possibly changed favorite status and date back as result 1.
            if (intentType == 2) {
                //favorite
                Intent intent = new Intent();
                intent.putExtra("isfavorite", favoriteItem.getFavoriteStatus());
                intent.putExtra("date", favoriteItem.getDate());
                setResult(1, intent);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // back
            case R.id.btn_details_back: {
                // This returns the same result as the back key, so both ways of leaving report the
                // favorite state.
                if (intentType == 2) {
                    Intent intent = new Intent();
                    intent.putExtra("isfavorite", favoriteItem.getFavoriteStatus());
                    intent.putExtra("date", favoriteItem.getDate());
                    setResult(1, intent);
                }
                finish();
            }
            break;
            // favorite
            case R.id.btn_details_favorite: {
                // Status 4 adds the favorite unless the count loaded in loadIntentData is already
                // 500 or more. The date set to now becomes the key later used to delete the row.
                if (favoriteItem.getFavoriteStatus() == 4) {
                    if (null != favorites && favorites.size() >= 500) {
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ADD_FAVORITE_TOAST2_Text));
                    } else {
                        favoriteItem.setDate(System.currentTimeMillis());
                        favoriteItem.setFavoriteStatus(5);
                        NaviDatabaseHelper.getInstance(context).insertFavorite(favoriteItem, "FavoritesTable");
                        updateFavoriteIcon(5);
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ADD_FAVORITE_TOAST1_Text));
                    }
                } else if (favoriteItem.getFavoriteStatus() == 5) {
                    // The row is removed by matching its date column against the date written as a
                    // string.
                    NaviDatabaseHelper.getInstance(context).deleteByColumn("FavoritesTable", "date", favoriteItem.getDate() + "");
                    favoriteItem.setFavoriteStatus(4);
                    updateFavoriteIcon(4);
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ADD_FAVORITE_TOAST3_Text));
                }
            }
            break;
            // sendToCar
            case R.id.btn_details_sandtocar: {
                // In address-picking mode the place is returned as result 1 and the page closes
                // without sending.
                if (aboutCalendar) {
                    Intent intent = new Intent();
                    intent.putExtra("poiData", poiModel);
                    setResult(1, intent);
                    finish();
                } else {
                    // Clicks within 1000 ms of the last send are only logged: clicks at 0 ms and
                    // 600 ms send once, and a third click at 1200 ms sends again. Each record
                    // carries the current time and status 3.
                    if (System.currentTimeMillis() - lastDialTime > 1000) {
                        CarSendManager.getInstance().sendToCar(MapUtil.toSendRecord(favoriteItem, System.currentTimeMillis(), 3), context, ConnectManager.getInstantiation().getBinder(context));
                        lastDialTime = System.currentTimeMillis();
                    } else {
                        Logger.logError("POISTCManager", "点太快了...");
                    }
                }
            }
            break;
            // share
            case R.id.btn_details_share: {
                // The name (or its placeholder) goes to setUrl, the address to setTitle and the
                // phone to setLocation. The link uses the poi id when present, otherwise longitude
                // then latitude.
                shareContent = new ShareInfo();
                if (!CommonUtils2.isNullOrEmpty(poiModel.getName())) {
                    shareContent.setUrl(poiModel.getName());
                } else {
                    shareContent.setUrl(CommonUtils2.getString2(context, R.string.LANG_PICK_UP_OR_LONG_PRESS_Text2));
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getAddress())) {
                    shareContent.setTitle(poiModel.getAddress());
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getTel())) {
                    shareContent.setLocation(poiModel.getTel());
                }
                if (!CommonUtils2.isNullOrEmpty(poiModel.getPoiId())) {
                    shareContent.setContent("http://telematics.autonavi.com/entrynavi/poisharing?source=fvw&amaplink=http://m.amap.com/?pid=" + poiModel.getPoiId() + "&channel=Daimler&sign=YOUR_POI_SIGN");
                } else {
                    if (null != poiModel.getLocation()) {
                        shareContent.setContent("http://telematics.autonavi.com/entrynavi/poisharing?source=fvw&amaplink=http://uri.amap.com/marker?position="
                                + poiModel.getLocation().getLongitude() + "," + poiModel.getLocation().getLatitude() + "&name=" + "&src=entry_fvw&callnative=1&channel=autonavi&sign=YOUR_MARKER_SIGN");
                    }
                }
                // The thumbnail is attached only if the photo has already loaded; otherwise
                // BitmapLoadTask attaches it on arrival and shows the dialog again.
                if (null != bitmap) {
                    shareContent.setThumbnail(bitmap);
                }
                showDialog(shareButton, shareContent);
            }
            break;
            // tel
            case R.id.ll_details_phone: {
                dialPhone();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Values other than 4 and 5 leave the icon as it is.
     */
    private void updateFavoriteIcon(int favoriteStatus) {
        if (favoriteStatus == 5) {
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorite_y));
        } else if (favoriteStatus == 4) {
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorite_n));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelPhotoTask();
    }

    /**
     * cancel(true) may interrupt the download, and clearing the field makes later calls do
     * nothing.
     */
    private void cancelPhotoTask() {
        if (null != photoTask) {
            if (!photoTask.isCancelled()) {
                photoTask.cancel(true);
            }
            photoTask = null;
        }
    }

    /**
     * Downloads from the url given to the constructor on a background thread, decodes it into the
     * activity's bitmap field and hands display to the UI thread through publishProgress.
     */
    public class BitmapLoadTask extends AsyncTask<String, Void, Void> {
        String url;

        public BitmapLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                InputStream input = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(input);
                if (null != bitmap) {
                    // Progress is published only on a successful decode, so a failed download
                    // leaves the photo view untouched.
                    publishProgress();
                }
            } catch (Exception e) {
                // Any network or decode failure is only printed and the task ends with the bitmap
                // unchanged.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            showBitmap(values);
        }

        public void showBitmap(Void... values) {
            // A cancelled task shows nothing. If the user opened sharing before the photo arrived,
            // the thumbnail is added and the share dialog is shown again.
            if (!isCancelled()) {
                if (null != bitmap) {
                    Logger.logError("sharePopWindow", "bitmap.size " + bitmap.getAllocationByteCount());
                    photoView.setImageBitmap(bitmap);
                    if (null != shareContent) {
                        shareContent.setThumbnail(bitmap);
                        showDialog(shareButton, shareContent);
                    }
                }
            }
        }
    }
}
