/*
 * Shows a user manual as an expandable list of thirteen questions, each of which opens into one or
 * more answer rows that mix text with an optional picture. onCreate builds the views, then the
 * data, then the adapter. initData fills the question titles and a map from group position to that
 * question's answer entries. The inner adapter turns each entry into a row whose layout follows
 * the entry's level and whose frame and margins follow its place in the group. Tapping the picture
 * of a level-2 answer opens a zoom overlay, and getZoomPicture looks up the larger picture from
 * the 1-based question and answer numbers. The back key closes an open overlay before it closes
 * the activity.
 */
package com.priratia.svwentrynaviapp.about;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, but the only view registered with it is the title bar's
 * back button.
 */
public class User_ManualActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set to this activity in onCreate before any init step runs, because initViews and initData
     * read it for string lookups and locale checks.
     */
    private Context context;
    /**
     * Tag passed to Logger for every debug line written from this activity and its adapter.
     */
    private String logTag = "User_ManualActivityTag";
    private TextView titleText;
    private ImageView backButton;

    private ExpandableListView expandableList;
    private ExpandableAdapter adapter;
    /**
     * Question titles, where the index of each title is its group position. Every index must have
     * a matching key in childData, because the adapter looks up answers by the same position.
     */
    private List<String> questions = new ArrayList<>();
    /**
     * Answers for each question, keyed by group position 0 to 12. It is created in initData, so it
     * is null until then, and the adapter reads this same map object.
     */
    private Map<Integer,List<AboutInfo>> childData;

    /**
     * Overlay that holds zoomImage. Its visibility is the one flag that decides whether a picture
     * tap opens it, whether a tap on the zoomed picture closes it, and what the back key does.
     */
    private RelativeLayout zoomLayout;
    /**
     * Shows the enlarged picture. Its zoom center is reset to half of the window's width and
     * height whenever the overlay is filled with a new bitmap or closed.
     */
    public ZoomImageView zoomImage;

    /**
     * Creates the screen once and builds all of its data up front; nothing in this class changes
     * the lists afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_user_manual);

        // The order matters. initAdapter needs expandableList from initViews and the lists filled
        // by initData, and initData needs context, which is assigned just above.
        initViews();
        initData();
        initAdapter();

    }

    private void initViews(){
        setStatusBarMargin((RelativeLayout) findViewById(R.id.common_title),context);
        titleText = (TextView) findViewById(R.id.tv_common_title_text);
        // The title text comes from CommonUtils2.getString2 rather than getString, the same lookup
        // initData uses for every question and answer.
        titleText.setText(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Headline));
        findViewById(R.id.cb_common_title_all).setVisibility(View.GONE);
        backButton = (ImageView) findViewById(R.id.ll_common_title_back);
        // Back taps on the title bar reach onClick, which finishes the activity.
        backButton.setOnClickListener(this);
        expandableList = (ExpandableListView)findViewById(R.id.expendlist_user);
        zoomLayout = (RelativeLayout) findViewById(R.id.ll_zoom);
        zoomImage = (ZoomImageView) findViewById(R.id.img_zoom);
        // Sets the starting zoom center to half of the window attributes' width and height. The
        // same values are applied again each time the overlay opens with a picture or is closed by
        // a tap.
        zoomImage.setZoomCenter(getWindow().getAttributes().width / 2, getWindow().getAttributes().height / 2);
        // Tapping the zoomed picture hides the overlay if it is showing, then resets the zoom
        // center so the next opening starts from the same point.
        zoomImage.setClickListener(new ZoomImageView.ZoomClickListener() {
            @Override
            public void onZoomClick() {
                if(zoomLayout.getVisibility() == View.VISIBLE) {
                    zoomLayout.setVisibility(View.GONE);
                }
                zoomImage.setZoomCenter(getWindow().getAttributes().width / 2, getWindow().getAttributes().height / 2);
            }
        });
    }

    private void initData(){

        // Thirteen titles are added in order. Their indices 0 to 12 must line up with the keys put
        // into childData below.
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q1));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q2));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q3));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q4));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q5));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q6));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q7));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q8));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q9));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q10));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q11));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q12));
        questions.add(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_Q13));

        // Each AboutInfo carries three values. Level 1 or 2 picks the row layout in getChildView,
        // and only level 2 makes the picture open the zoom overlay. Type is a drawable resource id
        // shown in the row, or 0 for a text-only row. Title is the answer text.
        childData = new HashMap<>();

        //第1个问题
        List<AboutInfo> items0 = new ArrayList<>();
        //第1个问题的第1个回答
        AboutInfo item0_0 = new AboutInfo();
        // Question 1 has a text-only entry followed by two picture entries, all at level 1. None
        // of its pictures opens the zoom overlay, and getZoomPicture has no case for question 1.
        item0_0.setLevel(1);
        item0_0.setType(0);
        item0_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A11));
        items0.add(item0_0);
        AboutInfo item0_1 = new AboutInfo();
        item0_1.setLevel(1);
        // A non-zero type is used directly as the drawable id. At level 1 the picture shows in the
        // row but gets no tap listener.
        item0_1.setType(R.drawable.img_answer1_1);
        item0_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_FA12));
        items0.add(item0_1);
        AboutInfo item0_2 = new AboutInfo();
        item0_2.setLevel(1);
        item0_2.setType(R.drawable.img_answer1_2);
        item0_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A13));
        items0.add(item0_2);
        // Key 0 ties this list to the first title in questions; each later block uses the next key
        // in the same way.
        childData.put(0,items0);

        //第2个问题
        List<AboutInfo> items1 = new ArrayList<>();
        //第2个问题的第1个回答
        AboutInfo item1_0 = new AboutInfo();
        item1_0.setLevel(1);
        item1_0.setType(0);
        item1_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A21));
        items1.add(item1_0);
        //第2个问题的第2个回答
        AboutInfo item1_1 = new AboutInfo();
        // The level-2 entries of question 2 start at list index 1, so taps send answer numbers 2
        // to 5 to getZoomPicture. That is why its case 2 begins at 2.
        item1_1.setLevel(2);
        // When isNotChineseLocale returns true, the imge_ drawable is picked; otherwise the img_
        // drawable is used. Every picture entry from here on follows this pattern.
        if(CommonUtils2.isNotChineseLocale(context)){
            item1_1.setType(R.drawable.imge_answer2_1);
        }else{
            item1_1.setType(R.drawable.img_answer2_1);
        }
        item1_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A22));
        items1.add(item1_1);
        //第2个问题的第3个回答
        AboutInfo item1_2 = new AboutInfo();
        item1_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item1_2.setType(R.drawable.imge_answer2_2);
        }else{
            item1_2.setType(R.drawable.img_answer2_2);
        }
        item1_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A23));
        items1.add(item1_2);
        //第2个问题的第4个回答
        AboutInfo item1_3 = new AboutInfo();
        item1_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item1_3.setType(R.drawable.imge_answer2_3);
        }else{
            item1_3.setType(R.drawable.img_answer2_3);
        }
        item1_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A24));
        items1.add(item1_3);

        //第2个问题的第5个回答
        AboutInfo item1_4 = new AboutInfo();
        item1_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item1_4.setType(R.drawable.imge_answer2_4);
        }else{
            item1_4.setType(R.drawable.img_answer2_4);
        }
        item1_4.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A25));
        items1.add(item1_4);
        childData.put(1,items1);

        //第3个问题
        List<AboutInfo> items2 = new ArrayList<>();
        //第3个问题的第1个回答
        AboutInfo item2_0 = new AboutInfo();
        // All five entries of question 3 are level 2, so taps give zoom lookups (3,1) to (3,5).
        item2_0.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item2_0.setType(R.drawable.imge_answer3_1);
        }else {
            item2_0.setType(R.drawable.img_answer3_1);
        }
        item2_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A31));
        items2.add(item2_0);

        //第3个问题的第2个回答
        AboutInfo item2_1 = new AboutInfo();
        item2_1.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item2_1.setType(R.drawable.imge_answer3_2);
        }else {
            item2_1.setType(R.drawable.img_answer3_2);
        }
        item2_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A32));
        items2.add(item2_1);

        //第3个问题的第3个回答
        AboutInfo item2_2 = new AboutInfo();
        item2_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item2_2.setType(R.drawable.imge_answer3_3);
        }else {
            item2_2.setType(R.drawable.img_answer3_3);
        }
        item2_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A33));
        items2.add(item2_2);

        //第3个问题的第4个回答
        AboutInfo item2_3 = new AboutInfo();
        item2_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item2_3.setType(R.drawable.imge_answer3_4);
        }else {
            item2_3.setType(R.drawable.img_answer3_4);
        }
        item2_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A34));
        items2.add(item2_3);

        //第3个问题的第5个回答
        AboutInfo item2_4 = new AboutInfo();
        item2_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item2_4.setType(R.drawable.imge_answer3_5);
        }else {
            item2_4.setType(R.drawable.img_answer3_5);
        }
        item2_4.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A35));
        items2.add(item2_4);
        childData.put(2,items2);

        //第4个问题
        List<AboutInfo> items3 = new ArrayList<>();
        //第4个问题的第1个回答
        AboutInfo item3_0 = new AboutInfo();
        // Question 4 has the same shape as question 3: five level-2 entries, looked up as (4,1) to
        // (4,5).
        item3_0.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item3_0.setType(R.drawable.imge_answer4_1);
        }else {
            item3_0.setType(R.drawable.img_answer4_1);
        }
        item3_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A41));
        items3.add(item3_0);

        //第4个问题的第2个回答
        AboutInfo item3_1 = new AboutInfo();
        item3_1.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item3_1.setType(R.drawable.imge_answer4_2);
        }else {
            item3_1.setType(R.drawable.img_answer4_2);
        }
        item3_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A42));
        items3.add(item3_1);

        //第4个问题的第3个回答
        AboutInfo item3_2 = new AboutInfo();
        item3_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item3_2.setType(R.drawable.imge_answer4_3);
        }else {
            item3_2.setType(R.drawable.img_answer4_3);
        }
        item3_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A43));
        items3.add(item3_2);

        //第4个问题的第4个回答
        AboutInfo item3_3 = new AboutInfo();
        item3_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item3_3.setType(R.drawable.imge_answer4_4);
        }else {
            item3_3.setType(R.drawable.img_answer4_4);
        }
        item3_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A44));
        items3.add(item3_3);

        //第4个问题的第5个回答
        AboutInfo item3_4 = new AboutInfo();
        item3_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item3_4.setType(R.drawable.imge_answer4_5);
        }else {
            item3_4.setType(R.drawable.img_answer4_5);
        }
        item3_4.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A45));
        items3.add(item3_4);
        childData.put(3,items3);

        //第5个问题
        List<AboutInfo> items4 = new ArrayList<>();
        //第5个问题的第1个回答
        AboutInfo item4_0 = new AboutInfo();
        // Question 5 has only level-1 entries, so its pictures cannot be tapped to zoom.
        // getChildView centres the text of its entries at index 1 and 2, which are its two picture
        // answers.
        item4_0.setLevel(1);
        item4_0.setType(0);
        item4_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A51));
        items4.add(item4_0);

        //第5个问题的第2个回答
        AboutInfo item4_1 = new AboutInfo();
        item4_1.setLevel(1);
        if(CommonUtils2.isNotChineseLocale(context)){
            item4_1.setType(R.drawable.imge_answer5_1);
        }else{
            item4_1.setType(R.drawable.img_answer5_1);
        }
        item4_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A52));
        items4.add(item4_1);

        //第5个问题的第3个回答
        AboutInfo item4_2 = new AboutInfo();
        item4_2.setLevel(1);
        if(CommonUtils2.isNotChineseLocale(context)){
            item4_2.setType(R.drawable.imge_answer5_2);
        }else{
            item4_2.setType(R.drawable.img_answer5_2);
        }
        item4_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A53));
        items4.add(item4_2);
        childData.put(4,items4);

        //第6个问题
        List<AboutInfo> items5 = new ArrayList<>();
        //第6个问题的第1个回答
        AboutInfo item5_0 = new AboutInfo();
        // Questions 6 and 7 each hold a single level-1 entry. For such a group, getChildView draws
        // both the top and bottom frame around that one row.
        item5_0.setLevel(1);
        if(CommonUtils2.isNotChineseLocale(context)){
            item5_0.setType(R.drawable.imge_answer6_1);
        }else{
            item5_0.setType(R.drawable.img_answer6_1);
        }
        item5_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A61));
        items5.add(item5_0);
        childData.put(5,items5);

        //第7个问题
        List<AboutInfo> items6 = new ArrayList<>();
        //第7个问题的第1个回答
        AboutInfo item6_0 = new AboutInfo();
        item6_0.setLevel(1);
        if(CommonUtils2.isNotChineseLocale(context)){
            item6_0.setType(R.drawable.imge_answer7_1);
        }else{
            item6_0.setType(R.drawable.img_answer7_1);
        }
        item6_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A71));
        items6.add(item6_0);
        childData.put(6,items6);

        //第8个问题
        List<AboutInfo> items7 = new ArrayList<>();
        //第8个问题的第1个回答
        AboutInfo item7_0 = new AboutInfo();
        // Question 8 has one level-2 entry. Tapping it shows the picture getZoomPicture returns
        // for question 8, which does not check the answer number.
        item7_0.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item7_0.setType(R.drawable.imge_answer8_1);
        }else{
            item7_0.setType(R.drawable.img_answer8_1);
        }
        item7_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A81));
        items7.add(item7_0);
        childData.put(7,items7);

        //第9个问题
        List<AboutInfo> items8 = new ArrayList<>();
        //第9个问题的第1个回答
        AboutInfo item8_0 = new AboutInfo();
        // Question 9 has four level-2 entries, looked up as (9,1) to (9,4).
        item8_0.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item8_0.setType(R.drawable.imge_answer9_1);
        }else{
            item8_0.setType(R.drawable.img_answer9_1);
        }
        item8_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A91));
        items8.add(item8_0);

        //第9个问题的第2个回答
        AboutInfo item8_1 = new AboutInfo();
        item8_1.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item8_1.setType(R.drawable.imge_answer9_2);
        }else{
            item8_1.setType(R.drawable.img_answer9_2);
        }
        item8_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A92));
        items8.add(item8_1);

        //第9个问题的第3个回答
        AboutInfo item8_2 = new AboutInfo();
        item8_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item8_2.setType(R.drawable.imge_answer9_3);
        }else{
            item8_2.setType(R.drawable.img_answer9_3);
        }
        item8_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A93));
        items8.add(item8_2);

        //第9个问题的第4个回答
        AboutInfo item8_3 = new AboutInfo();
        item8_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item8_3.setType(R.drawable.imge_answer9_4);
        }else{
            item8_3.setType(R.drawable.img_answer9_4);
        }
        item8_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A94));
        items8.add(item8_3);
        childData.put(8,items8);

        //第10个问题
        List<AboutInfo> items9 = new ArrayList<>();
        //第10个问题的第1个回答
        AboutInfo item9_0 = new AboutInfo();
        // Question 10 mixes entry kinds: two text-only entries, then pictures at index 2 (level
        // 2), 3 (level 1) and 4 (level 2). Only answer numbers 3 and 5 reach getZoomPicture, which
        // matches its case 10.
        item9_0.setLevel(1);
        item9_0.setType(0);
        item9_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A101));
        items9.add(item9_0);

        //第10个问题的第2个回答
        AboutInfo item9_1 = new AboutInfo();
        item9_1.setLevel(1);
        item9_1.setType(0);
        item9_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A102));
        items9.add(item9_1);

        //第10个问题的第3个回答
        AboutInfo item9_2 = new AboutInfo();
        item9_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item9_2.setType(R.drawable.imge_answer10_1);
        }else{
            item9_2.setType(R.drawable.img_answer10_1);
        }
        item9_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A103));
        items9.add(item9_2);

        //第10个问题的第4个回答
        AboutInfo item9_3 = new AboutInfo();
        item9_3.setLevel(1);
        if(CommonUtils2.isNotChineseLocale(context)){
            item9_3.setType(R.drawable.imge_answer10_2);
        }else{
            item9_3.setType(R.drawable.img_answer10_2);
        }
        item9_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A104));
        items9.add(item9_3);

        //第10个问题的第5个回答
        AboutInfo item9_4 = new AboutInfo();
        item9_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item9_4.setType(R.drawable.imge_answer10_3);
        }else{
            item9_4.setType(R.drawable.img_answer10_3);
        }
        item9_4.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A105));
        items9.add(item9_4);
        childData.put(9,items9);

        //第11个问题
        List<AboutInfo> items10 = new ArrayList<>();
        //第11个问题的第1个回答
        AboutInfo item10_0 = new AboutInfo();
        // Question 11 has one level-2 entry. Tapping it shows the single picture that
        // getZoomPicture returns for question 11, whatever the answer number.
        item10_0.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item10_0.setType(R.drawable.imge_answer11_1);
        }else{
            item10_0.setType(R.drawable.img_answer11_1);
        }
        item10_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A111));
        items10.add(item10_0);
        childData.put(10,items10);

        //第12个问题
        List<AboutInfo> items11 = new ArrayList<>();
        //第12个问题的第1个回答
        AboutInfo item11_0 = new AboutInfo();
        // Question 12 has two text-only entries, then four level-2 pictures at indices 2 to 5,
        // looked up as (12,3) to (12,6).
        item11_0.setLevel(1);
        item11_0.setType(0);
        item11_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A121));
        items11.add(item11_0);

        //第12个问题的第2个回答
        AboutInfo item11_1 = new AboutInfo();
        item11_1.setLevel(1);
        item11_1.setType(0);
        item11_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A122));
        items11.add(item11_1);

        //第12个问题的第3个回答
        AboutInfo item11_2 = new AboutInfo();
        item11_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            // Question 13's third answer uses these same fvw_answer12_1 drawables, and its fourth
            // answer uses the answer12_2 ones. getZoomPicture handles answers 3 and 4 of both
            // questions the same way.
            item11_2.setType(R.drawable.imge_fvw_answer12_1);
        }else{
            item11_2.setType(R.drawable.img_fvw_answer12_1);
        }

        item11_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A123));
        items11.add(item11_2);

        //第12个问题的第4个回答
        AboutInfo item11_3 = new AboutInfo();
        item11_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item11_3.setType(R.drawable.imge_answer12_2);
        }else{
            item11_3.setType(R.drawable.img_answer12_2);
        }
        item11_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A124));
        items11.add(item11_3);

        //第12个问题的第5个回答
        AboutInfo item11_4 = new AboutInfo();
        item11_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item11_4.setType(R.drawable.imge_answer12_3);
        }else{
            item11_4.setType(R.drawable.img_answer12_3);
        }
        item11_4.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A125));
        items11.add(item11_4);

        //第12个问题的第6个回答
        AboutInfo item11_5 = new AboutInfo();
        item11_5.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item11_5.setType(R.drawable.imge_answer12_4);
        }else{
            item11_5.setType(R.drawable.img_answer12_4);
        }
        item11_5.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A126));
        items11.add(item11_5);
        childData.put(11,items11);

        // 第13个问题
        List<AboutInfo> items12 = new ArrayList<>();
        //第13个问题的第1个回答
        AboutInfo item12_0 = new AboutInfo();
        // Question 13 has the same shape as question 12: two text entries, then four level-2
        // pictures looked up as (13,3) to (13,6).
        item12_0.setLevel(1);
        item12_0.setType(0);
        item12_0.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A131));
        items12.add(item12_0);
        //第13个问题的第2个回答
        AboutInfo item12_1 = new AboutInfo();
        item12_1.setLevel(1);
        item12_1.setType(0);
        item12_1.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A132));
        items12.add(item12_1);
        //第13个问题的第3个回答
        AboutInfo item12_2 = new AboutInfo();
        item12_2.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item12_2.setType(R.drawable.imge_fvw_answer12_1);
        }else{
            item12_2.setType(R.drawable.img_fvw_answer12_1);
        }

        item12_2.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A133));
        items12.add(item12_2);
        //第13个问题的第4个回答
        AboutInfo item12_3 = new AboutInfo();
        item12_3.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item12_3.setType(R.drawable.imge_answer12_2);
        }else{
            item12_3.setType(R.drawable.img_answer12_2);
        }
        item12_3.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A134));
        items12.add(item12_3);
        //第13个问题的第5个回答
        AboutInfo item12_4 = new AboutInfo();
        item12_4.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item12_4.setType(R.drawable.imge_answer13_3);
        }else{
            item12_4.setType(R.drawable.img_answer13_3);
        }
        item12_4.setTitle(CommonUtils2.getString2(context, R.string.LANG_USER_HANDBOOK_A135));
        items12.add(item12_4);
        //第13个问题的第6个回答
        AboutInfo item12_5 = new AboutInfo();
        item12_5.setLevel(2);
        if(CommonUtils2.isNotChineseLocale(context)){
            item12_5.setType(R.drawable.imge_answer13_4);
        }else{
            item12_5.setType(R.drawable.img_answer13_4);
        }
        item12_5.setTitle(CommonUtils2.getString2(context,R.string.LANG_USER_HANDBOOK_A136));
        items12.add(item12_5);

        // There are thirteen keys, 0 to 12, one per title. The adapter expects a key for every
        // group position that getGroupCount reports.
        childData.put(12,items12);

        // Logs the map size, which is 13 once every question has been added.
        Logger.logDebug(logTag,"childData over:"+childData.size());
    }

    private void initAdapter(){

        // The adapter keeps the same questions and childData references, so it reads the lists
        // that initData just filled. The default group arrow is then removed because getGroupView
        // draws its own.
        adapter = new ExpandableAdapter(this,questions,childData);
        //去掉默认的分组指示器箭头图标
        expandableList.setGroupIndicator(null);
        //为列表设置适配器
        expandableList.setAdapter(adapter);
        //为列表注册上下文菜单(上下文菜单应用于长按)
        registerForContextMenu(expandableList);
    }

    /**
     * Adapter over the question titles and their answers. Group rows are reused through a holder
     * kept in the view tag, while child rows are inflated anew on every call.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter{

        /**
         * The activity passed at construction. Both row inflations use it: getChildView reaches it
         * through ExpandableAdapter.this, and getGroupView through the field name, which hides the
         * activity's own context field.
         */
        private Context context;
        private List<String> groupTitles;
        /**
         * The same map object as the activity's childData, with group positions as its keys.
         */
        private Map<Integer,List<AboutInfo>> children;

        /**
         * 初始化ExpandableListView父条目和子条目数据
         * @param context 上下文
         * @param groups 父条目数据源
         * @param children 子条目数据源
         */
        public ExpandableAdapter(Context context, List<String> groups , Map<Integer, List<AboutInfo>> children){

            this.context = context;
            this.groupTitles = groups;
            this.children = children;
        }

        //该方法决定每个子选项的样式及返回，我们也可以通过在这里为子项绑定数据和为ChildView做其他事件处理
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // A fresh holder and a freshly inflated layout are made on every call. The incoming
            // convertView is always replaced, so a recycled row from either layout is never
            // reused.
            ChildViewHolder holder = new ChildViewHolder();

            // Levels 1 and 2 are the only levels with a layout. Both fill the same holder fields,
            // so the code after the switch works the same for either. initData sets no other
            // level.
            switch (children.get(groupPosition).get(childPosition).getLevel()) {
                case 1:
                    convertView = LayoutInflater.from(ExpandableAdapter.this.context).inflate(R.layout.item_usermanual_child1_layout, null);
                    holder.image = (ImageView) convertView.findViewById(R.id.img_item_usermanual_answer1);
                    holder.text = (TextView) convertView.findViewById(R.id.tv_item_usermanual_answer1);
                    holder.frameTop = (ImageView) convertView.findViewById(R.id.img_answer1_frame_top);
                    holder.frameBottom = (ImageView) convertView.findViewById(R.id.img_answer1_frame_bottom);
                    holder.layout = (RelativeLayout) convertView.findViewById(R.id.ll_child1);
                    break;
                case 2:
                    convertView = LayoutInflater.from(ExpandableAdapter.this.context).inflate(R.layout.item_usermanual_child2_layout, null);
                    holder.image = (ImageView) convertView.findViewById(R.id.img_item_usermanual_answer2);
                    holder.text = (TextView) convertView.findViewById(R.id.tv_item_usermanual_answer2);
                    holder.frameTop = (ImageView) convertView.findViewById(R.id.img_answer2_frame_top);
                    holder.frameBottom = (ImageView) convertView.findViewById(R.id.img_answer2_frame_bottom);
                    holder.layout = (RelativeLayout) convertView.findViewById(R.id.ll_child2);
                    break;
            }

            //画面
            if(children.get(groupPosition).get(childPosition).getType() == 0 ){
                // Type 0 marks a text-only answer, so the picture view is removed from the row
                // layout.
                holder.image.setVisibility(View.GONE);
            }else{
                // A non-zero type is used directly as the drawable resource id.
                holder.image.setImageResource(children.get(groupPosition).get(childPosition).getType());
                holder.image.setVisibility(View.VISIBLE);
                // Only level-2 pictures get a tap listener; level-1 pictures stay static.
                if(children.get(groupPosition).get(childPosition).getLevel() == 2){
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap while the overlay is already open does nothing.
                            if(zoomLayout.getVisibility() == View.GONE) {
                                zoomLayout.setVisibility(View.VISIBLE);
                                Logger.logDebug(logTag, "setOnClickListener " + groupPosition + " " + childPosition);
                                // Positions are converted to 1-based numbers for getZoomPicture;
                                // for example, group 9 child 2 becomes (10,3). The overlay is made
                                // visible before the lookup, and its bitmap and zoom center change
                                // only when a non-zero id comes back.
                                int zoomResId = getZoomPicture(groupPosition + 1, childPosition + 1);
                                if (zoomResId != 0) {
                                    zoomImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), zoomResId));
                                    zoomImage.setZoomCenter(getWindow().getAttributes().width / 2, getWindow().getAttributes().height / 2);
                                }
                            }
                        }
                    });
                }
            }
            //文本
            if(groupPosition == 4 && (childPosition == 1 || childPosition == 2)) {
                // Group 4 is question 5. Its entries at index 1 and 2 are its two picture answers
                // and get centred text; every other row is left-aligned.
                holder.text.setGravity(Gravity.CENTER);
            }else{
                holder.text.setGravity(Gravity.LEFT);
            }
            holder.text.setText(children.get(groupPosition).get(childPosition).getTitle());
            //背景
            if(children.get(Integer.valueOf(groupPosition)).size() == 1){
                //当前只有一个子回答
                holder.frameTop.setVisibility(View.VISIBLE);
                // A group with one answer gets both the top and bottom frame, with px60 margins
                // above and below. The one exception is the last group (position children.size() -
                // 1, which is 12 with the current data): it drops its bottom frame.
                if(groupPosition == children.size() - 1){
                    //最后一个问题
                    holder.frameBottom.setVisibility(View.GONE);
                }else{
                    //后面出现下一个问题了
                    holder.frameBottom.setVisibility(View.VISIBLE);
                }
                // The row's existing RelativeLayout params are changed in place and set back, so
                // the new margins take effect on this freshly inflated row.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layout.getLayoutParams();
                // setMargins takes left, top, right and bottom in that order. Left and right stay
                // px30 in all four branches; only top and bottom vary.
                params.setMargins((int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px60),
                        (int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px60));
                holder.layout.setLayoutParams(params);
            }else if(childPosition == 0){
                //第一个子回答
                holder.frameTop.setVisibility(View.VISIBLE);
                // First of several answers: it gets only the top frame, with px60 above and px30
                // below, so the framed block opens at this row.
                holder.frameBottom.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layout.getLayoutParams();
                params.setMargins((int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px60),
                        (int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px30));
                holder.layout.setLayoutParams(params);
            }else if(childPosition == children.get(Integer.valueOf(groupPosition)).size() - 1){
                //最后一个子回答
                holder.frameTop.setVisibility(View.GONE);
                // Last of several answers: it gets only the bottom frame, with px15 above and px60
                // below, which closes the block. For question 1's three entries, index 0 takes the
                // first-answer branch, index 1 the middle branch and index 2 this one.
                holder.frameBottom.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layout.getLayoutParams();
                params.setMargins((int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px15),
                        (int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px60));
                holder.layout.setLayoutParams(params);
            }else {
                //中间子问题回答
                holder.frameTop.setVisibility(View.GONE);
                // Middle answers have no frame and px30 on every side, so consecutive rows read as
                // one block between the first and last frames.
                holder.frameBottom.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layout.getLayoutParams();
                params.setMargins((int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px30),
                        (int)getResources().getDimension(R.dimen.px30),(int)getResources().getDimension(R.dimen.px30));
                holder.layout.setLayoutParams(params);
            }
            // Returns the newly inflated row, never the convertView that was passed in.
            return convertView;
        }

        //获取当前父条目下的子条目个数
        @Override
        public int getChildrenCount(int groupPosition) {
            // Reads the group's list from childData by group position, so there must be an entry
            // for every position below getGroupCount.
            return children.get(groupPosition).size();
        }

        //获取父条目
        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        //获取父条目总数
        @Override
        public int getGroupCount() {
            // The group count comes from the titles list, so questions and childData must have the
            // same number of entries.
            return groupTitles.size();
        }

        //获取当前父条目下的子条目列表
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition);
        }

        //获取当前父条目的ID，一般来说都设置为当前position的值
        @Override
        public long getGroupId(int groupPosition) {
            // Positions are used as ids. Since the lists are only filled in initData and never
            // changed afterwards here, hasStableIds can report true.
            return groupPosition;
        }

        //获取当前父条目下当前子条目的ID
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A child id is just its index inside its group, so the same id appears in every
            // group. BaseExpandableListAdapter combines it with the group id when a combined id is
            // needed.
            return childPosition;
        }

        //条目ID稳定
        @Override
        public boolean hasStableIds() {
            return true;
        }

        //该方法用于决定Group View的样式及返回，在方法中可以绑定数据和为ChildView做其他事件处理
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


            // Group rows use a holder pattern. A new row is inflated and tagged with a holder only
            // when convertView is null; otherwise the holder stored in its tag is reused.
            GroupViewHolder holder = null;

            if(null == convertView){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_usermanual_group_layout,null);
                holder = new GroupViewHolder();
                holder.arrow = (ImageView) convertView.findViewById(R.id.img_usermanual_down);
                holder.title = (TextView) convertView.findViewById(R.id.tv_item_usermanual_question);

                convertView.setTag(holder);
            }else{
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The arrow shows btn_up while the group is open and btn_down while it is closed. It
            // replaces the default indicator that initAdapter removed.
            if(isExpanded){
                holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_up));
            }else{
                holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_down));
            }
            holder.title.setText(groupTitles.get(groupPosition));
            return convertView;
        }

        //子条目可选中
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true makes every answer row selectable and clickable within the list.
            return true;
        }

        // List Child
        private class ChildViewHolder{
            //回答图片
            ImageView image;
            //回答文本
            TextView text;
            //框
            ImageView frameTop,frameBottom;
            //框
            RelativeLayout layout;

        }
        // List Group
        private class GroupViewHolder{
            //问题
            TextView title;
            //箭头
            ImageView arrow;

        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is handled here. It closes the activity straight away
        // without checking the zoom overlay, unlike the back key in onKeyDown.
        switch (v.getId()){
            case R.id.ll_common_title_back:
                finish();
                break;
        }
    }

    //根据问题序号和回答序号（均从1开始）取放大图，没有则返回0
    private int getZoomPicture(int groupPosition,int childPosition) {
        // Both numbers are 1-based, because getChildView adds 1 to each position. The method
        // returns 0 for any pair with no enlarged picture, such as question 1 or questions 5 to 7.
        int picture = 0;

        Logger.logDebug(logTag,"getCurrentZoomPic "+groupPosition+" "+childPosition);

        // The outer switch picks the question and the inner switches pick the answer number. Each
        // case takes the imgbe_ drawable when isNotChineseLocale is true and the imgb_ drawable
        // otherwise.
        switch (groupPosition) {
            // Questions 8 and 11 each have one zoomable picture, so the answer number is not
            // checked.
            case 8:
                if(CommonUtils2.isNotChineseLocale(context)){
                    picture = R.drawable.imgbe_answer8_1;
                }else{
                    picture = R.drawable.imgb_answer8_1;
                }
                break;
            case 11:
                if(CommonUtils2.isNotChineseLocale(context)){
                    picture = R.drawable.imgbe_answer11_1;
                }else{
                    picture = R.drawable.imgb_answer11_1;
                }
                break;
            case 9: {
                // Answers 1 to 4 of question 9 map to the answer9_1 to answer9_4 pictures; any
                // other number leaves picture at 0.
                switch (childPosition) {
                    case 1:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer9_1;
                        }else{
                            picture = R.drawable.imgb_answer9_1;
                        }
                        break;
                    case 2:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer9_2;
                        }else{
                            picture = R.drawable.imgb_answer9_2;
                        }
                        break;
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer9_3;
                        }else{
                            picture = R.drawable.imgb_answer9_3;
                        }
                        break;
                    case 4:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer9_4;
                        }else{
                            picture = R.drawable.imgb_answer9_4;
                        }
                        break;
                }
                break;
            }
            case 2: {
                // Question 2's zoomable pictures start at answer 2, because its first entry is
                // text only. Answer 2 maps to the answer2_1 pictures and answer 5 to the answer2_4
                // ones.
                switch (childPosition) {
                    case 2:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer2_1;
                        }else{
                            picture = R.drawable.imgb_answer2_1;
                        }
                        break;
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer2_2;
                        }else{
                            picture = R.drawable.imgb_answer2_2;
                        }
                        break;
                    case 4:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer2_3;
                        }else{
                            picture = R.drawable.imgb_answer2_3;
                        }
                        break;
                    case 5:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer2_4;
                        }else{
                            picture = R.drawable.imgb_answer2_4;
                        }
                        break;
                }
                break;
            }
            // Case 12 has an empty block and no break, so question 12 falls through into case 13.
            // Both questions then share the inner switch below.
            case 12: {
            }
            case 13: {
                switch (childPosition) {
                    // Answers 3 and 4 give the same pictures for both questions, matching the
                    // pictures the two questions share in initData.
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_fvw_answer12_1;
                        }else{
                            picture = R.drawable.imgb_fvw_answer12_1;
                        }
                        break;
                    case 4:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer12_2;
                        }else{
                            picture = R.drawable.imgb_answer12_2;
                        }

                        break;
                    case 5:
                        // Answers 5 and 6 differ by question. A groupPosition of 12 selects the
                        // answer12_3 and answer12_4 pictures, and 13 selects the answer13_3 and
                        // answer13_4 ones; for example, (13,5) yields the answer13_3 picture.
                        if(groupPosition==12){
                            if(CommonUtils2.isNotChineseLocale(context)) {
                                picture = R.drawable.imgbe_answer12_3;
                            }else{
                                picture = R.drawable.imgb_answer12_3;
                            }
                        }
                        else {
                            if(CommonUtils2.isNotChineseLocale(context)) {
                                picture = R.drawable.imgbe_answer13_3;
                            }else{
                                picture = R.drawable.imgb_answer13_3;
                            }

                        }
                        break;
                    case 6:
                        if(groupPosition==12) {
                            if(CommonUtils2.isNotChineseLocale(context)) {
                                picture = R.drawable.imgbe_answer12_4;
                            }else{
                                picture = R.drawable.imgb_answer12_4;
                            }
                        }
                        else {
                            if(CommonUtils2.isNotChineseLocale(context)) {
                                picture = R.drawable.imgbe_answer13_4;
                            }else{
                                picture = R.drawable.imgb_answer13_4;
                            }
                        }
                        break;

                }
                break;
            }
            case 3: {
                // For question 3, answers 1 to 5 map one-to-one onto the answer3_1 to answer3_5
                // pictures.
                switch (childPosition) {
                    case 1:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer3_1;
                        }else{
                            picture = R.drawable.imgb_answer3_1;
                        }
                        break;
                    case 2:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer3_2;
                        }else{
                            picture = R.drawable.imgb_answer3_2;
                        }
                        break;
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer3_3;
                        }else{
                            picture = R.drawable.imgb_answer3_3;
                        }
                        break;
                    case 4:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer3_4;
                        }else{
                            picture = R.drawable.imgb_answer3_4;
                        }
                        break;
                    case 5:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer3_5;
                        }else{
                            picture = R.drawable.imgb_answer3_5;
                        }
                        break;
                }
                break;
            }
            case 4: {
                // For question 4, answers 1 to 5 map one-to-one onto the answer4_1 to answer4_5
                // pictures.
                switch (childPosition) {
                    case 1:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer4_1;
                        }else{
                            picture = R.drawable.imgb_answer4_1;
                        }
                        break;
                    case 2:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer4_2;
                        }else{
                            picture = R.drawable.imgb_answer4_2;
                        }
                        break;
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer4_3;
                        }else{
                            picture = R.drawable.imgb_answer4_3;
                        }
                        break;
                    case 4:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer4_4;
                        }else{
                            picture = R.drawable.imgb_answer4_4;
                        }
                        break;
                    case 5:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer4_5;
                        }else{
                            picture = R.drawable.imgb_answer4_5;
                        }
                        break;
                }
                break;
            }
            case 10: {
                // Question 10 only has pictures for answers 3 and 5: answer 3 gives answer10_1 and
                // answer 5 gives answer10_3. Answer 4 is a level-1 row, so it never calls this
                // method.
                switch (childPosition) {
                    case 3:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer10_1;
                        }else{
                            picture = R.drawable.imgb_answer10_1;
                        }
                        break;
                    case 5:
                        if(CommonUtils2.isNotChineseLocale(context)){
                            picture = R.drawable.imgbe_answer10_3;
                        }else{
                            picture = R.drawable.imgb_answer10_3;
                        }
                        break;
                }
                break;
            }
            // Any other question number, including 1, 5, 6, 7 and numbers outside 1 to 13, leaves
            // picture at 0.
            default:
                break;
        }
        return picture;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts. Held-key repeats, whose repeat count is above 0, go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // An open zoom overlay is closed first, and only a back press with the overlay hidden
            // finishes the activity. Either way the event is consumed by returning true.
            if(zoomLayout.getVisibility() == View.VISIBLE) {
                zoomLayout.setVisibility(View.GONE);
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
