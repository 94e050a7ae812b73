/*
 * Shows a bottom popup grid of share targets and sends a ShareInfo through the one the user taps.
 * The constructor builds the share text from the data, registers the WeChat API, and builds
 * parallel label and icon arrays: two WeChat entries first, only when the app is installed, then
 * SMS and mail. It then wraps those entries in ShareItems for ShareGridAdapter and inflates the
 * popup. showAtLocation2 dims the activity and shows the window, and the dismiss listener restores
 * full opacity. A tap matches the tapped label against the localized strings, runs the matching
 * share method and then dismisses the popup.
 */
package com.priratia.svwentrynaviapp.share.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.share.model.ShareInfo;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class SharePopWindow extends PopupWindow {

    /**
     * Used for resources, system services, the window opacity and launching share intents;
     * fillShareText reads the locale from it, so it must be set before that runs.
     */
    private Activity activity;

    private ShareGridAdapter gridAdapter;

    private String TAG = "SharePopWindow";

    private GridView gridView;

    private List<ShareItem> shareItems;

    private ShareItem shareItem;

    /**
     * Starts at 2 for SMS and mail, and initShareItems adds 2 when WeChat is installed; the result
     * sizes both arrays.
     */
    private int shareCount = 2;

    /**
     * Parallel to shareIcons: one index is one grid entry, and the order matches grid positions,
     * so onShareItemClick can index it by the tapped position.
     */
    private String[] shareLabels = null;

    private int[] shareIcons = null;

    /**
     * Set by showGrid: true in portrait, false in landscape, where the grid gets a fixed width.
     */
    public boolean fullScreen = true;

    private ShareInfo shareData = null;

    /**
     * Built by fillShareText from title and location, with a locale-dependent default, and sent as
     * the WeChat message description.
     */
    private String description = null; //分享链接的描述

    /**
     * The non-empty url, title, location and content joined with commas; used as the SMS body and
     * the mail text.
     */
    private String shareText = "";

    /**
     * Created in the constructor before initShareItems, which asks it whether WeChat is installed.
     */
    private IWXAPI wxApi = null;

    /**
     * Grid item click listener
     */
    class ShareItemClickListener implements AdapterView.OnItemClickListener
    {

        /**
         * After a share method already dismissed the popup for lack of network, the second dismiss
         * does nothing because dismissPopup checks isShowing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            SharePopWindow.this.onShareItemClick(position);
            SharePopWindow.this.dismissPopup(SharePopWindow.this);
        }
    }
    /**
     * Rebuilds shareText and description for the new data; the grid entries stay as they were.
     */
    public void setShareData(ShareInfo shareData){
        this.shareData = shareData;
        fillShareText(shareData);
    }

    /**
     * Appends each non-empty part in order, so with url "u", no title, location "L" and content
     * "c", shareText is "u,L,c" and description is "L".
     */
    private void fillShareText(ShareInfo data){
        // Both are reset first so that a second call through setShareData does not append to the
        // previous text.
        shareText = "";
        description = null;
        if(!CommonUtils2.isNullOrEmpty(data.getUrl())) {
            shareText = data.getUrl();
        }
        if(!CommonUtils2.isNullOrEmpty(data.getTitle())) {
            if(!CommonUtils2.isNullOrEmpty(shareText)){
                shareText += "," + data.getTitle();
            }
            else {
                shareText = data.getTitle();
            }
            description = data.getTitle();
        }
        if(!CommonUtils2.isNullOrEmpty(data.getLocation())) {
            if(!CommonUtils2.isNullOrEmpty(shareText)){
                shareText += "," + data.getLocation();
            }
            else {
                shareText = data.getLocation();
            }
            if(!CommonUtils2.isNullOrEmpty(description)){
                description += "," + data.getLocation();
            }
            else{
                description = data.getLocation();
            }
        }
        // The default is used only when both title and location are empty; it is English when
        // isNotChineseLocale reports true.
        if(CommonUtils2.isNullOrEmpty(description)){
            if(CommonUtils2.isNotChineseLocale(activity))
            {
                description = "Click to view location";
            }
            else
            {
                description = "点击查看位置";
            }
        }
        // Content goes into shareText only, never into description.
        if(!CommonUtils2.isNullOrEmpty(data.getContent())) {
            if(!CommonUtils2.isNullOrEmpty(shareText)){
                shareText += "," + data.getContent();
            }
            else {
                shareText = data.getContent();
            }
        }
    }
    /**
     * Construction method
     */
    public SharePopWindow(final Activity activity ,ShareInfo shareData) {

        // Order matters: activity before fillShareText, wxApi before initShareItems, the arrays
        // before buildGridAdapter, and shareItems before showGrid, which sizes the landscape grid
        // from shareItems.size().
        this.activity = activity;
        this.shareData = shareData;
        fillShareText(shareData);
        wxApi = WXAPIFactory.createWXAPI(this.activity, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        initShareItems();
        buildGridAdapter();
        showGrid();
    }

    /**
     * Makes one ShareItem per label, with the icon at the same index; initShareItems gives both
     * arrays the same length.
     */
    private void buildGridAdapter() {

        gridAdapter = new ShareGridAdapter(activity);

        shareItems = new ArrayList<ShareItem>();
        for (int i = 0; i < shareLabels.length; i++)
        {
            shareItem = new ShareItem();
            shareItem.setLabel(shareLabels[i]);
            shareItem.setIconRes(shareIcons[i]);
            shareItems.add(shareItem);
        }
        gridAdapter.setItems(shareItems);
    }

    /**
     * Inflates the popup layout, sizes the grid for the current orientation, and sets the window's
     * size, focus, background, animation and dismiss handling.
     */
    public void showGrid() {
        Logger.logDebug(TAG, "initGridView start");

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When no inflater comes back, none of the window setup runs and gridView stays null.
        if (null != inflater) {
            View view = inflater.inflate(R.layout.layout_popwindow, null);
            gridView = (GridView) view.findViewById(R.id.layout_gradeview);
            // 横屏特殊处理
            if (!isPortrait(activity)) {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                float density = dm.density;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (density * (100 * shareItems.size())), LinearLayout.LayoutParams.MATCH_PARENT);
                gridView.setLayoutParams(params);
                gridView.setStretchMode(GridView.NO_STRETCH);
                fullScreen = false;
            } else {
                fullScreen = true;
            }

            gridView.setOnItemClickListener(new ShareItemClickListener());
            setContentView(view);
            // The window spans the full width and is only as tall as its content.
            setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            // A mostly opaque black background; the alpha byte is b0.
            setBackgroundDrawable(new ColorDrawable(0xb0000000));
            setAnimationStyle(R.style.mypopwindow_anim_style);
            gridView.setAdapter(gridAdapter);
            // Restores the opacity that showAtLocation2 lowered to 0.5, whatever way the popup
            // closes.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    Logger.logDebug(TAG, "initGridView popWindow消失");
                    // 恢复Activity窗口的透明度
                    WindowManager.LayoutParams lp = SharePopWindow.this.activity.getWindow().getAttributes();
                    lp.alpha = 1f;
                    SharePopWindow.this.activity.getWindow().setAttributes(lp);
                }
            });
        }

        Logger.logDebug(TAG, "initGridView over");
    }

    /**
     * Finds the action by comparing the tapped label with each localized string in turn, using
     * separate ifs, so the labels must come from the same getString2 calls that initShareItems
     * used.
     */
    private void onShareItemClick(int postion) {
        if (shareLabels[postion].equals(CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_WechatFriends)))
        {
            shareToWechatFriend();
        }
        if (shareLabels[postion].equals(CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_WechatMoment)))
        {
            shareToWechatMoment();
        }
        if (shareLabels[postion].equals(CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_SMS)))
        {
            shareBySms();
        }
        if (shareLabels[postion].equals(CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_Mail)))
        {
            shareByMail();
        }
    }

    /**
     * Compares shareCount with the count the current install state implies (4 when installed, 2
     * when not) and returns true only when they differ. For example, if WeChat was installed after
     * this popup was built, shareCount is 2 and the expected count is 4, so it returns true.
     */
    public boolean isWeChatAvailable() {
        return !(shareCount == (wxApi.isWXAppInstalled() ? 4 : 2));
    }

    /**
     * Return whether is portrait
     */
    public boolean isPortrait(Context context) {
        // Only ORIENTATION_PORTRAIT counts as portrait; every other orientation value is treated
        // as landscape by showGrid.
        int mOrientation = context.getResources().getConfiguration().orientation;
        return mOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Init share item labels and icons
     */
    private void initShareItems() {
        // count is the next free slot. With WeChat installed the arrays are [Friends, Moment, SMS,
        // Mail]; without it they are [SMS, Mail].
        int count = 0;
        if (wxApi.isWXAppInstalled()) {
            shareCount = shareCount + 2;
            Logger.logDebug(TAG, "微信已安装");
        }
        shareLabels = new String[shareCount];
        shareIcons = new int[shareCount];
        if (wxApi.isWXAppInstalled())
        {
            shareLabels[count] = CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_WechatFriends);
            shareIcons[count] = R.drawable.btn_share_wechat;
            count++;
            shareLabels[count] = CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_WechatMoment);
            shareIcons[count] = R.drawable.btn_share_wechat_friend;
            count++;
        }
        shareLabels[count] = CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_SMS);
        shareIcons[count] = R.drawable.btn_share_sms;
        count++;
        shareLabels[count] = CommonUtils2.getString2(activity, R.string.LANG_POI_SHARE_Mail);
        shareIcons[count] = R.drawable.btn_share_mail;

    }

    /**
     * Returns false when there is no connectivity service or no active network; otherwise it
     * reports whether the active network is available.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager==null || connectivityManager.getActiveNetworkInfo()==null){
            return false;
        }else{    //如果获取的当前网络有效并且当前网络可用
            return connectivityManager.getActiveNetworkInfo().isAvailable();
        }
    }

    /**
     * Without a network this shows a toast, dismisses the popup and sends nothing.
     */
    private void shareToWechatFriend() {
        if(!isNetworkAvailable()){
            CommonUtils2.showShortToast(activity, CommonUtils2.getString2(activity, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
            dismissPopup(this);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareData.getContent();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareData.getUrl();
        msg.description = description; //分享描述显示
        Bitmap image;
        // When there is no thumbnail, the app logo is decoded from resources instead.
        if (shareData.getThumbnail() != null){
            image =  shareData.getThumbnail();
        }else{
            image = BitmapFactory.decodeResource(SharePopWindow.this.activity.getResources(), R.drawable.icon_applogo);
        }
        
        // The image is scaled to exactly 100 × 100 with filtering, whatever its aspect ratio, and
        // then sent as PNG bytes.
        Bitmap thumb = Bitmap.createScaledBitmap(image, 100, 100, true);
        Logger.logError(TAG,"thumb "+image.getAllocationByteCount()+" "+thumb.getAllocationByteCount());
        msg.thumbData = CommonUtils2.bitmapToPngBytes(thumb,true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The session scene sends to a single chat; shareToWechatMoment differs only in using the
        // timeline scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Returns the type followed by the current time in milliseconds, or just the milliseconds when
     * the type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Builds the same message as shareToWechatFriend, but posts it to the timeline scene.
     */
    private void shareToWechatMoment() {
        if(!isNetworkAvailable()){
            CommonUtils2.showShortToast(activity, CommonUtils2.getString2(activity, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
            dismissPopup(this);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareData.getContent();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareData.getUrl();
        msg.description = description; //分享详细描述
        Bitmap image;
        if (shareData.getThumbnail() != null){
            image =  shareData.getThumbnail();
        }else{
            image = BitmapFactory.decodeResource(SharePopWindow.this.activity.getResources(), R.drawable.icon_applogo);
        }
        Bitmap thumb = Bitmap.createScaledBitmap(image, 100, 100, true);
        Logger.logError(TAG,"thumb "+image.getAllocationByteCount()+" "+thumb.getAllocationByteCount());
        msg.thumbData = CommonUtils2.bitmapToPngBytes(thumb,true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Opens a chooser of mail apps with the mailto: scheme and no recipient, titled with the url,
     * with shareText as the body, under request code 1001.
     */
    private void shareByMail() {
        if(!isNetworkAvailable()){
            CommonUtils2.showShortToast(activity, CommonUtils2.getString2(activity, R.string.LANG_LMN_NETWORK_REASON_TOAST_Text));
            dismissPopup(this);
            return;
        }
        Uri uriMail = Uri.parse("mailto:");
        Intent intentMail = new Intent(Intent.ACTION_SENDTO, uriMail);

            //内容
        intentMail.putExtra(Intent.EXTRA_TEXT, shareText);

        activity.startActivityForResult(Intent.createChooser(intentMail, shareData.getUrl()), 1001);
    }

    /**
     * Unlike the other share methods, this one does not check the network; it puts shareText in
     * the sms_body extra and starts the activity under request code 1002.
     */
    private void shareBySms() {
        Uri uriSMSTo = Uri.parse("smsto:");
        Intent intentSMS = new Intent(Intent.ACTION_VIEW,uriSMSTo );
            //内容
        intentSMS.putExtra("sms_body", shareText);
        intentSMS.setType("vnd.android-dir/mms-sms");
        activity.startActivityForResult(intentSMS, 1002);
    }

    /**
     * Dismisses the popup only when it is showing, so calling this repeatedly or on a null popup
     * is harmless.
     */
    private void dismissPopup(SharePopWindow popup) {
        if (null != popup && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Dims the activity to half opacity, then shows the popup at the bottom of the parent's window
     * with no offset; the dismiss listener set in showGrid restores the opacity.
     */
    public void showAtLocation2(View parent) {
        // 设置Activity窗口的透明度
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);
        // 在屏幕底部显示
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        Logger.logDebug("showwindow执行", "---->");
    }

}
