/*
 * Shows a first-run guide: a ViewPager of three full-page images with a row of dots beneath. The
 * dot for the current page is disabled, and the try-now button appears only on the last page.
 * Tapping that button opens a terms dialog whose web view loads a local HTML file chosen by
 * locale. Agreeing stores the authority flag, starts MainActivity and finishes this screen;
 * disagreeing only closes the dialog and leaves the guide open.
 */
package com.priratia.svwentrynaviapp.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;

import java.util.ArrayList;
import java.util.List;

public class FunctionActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private Context context;
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private List<View> pageViews;
    // 记录当前选中位置
    private int currentPage;
    // 底部小点图片
    private ImageView[] dots;
    private LinearLayout dotsLayout;
    private TextView tryNowButton;
    /**
     * One page and one dot are created per entry, so both the guide length and the number of dot
     * views the layout must supply follow this array.
     */
    private final static int[] functionPics = {R.drawable.function_pic_1, R.drawable.function_pic_2, R.drawable.function_pic_3};
    private WebSettings webSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_layout);
        context = this;
        findViews();
        pageViews = new ArrayList<>();
        // 初始化图片资源
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Each image is stretched over the whole page as its background.
        for ( int i = 0; i < functionPics.length; i++ ) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(functionPics[i]);
            pageViews.add(imageView);
        }
        pagerAdapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // This activity receives onPageSelected, which passes the new index to updateDots.
        viewPager.setOnPageChangeListener(this);

        tryNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAuthorityDialog();
            }

        });

        // 初始化底部小点
        initDots();
    }

    //用户授权
    public void showAuthorityDialog() {

        // Inflated with a null parent, so the root's own layout attributes are replaced by the
        // WRAP_CONTENT params passed to addContentView below.
        View view = LayoutInflater.from(this).inflate(R.layout.authority_activity, null);

            final Dialog dialog = new Dialog(this, R.style.CommonDialog);

            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.CommonDialog);
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            TextView agree = (TextView) view.findViewById(R.id.agree);
            TextView disagree = (TextView) view.findViewById(R.id.disagree);
            WebView authority_webview = (WebView) view.findViewById(R.id.authority_webview);
        webSettings = authority_webview.getSettings();
        webSettings.setSupportZoom(true);
        // Web text is shown at 80 percent of its normal size.
        webSettings.setTextZoom(80);
            authority_webview.setBackgroundColor(getResources().getColor(R.color.colorBlack));
            //加载显示文本
            loadTermsOfService(authority_webview);
            agree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //保存用户已经同意服务条款
                    PreferenceStore2.setAuthority(FunctionActivity.this, true);
                    // Calling finish removes the guide, so pressing Back from MainActivity does
                    // not return here.
                    startActivity(new Intent(FunctionActivity.this, MainActivity.class));
                    finish();

                }
            });

            disagree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.addContentView(view, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            // Touching outside the dialog does not cancel it, so the user has to pick agree or
            // disagree.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();


    }

    // 初始化控件
    private void findViews() {
        tryNowButton = (TextView) findViewById(R.id.btn_LANG_HOME_FUNCTION_SCREEN_Trynow);
        viewPager = (ViewPager) findViewById(R.id.vp_ANG_HOME_FUNCTION_SCREEN);
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dot);
    }

    // 初始化滑动图片的底部小点
    private void initDots() {
        // Precondition: dotsLayout must already hold at least three ImageView children from the
        // layout, or getChildAt returns null or the cast fails.
        dots = new ImageView[functionPics.length];

        for ( int i = 0; i < functionPics.length; i++ ) {
            dots[i] = (ImageView) dotsLayout.getChildAt(i);
            dots[i].setEnabled(true);
            dots[i].setTag(i);
        }
        // Page 0 starts as the selected page, so its dot is the disabled one.
        currentPage = 0;
        dots[currentPage].setEnabled(false);
    }

    /**
     * 当滑动切换页面时，跟着变化底部小点和立即体验按钮
     */
    private void updateDots(int position) {
        // 当滑动到最后一页的时候才显示开始按钮
        tryNowButton.setVisibility(position == dots.length - 1 ? View.VISIBLE : View.GONE);

        // Example: moving from page 0 to page 2 disables dot 2, re-enables dot 0 and shows the
        // button, since 2 equals dots.length - 1; going back to page 1 hides the button again.
        dots[position].setEnabled(false);
        dots[currentPage].setEnabled(true);
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        updateDots(position);
    }

    /**
     * 引导页图片切换适配器
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<View> pages; // 当前页面

        public ViewPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        /**
         * 移除子控件
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        /**
         * 获取子控件数量
         */
        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return pages != null ? pages.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            // The page view itself is the key object, which is why isViewFromObject can compare by
            // identity.
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * 加载服务条款
     */
    public void loadTermsOfService(WebView authority_webview){
        // Any locale the helper reports as non-Chinese gets the English terms, and a Chinese
        // locale gets the Chinese file.
        if(CommonUtils2.isNotChineseLocale(getApplicationContext())){
            loadTermsUrl(authority_webview, true);
        }else {
            loadTermsUrl(authority_webview, false);
        }
    }

    /**
     * 加载服务条款
     */
    private void loadTermsUrl(WebView authority_webview, boolean isEnglish) {
        if(isEnglish){
            authority_webview.loadUrl("file:///android_asset/termsOfServiceInEnFvw.html");
        }else {
            authority_webview.loadUrl("file:///android_asset/termsOfServiceInChFvw.html");
        }
    }


}
