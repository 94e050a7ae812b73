/*
 * Supplies ShareItem entries to a grid. Each cell is inflated from gradeview_item, and its text
 * shows the item's label while its image shows the drawable named by the item's icon resource id.
 */
package com.priratia.svwentrynaviapp.share.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;

import java.util.ArrayList;
import java.util.List;

public class ShareGridAdapter extends BaseAdapter {

    private Context context;

    private List<ShareItem> items;

    public ShareGridAdapter(Context context) {
        this.context = context;
        items = new ArrayList<ShareItem>();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list appear after
     * the next notifyDataSetChanged. A null list makes getCount throw.
     */
    public void setItems(List<ShareItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and do not stay tied to an item
        // across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The grid passes a recycled cell when it has one; a new cell is inflated only when it
        // does not.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gradeview_item, null);

        }
        ImageView imageView = (ImageView) view.findViewById(R.id.item_image_gride);
        TextView textView = (TextView) view.findViewById(R.id.item_text_gride);
        ShareItem item = items.get(position);
        textView.setText(item.getLabel());
        imageView.setImageDrawable(context.getResources().getDrawable(item.getIconRes()));
        return view;
    }
}
