/*
 * Pairs one inflated row view with a cache of its child views, and stores itself in the view's
 * tag. get either inflates a new row or takes the holder back out of a recycled view's tag and
 * updates its position; getView then looks children up through the cache.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 网格项的ViewHolder。A new view is inflated only when there is none to reuse; found child views
 * are kept so each lookup runs once per view.
 */
public class GridItemHolder {
    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;
    private int position;

    private GridItemHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get finds this holder again on reuse, so a convertView must carry a
        // GridItemHolder tag or the cast in get fails.
        convertView.setTag(this);
    }

    public static GridItemHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new GridItemHolder(context, parent, layoutId, position);
        }
        GridItemHolder holder = (GridItemHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            // A missing id is stored as null, which reads back as absent, so the next call
            // searches again.
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return convertView;
    }
}
