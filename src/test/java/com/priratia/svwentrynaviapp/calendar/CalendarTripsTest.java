/*
 * Robolectric tests that drive the calendar's trip screens the way a user would. They create trips
 * from the list, open one, edit and delete it, leave the new-trip screen unsaved, and set custom
 * reminder, repeat and end-of-repeat rules. Each child screen is built by hand from the intent its
 * parent started for a result. TripScreens.returnFrom is then given the parent, that record, the
 * child and the button that finishes the child. Results are checked both on screen and in the rows
 * NaviDatabaseHelper stores, and submitWheels with collect operates the wheel pickers shown in
 * dialogs.
 */
package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.svwentrynaviapp.calendar.TripScreens.click;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.create;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.day;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.calendar.newbuild.ReminderActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.RepeatActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.RepeatDefinedActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.StopRepeatActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarTripsTest {

    @Test
    public void twoNewTripsAreListedByDay() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        // Two days from now at 9:30 and five days from now at 14:00, so the list shows two day
        // groups.
        Calendar weekly = day(2, 9, 30);
        Calendar once = day(5, 14, 0);
        // Reminder row 6 is one hour before; repeat row 3 is weekly.
        create(list, "Office", "Beijing Hotel", weekly, 6, 3);
        // Left empty, the title is saved as the default trip name.
        create(list, "", "Palace Museum", once, -1, -1);

        // The assertions below expect the rows back in creation order, Office first.
        List<ReminderModel> stored = NaviDatabaseHelper.getInstance(list.get()).queryAllSchedules();
        assertEquals(2, stored.size());
        assertEquals("Office", stored.get(0).getTitle());
        // Repeat row 3 is stored as repeat number 4 while reminder row 6 is stored as 6, so a
        // screen's row index and its stored number are not always the same.
        assertEquals(4, stored.get(0).getRepeatNum());
        assertEquals(6, stored.get(0).getRemindNum());
        assertEquals("Trip", stored.get(1).getTitle());
        // With -1 passed for the repeat, 0 is stored.
        assertEquals(0, stored.get(1).getRepeatNum());
        // texts gives every text in the list in display order: per day its date and Map link, then
        // each trip's numbered title, the place's street and the start time.
        assertEquals(Arrays.asList(
                DateUtil.formatMillis(weekly.getTimeInMillis(), "yyyy-MM-dd"), "Map", "1.Office", "东长安街33号", "09:30",
                DateUtil.formatMillis(once.getTimeInMillis(), "yyyy-MM-dd"), "Map", "1.Trip", "景山前街4号", "14:00"),
                texts(list.get().findViewById(R.id.lv_scheduling)));
    }

    @Test
    public void tripOpensFromListIsEditedThenDeleted() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        create(list, "Dentist", "Oriental Plaza", day(3, 8, 0), -1, 3);

        ((ExpandableListView) list.get().findViewById(R.id.lv_scheduling)).getChildAt(1).performClick();
        // Child 1 is the trip row under the day's row at 0, and clicking it starts the detail for
        // a result.
        ShadowActivity.IntentForResult open = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(CalendarDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, open.intent).setup().get();
        List<String> shown = texts(detail.getWindow().getDecorView());
        // The weekday is formatted in English from the same day, so the expected repeat text holds
        // whatever day the test runs.
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day(3, 8, 0).getTime());
        // With -1 passed for the reminder, the trip shows the default 15 minutes, and repeat row 3
        // reads as weekly on the start's weekday.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Dentist", "东长安街1号", "Reminder: 15 minutes before",
                "Repeat Weekly (" + weekday + ")")));

        // click returns the for-result record the press started, whose intent builds an edit
        // screen filled from the stored trip.
        ShadowActivity.IntentForResult edit = click(detail, R.id.btn_scheduling_edit);
        CalendarNewBuildActivity build = Robolectric.buildActivity(CalendarNewBuildActivity.class, edit.intent).setup().get();
        assertEquals("Dentist", ((EditText) build.findViewById(R.id.et_scheduling_content)).getText().toString());
        ((EditText) build.findViewById(R.id.et_scheduling_content)).setText("Dentist, second visit");
        // After the child's next button returns its result, the detail shows the new title, and
        // the row count shows the trip was replaced rather than added again.
        TripScreens.returnFrom(detail, edit, build, R.id.btn_button_title_next);
        assertEquals("Dentist, second visit", ((TextView) detail.findViewById(R.id.tv_scheduling_detail_content)).getText().toString());
        assertEquals(1, NaviDatabaseHelper.getInstance(detail).queryAllSchedules().size());

        detail.findViewById(R.id.btn_scheduling_delete).performClick();
        // Delete waits on the confirm dialog; its ok button removes the trip and finishes the
        // detail.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(0, NaviDatabaseHelper.getInstance(detail).queryAllSchedules().size());
    }

    @Test
    public void newTripNeedsAPlaceAndAsksBeforeLeavingWithChanges() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        ShadowActivity.IntentForResult open = click(list.get(), R.id.btn_button_title_next);
        // fill is given a null place here, which is what the save rejects below with a toast while
        // the screen stays open.
        CalendarNewBuildActivity build = TripScreens.fill(list.get(), open.intent, "Gym", null, day(1, 7, 0), -1, -1);

        build.findViewById(R.id.btn_button_title_next).performClick();
        assertEquals("Please choose a place", ShadowToast.getTextOfLatestToast());
        assertFalse(build.isFinishing());

        // Back with unsaved changes asks first; its cancel button leaves without saving, which is
        // why the database is still empty.
        build.findViewById(R.id.btn_button_title_back).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_confirm_dialog_cancel).performClick();
        assertTrue(build.isFinishing());
        assertEquals(0, NaviDatabaseHelper.getInstance(build).queryAllSchedules().size());
    }

    @Test
    public void customReminderRepeatAndEndOfRepeatAreSaved() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.openFromHome();
        ShadowActivity.IntentForResult open = click(list.get(), R.id.btn_button_title_next);
        CalendarNewBuildActivity build = TripScreens.fill(list.get(), open.intent, "Yoga", "Zhongshan Park", day(1, 18, 0), -1, -1);

        // Reminder: the custom row's wheels set to 2 h 30 min, then its radio.
        ShadowActivity.IntentForResult pick = click(build, R.id.ll_scheduling_remind);
        ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class, pick.intent).setup().get();
        ListView rows = reminder.findViewById(R.id.lv_scheduling_new);
        // Row 10 is the custom reminder; its click shows the wheel picker, and submitWheels sets
        // that picker's last two wheels to 2 and 30.
        rows.performItemClick(null, 10, 10);
        submitWheels(2, 30);
        // The radio is reached through the adapter's view for row 10 and clicked to pick the
        // custom row.
        rows.getAdapter().getView(10, null, rows).findViewById(R.id.check_schedulingm).performClick();
        TripScreens.returnFrom(build, pick, reminder, R.id.btn_button_title_next);

        // Repeat: the custom rule, every 2 weeks.
        pick = click(build, R.id.ll_scheduling_repetition);
        RepeatActivity repeat = Robolectric.buildActivity(RepeatActivity.class, pick.intent).setup().get();
        rows = repeat.findViewById(R.id.lv_scheduling_new);
        // The custom repeat rule is the adapter's last row, whatever the count.
        int custom = rows.getAdapter().getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(custom, null, rows), custom, custom);
        // Picking it starts RepeatDefinedActivity for a result from the repeat screen, one level
        // below the new-trip screen.
        ShadowActivity.IntentForResult define = shadowOf(repeat).getNextStartedActivityForResult();
        RepeatDefinedActivity rule = Robolectric.buildActivity(RepeatDefinedActivity.class, define.intent).setup().get();
        // The frequency row opens a dialog whose week row sets weeks as the unit, and the number
        // field then sets every 2.
        rule.findViewById(R.id.ll_selfdefined_frequency).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_selfdefined_week).performClick();
        ((EditText) rule.findViewById(R.id.edt_selfdefined_num)).setText("2");
        // Results go back innermost first: the rule to the repeat screen, then the repeat screen
        // to the new-trip screen.
        TripScreens.returnFrom(repeat, define, rule, R.id.btn_button_title_next);
        TripScreens.returnFrom(build, pick, repeat, R.id.btn_button_title_next);

        // End of repeat: on a date, the day after the start that the date wheels open on.
        pick = click(build, R.id.ll_scheduling_stoprepetition);
        StopRepeatActivity stop = Robolectric.buildActivity(StopRepeatActivity.class, pick.intent).setup().get();
        rows = stop.findViewById(R.id.lv_scheduling_stoprepeat);
        // Row 1 ends the repeat on a date; submitWheels with no values confirms the date wheels as
        // they open, on the day after the start.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        submitWheels();
        TripScreens.returnFrom(build, pick, stop, R.id.btn_button_title_next);
        TripScreens.returnFrom(list.get(), open, build, R.id.btn_button_title_next);

        ReminderModel saved = NaviDatabaseHelper.getInstance(build).queryAllSchedules().get(0);
        // The custom reminder is kept as row 10 with 0 days, 2 hours and 30 minutes as a string,
        // and the end is stored as type 1 with the day after the start as its date.
        assertEquals(Arrays.asList(10, "0 2 30", 8, "1,2", 1, DateUtil.formatMillis(day(2, 0, 0).getTimeInMillis(), "yyyy-MM-dd")),
                Arrays.asList(saved.getRemindNum(), saved.getSelfRemindString(), saved.getRepeatNum(),
                        saved.getSelfdefinedData(), saved.getStoprepeatNum(), saved.getStoprepeatTime()));
    }

    /** Turns the wheels of the picker that shows, from the last, and confirms. */
    private static void submitWheels(int... values) {
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        // Values fill the last values.length wheels in order: with three wheels and (2, 30), wheel
        // 1 gets 2 and wheel 2 gets 30 while wheel 0 is left alone; with no values no wheel is
        // touched.
        for (int i = 0; i < values.length; i++) {
            wheels.get(wheels.size() - values.length + i).setValue(values[i]);
        }
        picker.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Depth-first walk that collects NumberPickers in layout order; it does not descend into a
     * NumberPicker, so a picker's inner views are never visited.
     */
    private static void collect(View v, List<NumberPicker> wheels) {
        if (v instanceof NumberPicker) {
            wheels.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), wheels);
            }
        }
    }
}
