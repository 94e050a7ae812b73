/*
 * Fills a popup with a list of image folders below a fixed all-pictures row, and reports which one
 * the user picked. The base class drives setup through the init hooks: initViews finds the list
 * and the cover, initData sets the adapter over items, and initListeners wires both click paths.
 * Nothing here dismisses the popup; the listener receives the folder, or null for the all-pictures
 * row, and decides what follows.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;

import java.util.List;

/**
 * 相册选择弹窗：first the all-pictures row, then one row per folder. A choice is reported through
 * DirSelectListener; null means all pictures.
 */
public class DirPopupWindow extends BasePopupWindow<ImageFolder> {
    // Assigned in the init hooks, which the base constructor calls before field initializers
    // would run, so none of these has an initializer.
    private ListView dirList;
    private ImageView allCoverImage;
    /**
     * Set after construction; clicks before it is set do nothing.
     */
    private DirSelectListener dirSelectListener;

    public interface DirSelectListener {
        void dismissDialog(ImageFolder folder);
    }

    public DirPopupWindow(int width, int height, List<ImageFolder> folders, View contentView) {
        super(contentView, width, height, true, folders);
    }

    @Override
    protected void setExtras(Object... extras) {
    }

    @Override
    public void initViews() {
        dirList = (ListView) findChildView(R.id.id_list_dir);
        allCoverImage = (ImageView) findChildView(R.id.id_dir_all_cover);
    }

    @Override
    public void initData() {
        dirList.setAdapter(new BaseListAdapter<ImageFolder>(context, items, R.layout.list_dir_item) {
            @Override
            public void bindView(GridItemHolder holder, ImageFolder item) {
                ((TextView) holder.getView(R.id.id_dir_item_name)).setText(item.getDirName());
                // Covers go through the shared ImageLoader, whose view tag keeps a recycled row
                // showing only its own folder's cover.
                ImageLoader.getInstance().loadImage(item.getCoverPath(), (ImageView) holder.getView(R.id.id_dir_item_image));
            }
        });
    }

    @Override
    public void initListeners() {
        findChildView(R.id.id_dir_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dirSelectListener != null) {
                    dirSelectListener.dismissDialog(null);
                }
            }
        });
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dirSelectListener != null) {
                    // List positions map straight onto items because the all-pictures row is a
                    // separate view, not a row of this ListView.
                    dirSelectListener.dismissDialog(items.get(position));
                }
            }
        });
    }

    public void setCoverImage(Bitmap bitmap) {
        // Works only after initViews has run, since allCoverImage is assigned there.
        allCoverImage.setImageBitmap(bitmap);
    }

    public void setDirSelectListener(DirSelectListener listener) {
        this.dirSelectListener = listener;
    }
}
