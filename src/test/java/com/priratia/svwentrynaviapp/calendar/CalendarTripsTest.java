package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.svwentrynaviapp.calendar.TripScreens.click;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.create;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.day;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.place;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTripsTest {

    @Test
    public void twoNewTripsAreListedByDay() {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        Calendar weekly = day(2, 9, 30);
        Calendar once = day(5, 14, 0);
        // Reminder row 6 is one hour before; repeat row 3 is weekly.
        create(list, "Office", place("Office Tower", "1 Jianguomen St", 39.908, 116.434), weekly, 6, 3);
        // Left empty, the title is saved as the default trip name.
        create(list, "", place("Summer Palace", "19 Xinjiangongmen Rd", 39.999, 116.275), once, -1, -1);

        List<ReminderModel> stored = NaviDatabaseHelper.getInstance(list.get()).queryAllSchedules();
        assertEquals(2, stored.size());
        assertEquals("Office", stored.get(0).getTitle());
        assertEquals(4, stored.get(0).getRepeatNum());
        assertEquals(6, stored.get(0).getRemindNum());
        assertEquals("Trip", stored.get(1).getTitle());
        assertEquals(0, stored.get(1).getRepeatNum());
        assertEquals(Arrays.asList(
                DateUtil.formatMillis(weekly.getTimeInMillis(), "yyyy-MM-dd"), "Map", "1.Office", "1 Jianguomen St", "09:30",
                DateUtil.formatMillis(once.getTimeInMillis(), "yyyy-MM-dd"), "Map", "1.Trip", "19 Xinjiangongmen Rd", "14:00"),
                texts(list.get().findViewById(R.id.lv_scheduling)));
    }

    @Test
    public void tripOpensFromListIsEditedThenDeleted() {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        create(list, "Dentist", place("Clinic", "8 Wangfujing St", 39.914, 116.411), day(3, 8, 0), -1, 3);

        ((ExpandableListView) list.get().findViewById(R.id.lv_scheduling)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(CalendarDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, open.intent).setup().get();
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Dentist", "8 Wangfujing St", "Reminder: 15 minutes before")));
        assertTrue(shown.toString(), shown.contains("Repeat Weekly (" + DateUtil.getRepeatWeekdayName(detail,
                DateUtil.formatDateDetail(DateUtil.formatMillis(day(3, 8, 0).getTimeInMillis(), "yyyy-MM-dd"), detail).split(" ")[4]) + ")"));

        ShadowActivity.IntentForResult edit = click(detail, R.id.btn_scheduling_edit);
        CalendarNewBuildActivity build = Robolectric.buildActivity(CalendarNewBuildActivity.class, edit.intent).setup().get();
        assertEquals("Dentist", ((EditText) build.findViewById(R.id.et_scheduling_content)).getText().toString());
        ((EditText) build.findViewById(R.id.et_scheduling_content)).setText("Dentist, second visit");
        TripScreens.returnFrom(detail, edit, build, R.id.btn_button_title_next);
        assertEquals("Dentist, second visit", ((TextView) detail.findViewById(R.id.tv_scheduling_detail_content)).getText().toString());
        assertEquals(1, NaviDatabaseHelper.getInstance(detail).queryAllSchedules().size());

        detail.findViewById(R.id.btn_scheduling_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(0, NaviDatabaseHelper.getInstance(detail).queryAllSchedules().size());
    }

    @Test
    public void newTripNeedsAPlaceAndAsksBeforeLeavingWithChanges() {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        ShadowActivity.IntentForResult open = click(list.get(), R.id.btn_button_title_next);
        CalendarNewBuildActivity build = TripScreens.fill(list.get(), open.intent, "Gym", null, day(1, 7, 0), -1, -1);

        build.findViewById(R.id.btn_button_title_next).performClick();
        assertEquals("Please choose a place", ShadowToast.getTextOfLatestToast());
        assertFalse(build.isFinishing());

        build.findViewById(R.id.btn_button_title_back).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_confirm_dialog_cancel).performClick();
        assertTrue(build.isFinishing());
        assertEquals(0, NaviDatabaseHelper.getInstance(build).queryAllSchedules().size());
    }
}
