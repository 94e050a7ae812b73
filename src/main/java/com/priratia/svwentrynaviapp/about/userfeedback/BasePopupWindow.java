/*
 * Base for popups anchored to a view. The constructor fixes the whole setup order: it stores the
 * anchor and its context, keeps the item list if one is given, passes any extra arguments to
 * setExtras, makes outside taps dismiss the popup, and then calls initViews, initData and
 * initListeners in that order. Subclasses provide those four hooks and can rely on that order.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

@SuppressWarnings("deprecation")
public abstract class BasePopupWindow<T> extends PopupWindow {
	protected Context context;
	protected View anchorView;
	protected List<T> items;

	/**
	 * PopupWindow
	 * 
	 * @param anchor
	 *            需要从Activity获取
	 */
	public BasePopupWindow(View anchor, int width, int height,
			boolean focusable, List<T> items) {
		// An empty extras array skips the setExtras call in the other constructor.
		this(anchor, width, height, focusable, items, new Object[0]);
	}

	public BasePopupWindow(View anchor, int width, int height,
			boolean focusable, List<T> items, Object... extras) {
		super(anchor, width, height, focusable);
		this.anchorView = anchor;
		this.context = anchor.getContext();
		// A null list leaves items null, so subclasses must handle that.
		if (items != null) {
			this.items = items;
		}
		if (extras != null && extras.length > 0) {
			setExtras(extras);
		}
		// A background drawable is set together with touchable and outside-touchable, and the
		// interceptor below then closes the popup on an ACTION_OUTSIDE event.
		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
		setOutsideTouchable(true);
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// 如果点击了popupwindow的外部，popupwindow也会隐藏
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					// Returning true consumes the outside touch; any other event returns false and
					// is handled normally.
					return true;
				}
				return false;
			}
		});

		// These hooks run inside the constructor, before any subclass constructor body or field
		// initializer has run.
		initViews();
		initData();
		initListeners();
	}

	protected abstract void setExtras(Object... extras);

	/**
	 * Searches the anchor view's subtree, not the popup's own content.
	 */
	public View findChildView(int id) {
		return this.anchorView.findViewById(id);
	}

	public abstract void initViews();

	public abstract void initData();

	public abstract void initListeners();

}
