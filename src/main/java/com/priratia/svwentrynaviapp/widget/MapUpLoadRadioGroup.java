/*
 * A two-tab switch between a map list (position 0) and a download manager (position 1), built from
 * an inflated layout whose two tab containers are clicked to choose. Clicks first pass through
 * NdsUpdateManager.isThrottlePassed(). They then update the stored position, restyle both tabs and
 * notify the OnPositionChangedListener. selectPosition does the same in code, while
 * setCurrentPosition only restyles. A listener must be set before any click or selectPosition
 * call, because it is invoked without a null check.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;

/**
 * 类说明：地图列表与下载管理的切换控件
 *
 */
public class MapUpLoadRadioGroup extends LinearLayout implements View.OnClickListener {
    //记录当前被选中的radio 默认为第一个 0 1
    private int currentPosition = 0;
    private Context context = null;
    private LayoutInflater inflater = null;
    private OnPositionChangedListener listener = null;
    private LinearLayout.LayoutParams layoutParams = null;
    private LinearLayout mapListLayout = null;
    private LinearLayout downloadManagerLayout = null;
    private LinearLayout downloadManagerEnLayout = null;
    private TextView downloadManagerEnText1 = null;
    private TextView downloadManagerEnText2 = null;
    private TextView mapListText = null;
    private TextView downloadManagerText = null;


    public MapUpLoadRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // 设置内部布局的参数
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent, so the root's XML layout attributes are dropped and addView
        // gives it this layout's default parameters.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.item_upload_radiobutton, null);
        mapListLayout = (LinearLayout) linearLayout.findViewById(R.id.linear_map_list);
        mapListLayout.setOnClickListener(this);
        downloadManagerLayout = (LinearLayout) linearLayout.findViewById(R.id.linear_download_manager);
        downloadManagerLayout.setOnClickListener(this);
        mapListText = (TextView) linearLayout.findViewById(R.id.tv_map_list);
        downloadManagerText = (TextView) linearLayout.findViewById(R.id.tv_download_manager);
        // The alternate download label is a separate two-line container, shown or hidden by
        // setRightTextLanguageState.
        downloadManagerEnLayout = (LinearLayout) linearLayout.findViewById(R.id.linear_download_manager_en);
        downloadManagerEnText1 = (TextView) linearLayout.findViewById(R.id.tv_download_manager_en1);
        downloadManagerEnText2 = (TextView) linearLayout.findViewById(R.id.tv_download_manager_en2);
        addView(linearLayout);
    }

    public void selectPosition(int position) {
        currentPosition = position;
        setCurrentState(currentPosition);
        // Notifies even when the position has not changed.
        listener.onPositionChanged(currentPosition);
    }

    public  void  setRightTextLanguageState(boolean flag){
        // true shows the two-line container and hides the single label; false does the reverse.
        if(flag){
            downloadManagerText.setVisibility(GONE);
            downloadManagerEnLayout.setVisibility(VISIBLE);
        }else{
            downloadManagerText.setVisibility(VISIBLE);
            downloadManagerEnLayout.setVisibility(GONE);
        }
    }

    public void setOnCheckedChangedListener(OnPositionChangedListener l) {
        listener = l;
    }

    /**
     * Changes only the visuals. currentPosition keeps its old value and no listener is told, so
     * getCurrentPosition can disagree with what is shown.
     */
    public void setCurrentPosition(int position) {
        setCurrentState(position);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * The selected tab gets its _c background and yellow text, and the other tab gets its _n
     * background and white text. All three download labels are styled, whichever one is visible.
     * Values other than 0 and 1 match no case and leave both tabs as they were.
     */
    private void setCurrentState(int position) {
        switch (position) {
            case 0:
                mapListLayout.setBackgroundResource(R.drawable.radio_map_list_c);
                mapListText.setTextColor(getResources().getColor(R.color.colorYellow));
                downloadManagerLayout.setBackgroundResource(R.drawable.radio_map_downloaded_n);
                downloadManagerText.setTextColor(getResources().getColor(R.color.colorWhite));
                downloadManagerEnText1.setTextColor(getResources().getColor(R.color.colorWhite));
                downloadManagerEnText2.setTextColor(getResources().getColor(R.color.colorWhite));
                break;
            case 1:
                mapListLayout.setBackgroundResource(R.drawable.radio_map_list_n);
                mapListText.setTextColor(getResources().getColor(R.color.colorWhite));
                downloadManagerLayout.setBackgroundResource(R.drawable.radio_map_downloaded_c);
                downloadManagerText.setTextColor(getResources().getColor(R.color.colorYellow));
                downloadManagerEnText1.setTextColor(getResources().getColor(R.color.colorYellow));
                downloadManagerEnText2.setTextColor(getResources().getColor(R.color.colorYellow));
                break;
        }
    }


    @Override
    public void onClick(View v) {
        boolean flag = false;
        flag = NdsUpdateManager.isThrottlePassed();
        // When the check fails, the click is ignored entirely: no state change and no callback.
        if (flag) {
            switch (v.getId()) {
                case R.id.linear_map_list:
                    currentPosition = 0;
                    break;
                case R.id.linear_download_manager:
                    currentPosition = 1;
                    break;
            }
            // Clicking the tab that is already selected still restyles both tabs and notifies the
            // listener.
            setCurrentState(currentPosition);
            listener.onPositionChanged(currentPosition);
        }
    }

    public interface OnPositionChangedListener {
        public void onPositionChanged(int position);
    }
}
