/*
 * Generic list adapter that keeps a context, an inflater, an item list and one layout id, and
 * builds each row in two steps: GridItemHolder.get supplies a holder for that layout and position,
 * then the subclass's bindView fills it from the item at that position. Row ids are the positions
 * themselves.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	protected final int layoutId;

	public BaseListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// items is stored without a null check, so a null list makes this throw.
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridItemHolder holder = createHolder(position, convertView, parent);
		bindView(holder, getItem(position));
		return holder.getConvertView();
	}

	private GridItemHolder createHolder(int position, View convertView,
			ViewGroup parent) {
		return GridItemHolder.get(context, convertView, parent, layoutId,
				position);
	}

	/**
	 * Runs on every getView call with the holder and the item at that position.
	 */
	public abstract void bindView(GridItemHolder holder, T item);
}
