/*
 * A RecyclerView decoration that reserves space after each item and paints a drawable divider
 * there. In a vertical list the divider is a line under each item; in a horizontal list it is a
 * bar to the item's right. setDividerResource must be called before the list lays out or draws,
 * because getItemOffsets and both draw methods read the drawable without a null check.
 */
package com.priratia.svwentrynaviapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    private Drawable divider;
    private Context context;

    public DividerItemDecoration(Context context, int orientation) {
        this.context = context;
        setOrientation(orientation);
    }

    public void setDividerResource(int drawId) {
        divider = context.getResources().getDrawable(drawId);
    }

    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager orientation constants are accepted. Any other value
        // throws, including when passed to the constructor.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The line is inset 10 px inside the list padding on both sides.
        int startX = parent.getPaddingLeft() + 10;
        int endX = parent.getWidth() - parent.getPaddingRight() - 10;
        View child;
        RecyclerView.LayoutParams layoutParams;
        int bottom;
        int top;
        int childCount = parent.getChildCount();
        // Dividers are drawn only under children from index 1 onward, so the first visible child
        // gets none. With zero or one child, nothing is drawn.
        if (childCount <= 1) {
            return;
        }
        for (int i = 1; i < childCount; i++) {
            child = parent.getChildAt(i);
            RecyclerView nRecyclerView = new RecyclerView(parent.getContext());
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin. For example, a child bottom
            // of 200 with a margin of 4 and a 2 px drawable gives a top of 204 and a bottom of
            // 206.
            top = child.getBottom() + layoutParams.bottomMargin;
            bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(startX, top, endX, bottom);
            divider.draw(c);
        }

    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int startY = parent.getPaddingTop();
        int endY = parent.getHeight() - parent.getPaddingBottom();
        View child;
        RecyclerView.LayoutParams layoutParams;
        int left;
        int right;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            left = child.getRight() + layoutParams.rightMargin;
            right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, startY, right, endY);
            divider.draw(c);
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Offsets apply to every item, including the first: below the item when vertical, to
            // its right when horizontal.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
