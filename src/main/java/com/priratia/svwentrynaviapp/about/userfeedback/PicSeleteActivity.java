/*
 * Screen for picking up to 5 - picNum photos from the device. onCreate reads the screen height and
 * the "num" extra, then scans MediaStore for JPEG and PNG images on a worker thread, filling
 * imagePaths and imageDirs. When the scan ends, the handler on the main thread builds the
 * all-images grid and the folder popup. Picking a folder calls dismissDialog, which switches
 * between the all-images grid (AllPicAdapter) and a per-folder grid (SelectedPicAdapter) and
 * carries the selection and limit across. The confirm button returns the chosen paths as "picurls"
 * with result code 1.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.BaseActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.widget.dialog.LoadingDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PicSeleteActivity extends BaseActivity implements
        View.OnClickListener, DirPopupWindow.DirSelectListener {
    /**
     * Log tag used in every Logger call here.
     */
    private String TAG = "PicSeleteActivityTag";
    // 标题栏
    private RelativeLayout titleBar;
    private ImageView backButton;
    private TextView titleText;
    private TextView nextButton;
    private Context context;
    private LoadingDialog loadingDialog;

    private GridView selectedGrid;
    private TextView chooseDirText;
    private RelativeLayout chooseDirLayout, bottomLayout;
    private DirPopupWindow dirPopup;
    /**
     * Folder shown by the per-folder grid. After the scan it is the last folder the query loop met
     * for the first time; it is null when no folder was found.
     */
    private File imageDir;
    private List<String> fileNames = new ArrayList<String>();
    private SelectedPicAdapter selectedAdapter;
    /**
     * Used only to size the folder popup.
     */
    private int screenHeight;

    private GridView allPicGrid;
    /**
     * Filled by the scan thread, then reversed once in the handler so the newest images come
     * first.
     */
    private List<String> imagePaths = new ArrayList<String>();
    private List<ImageFolder> imageDirs = new ArrayList<ImageFolder>();
    private AllPicAdapter allPicAdapter;
    /**
     * Number of pictures already chosen elsewhere, read from the "num" extra. The selection limit
     * is 5 - picNum; e.g. num = 2 allows 3 more.
     */
    private int picNum = 0;

    /**
     * Created as a field on the main thread, so handleMessage runs there. It is the hand-off point
     * where the scan thread's lists are used by the UI. Any message triggers it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The query sorts by modification date ascending, so reversing puts the newest image
            // first.
            Collections.reverse(imagePaths);
            allPicAdapter = new AllPicAdapter(context, imagePaths, 5 - picNum);
            allPicGrid.setAdapter(allPicAdapter);
            allPicGrid.setVisibility(View.VISIBLE);
            loadingDialog.dismiss();
            // The order matters: the adapter must exist before showDirPopup, because
            // dismissDialog, reached only through the popup, reads allPicAdapter.
            loadFileNames();
            showDirPopup();
        }
    };

    private void loadFileNames() {
        // A null imageDir means the scan added no folder, either because nothing matched or
        // because storage was unreadable.
        if (imageDir == null) {
            // 未扫描到图片，详细SD卡是否插好
            CommonUtils2.showShortToast(getApplicationContext(), CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_NOPIC_TOAST));
            chooseDirLayout.setEnabled(false);
            Logger.logError(TAG, "data2View mImgDir == null");
            return;
        } else {
            // Lists every file name in the folder with no extension filter and reverses it.
            // dismissDialog later replaces this list with a filtered one.
            fileNames = Arrays.asList(imageDir.list());
            Collections.reverse(fileNames);
        }
    }

    private void showDirPopup() {
        // With no folders there is no popup, and the choose-folder click listener then returns
        // early.
        if (imageDirs.size() > 0) {
            // The popup fills the width, and its height is 63% of the screen, truncated; e.g. a
            // 1920 px screen gives 1209 px.
            dirPopup = new DirPopupWindow(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (screenHeight * 0.63),
                    imageDirs,
                    LayoutInflater.from(getApplicationContext()).inflate(
                            R.layout.list_dir, null));

            // Uses the first folder's cover as a thumbnail sized to the px210 dimension on both
            // sides.
            dirPopup.setCoverImage(CommonUtils2.getThumbnail(imageDirs.get(0).getCoverPath(),
                    (int) getResources().getDimension(R.dimen.px210),
                    (int) getResources().getDimension(R.dimen.px210)));
            dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Undoes the 0.3 window dimming applied when the popup is opened.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);
                }
            });

            // Registers this activity's dismissDialog as the folder-choice callback.
            dirPopup.setDirSelectListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_selete);

        context = this;
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;

        // Clears the image loader's cache on entry. finish clears it again on exit.
        ImageLoader.getInstance().clearCache();
        initViews();
        // initViews must run first, because loadImages and the handler use the views it looks up
        // and the picNum it reads.
        loadImages();
        bindListeners();
    }

    private void loadImages() {
        // If storage is not mounted, only a toast is shown: no dialog, no scan and no adapter, so
        // the grid stays empty.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        // new下面子线程扫描
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context,
                    R.style.CommonDialog, CommonUtils2.getString2(context,
                    R.string.LANG_LMN_LOADING_Text));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Back dismisses the dialog and closes the screen. The listener returns true
                    // for every key, so no key reaches the dialog while loading.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        loadingDialog.dismiss();
                        finish();
                    }
                    return true;
                }
            });
        }
        loadingDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = context
                        .getContentResolver();
                // 只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED);

                // Used to add each parent folder to imageDirs only once.
                Set<String> mDirPaths = new HashSet<String>();

                if (mCursor != null) {
                    Logger.logError(TAG, "" + mCursor.getCount());
                    String mCoverPath = null;
                    while (mCursor.moveToNext()) {
                        String path = mCursor
                                .getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                        // Every row's path goes into the all-images list, even when its folder is
                        // skipped below.
                        imagePaths.add(path);
                        if (mCoverPath == null)
                            mCoverPath = path;
                        File parentFile = new File(path).getParentFile();
                        if (parentFile == null)
                            continue;
                        String dirPath = parentFile.getAbsolutePath();
                        // A folder that cannot be listed is skipped, and only the first image seen
                        // in each folder becomes its cover.
                        if (parentFile.list() == null)
                            continue;
                        if (mDirPaths.contains(dirPath)) {
                            continue;
                        } else {
                            mDirPaths.add(dirPath);
                        }

                        ImageFolder mImageFolder = new ImageFolder();
                        mImageFolder.setPath(dirPath);
                        mImageFolder.setCoverPath(path);

                        // The count comes from file names ending in .jpg, .png or .jpeg, matched
                        // case-sensitively. It can therefore differ from the number of MediaStore
                        // rows for that folder.
                        if (parentFile == null || parentFile.length() <= 0) {
                            mImageFolder.setImageCount(0);
                        } else {
                            int picSize = parentFile
                                    .list(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir,
                                                              String filename) {
                                            if (filename.endsWith(".jpg")
                                                    || filename.endsWith(".png")
                                                    || filename.endsWith(".jpeg"))
                                                return true;
                                            return false;
                                        }
                                    }).length;
                            mImageFolder.setImageCount(picSize);
                        }

                        imageDirs.add(mImageFolder);
                        imageDir = parentFile;

                    }

                    mCursor.close();
                }
                // Sent even when the cursor is null, so the handler still runs, dismisses the
                // dialog, and sees empty lists with imageDir null.
                handler.sendEmptyMessage(0x110);
            }
        }).start();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_button_title_back);
        titleText = (TextView) findViewById(R.id.tv_button_title);
        titleBar = (RelativeLayout) findViewById(R.id.button_title);
        setStatusBarMargin(titleBar, context);
        titleText.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_Title));

        nextButton = (TextView) findViewById(R.id.btn_button_title_next);
        // Defaults to 0, which gives a limit of 5. The button starts as "(0/limit)" and disabled.
        picNum = getIntent().getIntExtra("num", 0);
        nextButton.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_OK) + "(0/" + (5 - picNum) + ")");
        nextButton.setEnabled(false);
        selectedGrid = (GridView) findViewById(R.id.id_gridView);
        chooseDirText = (TextView) findViewById(R.id.tv_choose_dir);
        chooseDirLayout = (RelativeLayout) findViewById(R.id.btn_choose_dir);
        bottomLayout = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        allPicGrid = (GridView) findViewById(R.id.allpic_gridView);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        chooseDirLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dirPopup stays null until the scan finishes with at least one folder.
                if (dirPopup == null) {
                    return;
                }
                dirPopup.setAnimationStyle(R.style.anim_popup_dir);
                dirPopup.showAsDropDown(bottomLayout, 0, 0);

                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Dims the activity window while the popup is shown. The popup's dismiss listener
                // restores alpha 1.0.
                lp.alpha = 0.3f;
                getWindow().setAttributes(lp);

            }
        });

    }

    /**
     * Folder-choice callback. A null folder means "all images" and anything else is one folder. In
     * both branches the selection list and limit of the grid being hidden are copied to the grid
     * being shown, and then the popup is closed.
     */
    @Override
    public void dismissDialog(ImageFolder folder) {
        if (folder == null) {// 全部图片
            Logger.logError(TAG, "selected 全部图片");
            allPicGrid.setVisibility(View.VISIBLE);
            // selectedAdapter is null until a folder has been chosen once, so the first switch
            // back to all images keeps the adapter's own selection.
            if (selectedAdapter != null) {
                allPicAdapter
                        .setSelectedImages(SelectedPicAdapter.getSelectedImages());
                allPicAdapter.setMaxCount(selectedAdapter
                        .getMaxCount());
            }
            selectedGrid.setVisibility(View.GONE);
            chooseDirText.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_Allpicture));
            dirPopup.dismiss();
        } else {// 相册
            Logger.logError(TAG, "selected 相册图片");
            allPicGrid.setVisibility(View.GONE);
            selectedGrid.setVisibility(View.VISIBLE);

            // On the first folder pick there is no previous folder adapter, so this copy is
            // skipped. The new adapter below gets the state instead.
            if (selectedAdapter != null) {
                selectedAdapter.setMaxCount(allPicAdapter.getMaxCount());
                selectedAdapter.setSelectedImages(allPicAdapter
                        .getSelectedImages());
            }

            Logger.logError(TAG, "selected1 :" + folder.getPath());
            imageDir = new File(folder.getPath());
            // Only .jpg, .png and .jpeg names are listed, with the newest listing order first
            // after the reverse. Paths are rebuilt from imageDir's absolute path, which is passed
            // to the adapter.
            fileNames = Arrays.asList(imageDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".jpg") || filename.endsWith(".png")
                            || filename.endsWith(".jpeg"))
                        return true;
                    return false;
                }
            }));
            Collections.reverse(fileNames);

            selectedAdapter = new SelectedPicAdapter(
                    getApplicationContext(), fileNames, R.layout.grid_item,
                    imageDir.getAbsolutePath(), nextButton, 5 - picNum);

            selectedGrid.setAdapter(selectedAdapter);
            chooseDirText.setText(folder.getDirName());
            // The new adapter takes the all-images grid's limit and selection list, so the
            // selection carries into the folder view.
            selectedAdapter.setMaxCount(allPicAdapter.getMaxCount());
            selectedAdapter.setSelectedImages(allPicAdapter.getSelectedImages());
            dirPopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_button_title_back:
                this.finish();
                break;
            case R.id.btn_button_title_next:
                Intent intent = new Intent();
                // The folder grid's static selection is preferred. The all-images selection is
                // copied into a new ArrayList so it can be sent as Serializable. If both are
                // empty, no "picurls" extra is set, but result code 1 is still returned.
                if (SelectedPicAdapter.getSelectedImages().size() > 0) {
                    intent.putExtra("picurls",
                            (Serializable) SelectedPicAdapter.getSelectedImages());
                } else if (allPicAdapter.getSelectedImages().size() > 0) {
                    intent.putExtra("picurls",
                            new ArrayList(allPicAdapter
                                    .getSelectedImages()));
                }
                setResult(1, intent);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 根据已选图片数量启用或禁用确定按钮
     */
    private void updateNextButton(int imageCount) {
        if (imageCount == 0) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError(TAG, "onDestroy");
        // Both adapters may be null here if the screen closed before the scan finished or before
        // any folder was picked.
        if (allPicAdapter != null) {
            allPicAdapter.clearSelectedImages();
        }
        if (selectedAdapter != null) {
            selectedAdapter.clearSelectedImages();
        }
    }

    @Override
    public void finish() {
        // Every exit here goes through finish, including the back key, the back button and the
        // loading dialog's back key, so the cache is always cleared.
        ImageLoader.getInstance().clearCache();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, and repeats from a held key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 全部图片列表的适配器
     */
    class AllPicAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<String> imagePaths = null;
        ViewHolder holder = null;
        private List<String> selectedImages = new ArrayList<String>();
        private int maxCount;

        /**
         * maxCount starts at 5 - picNum, as set by the handler.
         */
        private AllPicAdapter(Context context, List<String> imagePaths, int maxCount) {
            this.imagePaths = imagePaths;
            inflater = LayoutInflater.from(context);
            this.maxCount = maxCount;
            Logger.logError(TAG, "AllPicAdapter convert1:" + maxCount);
        }

        public List<String> getSelectedImages() {
            Logger.logError(TAG, "AllPicAdapter getmSelectedImage " + selectedImages.size());
            return selectedImages;
        }

        public void clearSelectedImages() {
            selectedImages.clear();
        }

        public int getMaxCount() {
            Logger.logError(TAG, "AllPicAdapter getNum " + maxCount);
            return maxCount;
        }

        /**
         * Stores the given list itself, not a copy, so later changes through either reference
         * affect both.
         */
        public void setSelectedImages(List<String> images) {
            selectedImages = images;
            notifyDataSetChanged();
        }

        public void setMaxCount(int count) {
            maxCount = count;
            updateNextButton(count);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and its holder only when no view is passed in, and otherwise reuses the
         * holder from the view's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.allpic_grid_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.allpic_item_image);
                holder.selectView = (ImageView) convertView.findViewById(R.id.allpic_item_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // When the image view's tag for this key does not match this row's path, the old
            // bitmap is cleared before loading, so a reused row does not show its previous
            // picture.
            if (!imagePaths.get(position).equals(holder.imageView.getTag(com.pulltorefresh.R.color.black))) {
                holder.imageView.setImageBitmap(null);
            }
            ImageLoader.getInstance().loadImage(imagePaths.get(position), holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on a selected path deselects it. An unselected path is added only
                    // while the selection is below maxCount; e.g. with maxCount 3 and 3 chosen, a
                    // fourth tap shows the toast and the count stays 3.
                    if (selectedImages.contains(imagePaths.get(position))) {
                        selectedImages.remove(imagePaths.get(position));
                        holder.selectView.setImageResource(R.drawable.pictures_unselected);
                        holder.imageView.setColorFilter(null);
                    } else if (selectedImages.size() < maxCount) {
                        selectedImages.add(imagePaths.get(position));
                        holder.selectView.setImageResource(R.drawable.pictures_selected);
                        holder.imageView.setColorFilter(Color.parseColor("#77000000"));
                    } else {
                        Logger.logError(TAG,
                                "AllPicAdapter convert4:" + maxCount + " " + selectedImages.size());
                        CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_TOAST));
                    }
                    nextButton.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_OK)
                            + "(" + selectedImages.size() + "/" + maxCount + ")");
                    Logger.logError(TAG,
                            "AllPicAdapter convert2:" + maxCount + " " + selectedImages.size());
                    // Redraws every visible row so the marks and filters match selectedImages.
                    notifyDataSetChanged();
                }
            });
            // Sets the selection mark and dark filter on each bind so a reused view shows this
            // row's own state.
            if (selectedImages.contains(imagePaths.get(position))) {
                holder.selectView.setImageResource(R.drawable.pictures_selected);
                holder.imageView.setColorFilter(Color.parseColor("#77000000"));
            } else {
                holder.selectView.setImageResource(R.drawable.pictures_unselected);
                holder.imageView.setColorFilter(null);
            }
            // The button is enabled while at least one image is selected in this grid.
            updateNextButton(selectedImages.size());
            Logger.logError(TAG, "AllPicAdapter convert3:" + maxCount + " " + selectedImages.size());
            return convertView;
        }

        private class ViewHolder {
            private ImageView imageView;
            private ImageView selectView;
        }
    }

}
