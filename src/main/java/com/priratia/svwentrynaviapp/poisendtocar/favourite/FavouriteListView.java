/*
 * Lets one row of the list be dragged sideways by scrolling that row's own content, then animates
 * it open or back to rest. A touch-down picks the row under the finger and sets the drag limits
 * from its padding. A move past the touch slop either starts a horizontal drag or leaves the
 * gesture to normal list handling. Lifting the finger settles the row through a Scroller, which
 * computeScroll steps frame by frame. swipedView, the limits and the opened flag carry over
 * between gestures, so close() and the settle methods act on the row touched last.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Scroller;

public class FavouriteListView extends ListView {

	/**
	 * Compared against swipeMode: RIGHT accepts drags where the finger moves left, LEFT where it
	 * moves right, BOTH accepts either, and NONE sends a touch-down straight to the plain list
	 * without picking a row.
	 */
	public static int MODE_NONE = 0;
	public static int MODE_LEFT = 1;
	public static int MODE_RIGHT = 2;
	public static int MODE_BOTH = 3;

	private int touchPosition;
	private View swipedView;
	/**
	 * Starts as MODE_RIGHT, and nothing in this class changes it.
	 */
	private int swipeMode = 2;
	private Scroller scroller;
	private int leftLimit = 0;
	private int rightLimit = 0;
	private boolean swiping = false;
	private boolean opened = false;
	private int swipedViewId = 0;
	private int touchSlop;
	private int downY;
	private int downX;

	public FavouriteListView(Context context) {
		this(context, null);
	}

	public FavouriteListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FavouriteListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean passTheEvent = false;
		int movePosition = 0;
		int action = ev.getAction();
		int currentX = (int) ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("touch-->down");
			if (swipeMode == FavouriteListView.MODE_NONE) {
				passTheEvent = super.onTouchEvent(ev);
			} else if (opened) {
				closeItem();
				passTheEvent = false;
			} else if (scroller.isFinished()) {
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				touchPosition = this.pointToPosition(downX, downY);
				// pointToPosition returns -1 when the touch hits no row, so there is nothing to
				// drag.
				if (touchPosition == -1) {
					passTheEvent = super.onTouchEvent(ev);
				} else {
					/*
					 * 取得按下位置对应的可见子view。
					 */
					swipedView = getChildAt(touchPosition
							- getFirstVisiblePosition());
					swipedViewId = swipedView.getId();
					/*
					 * 对limit进行初始化。
					 */
					if (swipeMode == FavouriteListView.MODE_BOTH) {
						// Limits are the negated paddings of the touched row; a limit the mode
						// does not set keeps its earlier value.
						leftLimit = -swipedView.getPaddingLeft();
						rightLimit = -swipedView.getPaddingRight();
					} else if (swipeMode == FavouriteListView.MODE_LEFT) {
						leftLimit = -swipedView.getPaddingLeft();
					} else if (swipeMode == FavouriteListView.MODE_RIGHT) {
						rightLimit = -swipedView.getPaddingRight();
					}
					// The down still reaches the list, so a tap or long press works if no drag
					// follows.
					passTheEvent = super.onTouchEvent(ev);
				}
			} else {
				passTheEvent = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			System.out.println("touch-->move");
			if (!swiping && touchPosition != -1) {
				if (Math.abs(ev.getX() - downX) > touchSlop
						&& Math.abs(ev.getY() - downY) < touchSlop) {
					/*
					 * 用downX-ev.getX()判断方向：
					 * 向左滑差值大于0，向右滑差值小于0。
					 */
					if (downX - currentX > 0
							&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_RIGHT)) {
						swiping = true;
					} else if (downX - currentX < 0
							&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_LEFT)) {
						swiping = true;
					} else {
						swiping = false;
					}

					// Whether or not a drag starts, a cancel copy of this event goes through the
					// default branch to super, so the list drops its pressed state and pending
					// click.
					MotionEvent cancelEvent = MotionEvent.obtain(ev);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL
							| (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					onTouchEvent(cancelEvent);
				}
			}
			if (swiping) {
				// Stops parent views from intercepting the rest of this gesture.
				requestDisallowInterceptTouchEvent(true);
				// 向右侧的滑动距离最大不超过rightLimit
				movePosition = downX - currentX;
				// Positive offsets are capped at rightLimit, negative ones are applied as they
				// are, and a direction the mode forbids puts the row back at 0.
				if (movePosition < 0
						&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_LEFT)) {
					swipedView.scrollTo(movePosition, 0);
				} else if (movePosition > 0
						&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_RIGHT)) {
					if (movePosition >= rightLimit) {
						movePosition = rightLimit;
					}
					swipedView.scrollTo(movePosition, 0);
				} else {
					swipedView.scrollTo(0, 0);
				}
				passTheEvent = true;
				break;
			}
			// 未进入滑动时继续按抬起处理
		case MotionEvent.ACTION_UP:
			System.out.println("touch-->up");
			if (swiping) {
				swiping = false;
				settleSwipe();
			}
			// A move that fell through without a drag has swiping false, so only this call runs
			// and the list scrolls as usual.
			passTheEvent = super.onTouchEvent(ev);
			break;
		default:
			passTheEvent = super.onTouchEvent(ev);
			break;
		}
		return passTheEvent;
	}

	/**
	 * 结算滑动。
	 */
	private void settleSwipe() {
		// Compares the row's scroll offset with half the limit on the allowed side to choose
		// between opening and going back to 0.
		if (swipeMode != FavouriteListView.MODE_NONE) {
			// 没有滑动到一半的时候复位，滑动超过一半时展开
			if (swipedView.getScrollX() > 0
					&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_RIGHT)) {
				if (swipedView.getScrollX() >= rightLimit / 2) {
					openRight();
				} else {
					closeItem();
				}
			} else if (swipedView.getScrollX() < 0
					&& (swipeMode == FavouriteListView.MODE_BOTH || swipeMode == FavouriteListView.MODE_LEFT)) {
				if (swipedView.getScrollX() <= -leftLimit / 2) {
					openLeft();
				} else {
					closeItem();
				}
			} else {
				// 抬起来的时候也要归位动画
				closeItem();
			}
		}
	}

	private void openLeft() {
		opened = true;
		int dx = leftLimit + swipedView.getScrollX();
		// Ends at -leftLimit, at one millisecond per pixel of distance.
		scroller.startScroll(swipedView.getScrollX(), 0, -dx, 0, Math.abs(dx));
		postInvalidate();
	}

	private void openRight() {
		opened = true;
		// A zero-length scroll with the default duration, so the next computeScroll pins the row
		// at rightLimit.
		scroller.startScroll(rightLimit, 0, 0, 0);
		postInvalidate();
	}

	/**
	 * 将当前item滚动回原位。
	 */
	private void closeItem() {
		opened = false;
		// Duration matches the distance in ms: an offset of 120 returns to 0 in 120 ms.
		scroller.startScroll(swipedView.getScrollX(), 0,
				-swipedView.getScrollX(), 0, Math.abs(swipedView.getScrollX()));
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// Runs while drawing; each step moves the row and requests another frame until the
		// Scroller finishes.
		if (scroller.computeScrollOffset()) {
			swipedView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Needs a row to have been touched first, because closeItem reads swipedView.
	 */
	public void close() {
		closeItem();
	}
}
