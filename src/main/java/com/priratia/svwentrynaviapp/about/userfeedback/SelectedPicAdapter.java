/*
 * Binds one folder's file names to grid cells, building each full path from dirPath and the name.
 * A tap toggles that path in the selection, up to maxCount. Each tap refreshes the next button's
 * count and enabled state, then redraws the grid so the marks follow the selection.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个相册的图片适配器。The selection is static, so it outlives the adapter that a folder switch
 * replaces; setSelectedImages keeps the given list itself, shared with the all-pictures grid.
 */
public class SelectedPicAdapter extends BaseListAdapter<String> {
    /**
     * Holds full paths, not file names, so same-named files from different folders stay distinct.
     */
    private static List<String> selectedImages = new ArrayList<String>();

    private String dirPath;
    private TextView nextButton;
    private int maxCount;

    public SelectedPicAdapter(Context context, List<String> fileNames, int layoutId, String dirPath, TextView nextButton, int maxCount) {
        super(context, fileNames, layoutId);
        this.dirPath = dirPath;
        this.nextButton = nextButton;
        this.maxCount = maxCount;
    }

    public static List<String> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Later changes made through this adapter show in the caller's list too, since the same list
     * object is kept.
     */
    public void setSelectedImages(List<String> images) {
        selectedImages = images;
        notifyDataSetChanged();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        // A lower limit does not drop paths already selected; it only blocks new additions.
        this.maxCount = maxCount;
    }

    public void clearSelectedImages() {
        // Clears the shared list in place, so every holder of that list sees it empty.
        selectedImages.clear();
    }

    @Override
    public void bindView(GridItemHolder holder, String item) {
        // e.g. dirPath /sdcard/DCIM and item a.jpg give /sdcard/DCIM/a.jpg.
        final String path = dirPath + "/" + item;
        final ImageView imageView = holder.getView(R.id.id_item_image);
        final ImageView selectView = holder.getView(R.id.id_item_select);
        ImageLoader.getInstance().loadImage(path, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle and limit as the all-pictures grid.
                if (selectedImages.contains(path)) {
                    selectedImages.remove(path);
                } else if (selectedImages.size() < maxCount) {
                    selectedImages.add(path);
                } else {
                    CommonUtils2.showShortToast(context, CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_TOAST));
                }
                // The label appends count over limit, e.g. "(3/9)", and the button is enabled only
                // while at least one picture is selected.
                nextButton.setText(CommonUtils2.getString2(context, R.string.LANG_ADD_PICTURE_AD_OK)
                        + "(" + selectedImages.size() + "/" + maxCount + ")");
                nextButton.setEnabled(selectedImages.size() > 0);
                notifyDataSetChanged();
            }
        });
        // Both branches set the mark and the filter on every bind, because recycled cells keep the
        // look of their last picture.
        if (selectedImages.contains(path)) {
            selectView.setImageResource(R.drawable.pictures_selected);
            imageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            selectView.setImageResource(R.drawable.pictures_unselected);
            imageView.setColorFilter(null);
        }
    }
}
