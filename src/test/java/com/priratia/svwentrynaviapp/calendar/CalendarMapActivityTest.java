/*
 * A Robolectric test that creates two trips on the same day through the calendar screens and opens
 * that day's map from the list. It then follows the map screen: its date title, one card per trip,
 * and the next button paging the cards and moving the camera. It also checks the detail button
 * opening the place, and a send while no car is connected leaving a waiting record in the
 * database.
 */
package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.svwentrynaviapp.calendar.TripScreens.create;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarMapActivityTest {

    @Test
    public void dayMapShowsThatDaysTripsOneByOne() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        // day takes days from today, an hour and a minute; this start is kept because the expected
        // map title is built from it.
        Calendar morning = day(4, 9, 0);
        create(list, "Museum", "Palace Museum", morning, -1, -1);
        create(list, "Lunch", "Quanjude", day(4, 12, 0), -1, -1);

        ((ExpandableListView) list.get().findViewById(R.id.lv_scheduling)).getChildAt(0)
                .findViewById(R.id.tv_scheduling_main_map).performClick();
        // Child 0 of the list is the day's row holding the map link; its started intent is used to
        // build CalendarMapActivity by hand, because Robolectric records started activities
        // without creating them.
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        CalendarMapActivity map = Robolectric.buildActivity(CalendarMapActivity.class, open).setup().get();
        // Advances the main looper's clock two seconds so delayed work on the map and pager has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(DateUtil.formatMillis(morning.getTimeInMillis(), "yyyy-MM-dd"),
                ((TextView) map.findViewById(R.id.tv_lastmile_title)).getText().toString());
        ViewPager cards = map.findViewById(R.id.vp_calendarmap_bottom);
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals(0, cards.getCurrentItem());

        map.findViewById(R.id.btn_calendarmap_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, cards.getCurrentItem());
        MapView mapView = map.findViewById(R.id.calendar_mapview);
        // After paging to the second card, the camera sits within 0.01 degrees of latitude 39.907,
        // the second trip's place.
        assertEquals(39.907, mapView.getMap().getCameraPosition().target.latitude, 0.01);

        map.findViewById(R.id.btn_calendarmap_detail).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Quanjude (Qianmen)", ((PoiInfo) detail.getSerializableExtra("poiData")).getName());

        // Unconnected, the place sent from the card waits for the car.
        map.findViewById(R.id.btn_calendarmap_send).performClick();
        // The waiting record may be written after the click returns, so waitFor gets a query that
        // yields null while the send-to-car table is empty and the records once one exists.
        List<PoiSendToCarModel> waiting = AppLauncher.waitFor(() -> {
            List<PoiSendToCarModel> records = NaviDatabaseHelper.getInstance(map).querySendToCar("PoiSendToCarRecordTable");
            return records.isEmpty() ? null : records;
        });
        assertEquals("Quanjude (Qianmen)", waiting.get(0).getPoiModel().getName());
        assertEquals(1, waiting.get(0).getSendStatus());
    }
}
