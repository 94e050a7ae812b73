/*
 * A ListView that asks for as much height as it needs, so it shows all of its rows rather than
 * scrolling them, for use inside a scrolling parent.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView{

    public NoScrollListView(Context context)

    {

        super(context);

    }

 

    public NoScrollListView(Context context, AttributeSet attrs)

    {

        super(context, attrs);

    }

 

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle)

    {

        super(context, attrs, defStyle);

    }

 

    /**
     * 重写该方法，达到使ListView适应ScrollView的效果
     */

    @Override

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)

    {

        // The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits,
        // so the size must fit in the remaining 30 bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(

                Integer.MAX_VALUE >> 2,

                MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
