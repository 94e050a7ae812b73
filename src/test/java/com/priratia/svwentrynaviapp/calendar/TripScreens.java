/*
 * Drives the trip screens under Robolectric by clicking views, as a user would. Each screen is
 * built on its own from the intent its caller recorded as started. The screen's result is then
 * handed back with receiveResult, using that same intent, so the caller's result handling runs.
 * The usual path is home, then open, then create: create runs fill, which visits the place, time,
 * reminder and repeat screens in that order and returns the unsaved new-trip screen. store and
 * tick skip the screens: store writes a trip straight into the database, and tick sends the
 * broadcast that minute checks listen for. Posted main-thread work runs only when idle or idleFor
 * is called.
 */
package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.bindable;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.calendar.newbuild.ReminderActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.RepeatActivity;
import com.priratia.svwentrynaviapp.calendar.newbuild.TimeActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;
import com.priratia.svwentrynaviapp.poisendtocar.search.CheckMapActivity;
import com.priratia.svwentrynaviapp.poisendtocar.search.SearchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Drives the trip screens as a user does: the home screen's trip entry, and a new trip filled in
 * row by row through the screens each row opens.
 */
public final class TripScreens {

    /**
     * Each call launches the app again through home, so the list opens from a fresh home screen.
     */
    public static ActivityController<CalendarActivity> openFromHome() throws Exception {
        return open(home());
    }

    /**
     * The home screen reached from the app's launcher; the car link's service, which the app only
     * binds, is created on bind as the system would.
     */
    public static MainActivity home() throws Exception {
        // Registered before startApp, so that the bind made while the home screen starts finds the
        // service.
        bindable(ViwiService.class);
        MainActivity main = (MainActivity) AppLauncher.startApp();
        // Without clearing, open's getNextStartedActivity could return an activity started during
        // launch instead of the trip list.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    public static ActivityController<CalendarActivity> open(MainActivity main) {
        main.findViewById(R.id.btn_homedesktop_trip).performClick();
        // The list is built from the exact intent the click recorded, so any extras set by the
        // home screen arrive, and setup runs it through create, start and resume.
        return Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Builds a place without any search, for trips written straight to the database.
     */
    public static PoiInfo place(String name, String address, double lat, double lng) {
        PoiInfo poi = new PoiInfo();
        poi.setName(name);
        poi.setAddress(address);
        poi.setLocation(new GeoLocation(lat, lng));
        return poi;
    }

    /**
     * Opens the new-trip screen from the list; the place is the first search result for the
     * keyword; reminderRow and repeatRow are list rows of the reminder and repeat screens, or -1
     * to keep the defaults.
     */
    public static CalendarNewBuildActivity fill(Activity from, Intent newBuild, String title, String place, Calendar start,
                                         int reminderRow, int repeatRow) {
        // Built from the intent the caller started, so the screen sees the same extras it would
        // have received from the list.
        CalendarNewBuildActivity build = Robolectric.buildActivity(CalendarNewBuildActivity.class, newBuild).setup().get();
        ((EditText) build.findViewById(R.id.et_scheduling_content)).setText(title);
        if (place != null) {
            // pick keeps the started intent, and receiveResult later uses it to route the answer
            // back to this request.
            ShadowActivity.IntentForResult pick = click(build, R.id.ll_scheduling_id);
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick.intent).setup().get();
            ((EditText) search.findViewById(R.id.edt_search)).setText(place);
            // Moves the main looper's clock forward, so delayed tasks posted after the text change
            // run before the search button is pressed.
            idleFor(500);
            search.findViewById(R.id.btn_search).performClick();
            idleFor(500);
            // The search button starts the results screen for a result, and found holds that
            // request.
            ShadowActivity.IntentForResult found = shadowOf(search).getNextStartedActivityForResult();
            CheckMapActivity results = Robolectric.buildActivity(CheckMapActivity.class, found.intent).setup().get();
            // Gives tasks posted by the results screen a second to run before its send button is
            // pressed.
            idleFor(1000);
            returnFrom(search, found, results, R.id.btn_checkmap_send);
            // The search screen is never clicked here, so it must already have set its result on
            // receiving the results screen's answer; that result is forwarded to the new-trip
            // screen unchanged.
            shadowOf(build).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        }
        if (start != null) {
            ShadowActivity.IntentForResult pick = click(build, R.id.ll_scheduling_starttime);
            // Calendar and DatePicker both count months from 0, so the month passes across as is;
            // for example, March is 2 in both.
            TimeActivity time = Robolectric.buildActivity(TimeActivity.class, pick.intent).setup().get();
            ((DatePicker) time.findViewById(R.id.dp_time_date)).updateDate(start.get(Calendar.YEAR),
                    start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            ((TimePicker) time.findViewById(R.id.tp_time_time)).setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) time.findViewById(R.id.tp_time_time)).setCurrentMinute(start.get(Calendar.MINUTE));
            // The next button on the time screen hands the chosen date and time back to the
            // new-trip screen.
            returnFrom(build, pick, time, R.id.btn_button_title_next);
        }
        if (reminderRow >= 0) {
            ShadowActivity.IntentForResult pick = click(build, R.id.ll_scheduling_remind);
            ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class, pick.intent).setup().get();
            ((ListView) reminder.findViewById(R.id.lv_scheduling_new)).getChildAt(reminderRow)
                    .findViewById(R.id.check_schedulingm).performClick();
            returnFrom(build, pick, reminder, R.id.btn_button_title_next);
        }
        if (repeatRow >= 0) {
            ShadowActivity.IntentForResult pick = click(build, R.id.ll_scheduling_repetition);
            RepeatActivity repeat = Robolectric.buildActivity(RepeatActivity.class, pick.intent).setup().get();
            ListView rows = repeat.findViewById(R.id.lv_scheduling_new);
            // The repeat row is picked by an item click, with repeatRow passed as both the
            // position and the id; the reminder row above is picked by clicking the row's checkbox
            // instead.
            rows.performItemClick(rows.getChildAt(repeatRow), repeatRow, repeatRow);
            returnFrom(build, pick, repeat, R.id.btn_button_title_next);
        }
        // The trip is not saved yet; create presses the new-trip screen's next button for that.
        return build;
    }

    /**
     * Fills and saves a new trip from the list screen and hands the result back to it, as the
     * system does, then brings the list to the front again.
     */
    public static void create(ActivityController<CalendarActivity> list, String title, String place, Calendar start,
                       int reminderRow, int repeatRow) {
        // The list's next button opens the new-trip screen for a result.
        ShadowActivity.IntentForResult open = click(list.get(), R.id.btn_button_title_next);
        CalendarNewBuildActivity build = fill(list.get(), open.intent, title, place, start, reminderRow, repeatRow);
        // Pressing next on the filled screen sets its result, which is passed back to the list's
        // request.
        returnFrom(list.get(), open, build, R.id.btn_button_title_next);
        // Pausing and resuming runs the list's callbacks as returning to it would, and idle then
        // runs whatever those callbacks posted.
        list.pause().resume();
        idle();
    }

    /**
     * Returns null if the click started nothing for a result, so callers that read .intent then
     * fail at once.
     */
    public static ShadowActivity.IntentForResult click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    public static void returnFrom(Activity caller, ShadowActivity.IntentForResult started, Activity callee, int button) {
        callee.findViewById(button).performClick();
        // The caller receives the same intent it started, so the request code matches the one it
        // is waiting on.
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Local time with seconds and milliseconds zeroed; for example, day(1, 10, 0) is tomorrow at
     * 10:00:00.000, and add rolls over month and year ends.
     */
    public static Calendar day(int daysFromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Stores a trip starting minutesFromNow minutes after this minute, daysFromNow days away, as
     * the new-trip screen would. The tick checks compare the current minute, so this waits until
     * early in one first.
     */
    public static ReminderModel store(String title, int daysFromNow, int minutesFromNow, int remindNum, int repeatNum)
            throws InterruptedException {
        // At second 50 or earlier there is no wait; from 51 to 59 it sleeps in half-second steps
        // into the next minute, leaving at least ten seconds before the minute changes.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(500);
        }
        // Uses this hour and minute on the chosen day; for example, at 14:37:20 with daysFromNow 0
        // and minutesFromNow 0, the start is today at 14:37:00.
        Calendar start = day(daysFromNow, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE));
        start.add(Calendar.MINUTE, minutesFromNow);
        ReminderModel trip = new ReminderModel();
        trip.setTitle(title);
        trip.setPoiModel(place("Beijing Station", "13 Maojiawan Hutong", 39.902, 116.427));
        trip.setStarttime(start.getTimeInMillis());
        // Adding the title's hash keeps two trips stored in the same millisecond apart unless
        // their hashes are equal; the reminder id sent to the car is compared with this value.
        trip.setCreatTime(System.currentTimeMillis() + title.hashCode());
        trip.setRemindNum(remindNum);
        trip.setRepeatNum(repeatNum);
        trip.setNote("");
        // Written through the shared helper instance, so the app reads it as a saved trip without
        // any screen involved.
        NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertSchedule(trip);
        return trip;
    }

    public static void tick() {
        // Sends the same action the system sends each minute, and idle delivers it to receivers
        // registered on the main thread.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
    }

    /**
     * Collects depth first, in child order; a hidden or gone view is skipped together with
     * everything under it, even children that are themselves visible.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // Any TextView subclass counts, including buttons and edit fields, but one with empty text
        // adds nothing.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    public static void idle() {
        // Runs every task that is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that fall due along the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
