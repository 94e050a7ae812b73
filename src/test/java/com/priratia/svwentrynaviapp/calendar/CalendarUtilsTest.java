/*
 * Robolectric tests of CalendarUtils' date rules without the screens. They check which stored
 * trips are listed and at which occurrence, reminder times from the chosen offset, when repeats
 * stop, which weekdays a repeat falls on, and monthly-by-weekday end dates. A final test runs
 * DateUtil's matching-date search across a clock change. trip builds a ReminderModel at a fixed
 * place with the given start and repeat settings, and date formats a time to the minute for
 * comparing.
 */
package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.svwentrynaviapp.calendar.TripScreens.day;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CalendarUtils utils = CalendarUtils.getInstance();

    private static ReminderModel trip(String title, Calendar start, int repeatNum, int stopNum, String stopTime, String stopCount) {
        ReminderModel trip = new ReminderModel();
        trip.setTitle(title);
        trip.setPoiModel(place("Lama Temple", "12 Yonghegong St", 39.947, 116.417));
        trip.setStarttime(start.getTimeInMillis());
        // The creation time is the start plus the title's hash, so trips sharing a start still get
        // distinct creation times as long as their titles hash differently.
        trip.setCreatTime(start.getTimeInMillis() + title.hashCode());
        trip.setRepeatNum(repeatNum);
        trip.setStoprepeatNum(stopNum);
        trip.setStoprepeatTime(stopTime);
        trip.setStoprepeatCount(stopCount);
        trip.setSelfRemindString("");
        trip.setNote("");
        return trip;
    }

    private static String date(Calendar c) {
        return DateUtil.formatMillis(c.getTimeInMillis(), "yyyy-MM-dd HH:mm");
    }

    @Test
    public void repeatingTripsListAtTheirNextOccurrenceWithinTheWindow() {
        NaviDatabaseHelper db = NaviDatabaseHelper.getInstance(app);
        // Weekly from ten days ago with no end: its occurrences were 10 and 3 days ago, so it is
        // listed at the next one, 4 days from now.
        db.insertSchedule(trip("Yoga", day(-10, 8, 15), 4, 0, "", ""));
        // Weekly from thirty days ago, ending by count (type 2) after 3: its occurrences fall 30,
        // 23 and 16 days ago, so it is listed at the last one, 16 days ago.
        db.insertSchedule(trip("Choir", day(-30, 19, 0), 4, 2, "", "3"));
        // A single trip about four years back is expected to fall outside the listing.
        db.insertSchedule(trip("Old trip", day(-4 * 366, 9, 0), 0, 0, "", ""));

        List<String> listed = new ArrayList<String>();
        for (ReminderModel due : utils.getDueCalendarEvents(app)) {
            listed.add(due.getTitle() + " " + DateUtil.formatMillis(due.getStarttime(), "yyyy-MM-dd HH:mm"));
        }
        // Sorting makes the comparison independent of the order getDueCalendarEvents returns.
        Collections.sort(listed);
        // Weekly from ten days ago comes next in four days; weekly three times ends on its third.
        assertEquals(List.of("Choir " + date(day(-16, 19, 0)), "Yoga " + date(day(4, 8, 15))), listed);
    }

    @Test
    public void reminderTimeIsTheStartLessTheChosenOffset() {
        ReminderModel trip = trip("Flight", day(3, 10, 0), 0, 0, "", "");
        // Per the assertions, offset 6 subtracts one hour, 8 two days and 10 the custom
        // days-hours-minutes string: 1 2 30 taken from 10:00 in three days gives 7:30 in two days,
        // and offset 0 gives 0.
        assertEquals(day(3, 9, 0).getTimeInMillis(), utils.getRemindTime(6, trip));
        assertEquals(day(1, 10, 0).getTimeInMillis(), utils.getRemindTime(8, trip));
        trip.setSelfRemindString("1 2 30");
        assertEquals(day(2, 7, 30).getTimeInMillis(), utils.getRemindTime(10, trip));
        assertEquals(0, utils.getRemindTime(0, trip));
    }

    @Test
    public void repeatsStopAfterTheirDateOrCount() {
        List<ReminderModel> trips = List.of(
                trip("Until yesterday", day(-10, 9, 0), 1, 1, date(day(-1, 0, 0)).substring(0, 10), ""),
                trip("Until tomorrow", day(-10, 9, 0), 1, 1, date(day(1, 0, 0)).substring(0, 10), ""),
                trip("Three days", day(-5, 9, 0), 1, 2, "", "3"),
                trip("Ten days", day(-5, 9, 0), 1, 2, "", "10"),
                trip("Never", day(-500, 9, 0), 1, 0, "", ""));
        // Every trip is checked at the same time, the third trip's start, five days ago at 9:00.
        long start = trips.get(2).getStarttime();
        assertTrue(utils.isNotStopped(app, trips, 0, start));
        assertFalse(utils.isNotStopped(app, trips, 1, start));
        assertTrue(utils.isNotStopped(app, trips, 2, start));
        assertFalse(utils.isNotStopped(app, trips, 3, start));
        assertFalse(utils.isNotStopped(app, trips, 4, start));
    }

    @Test
    public void repeatIsDueOnItsWeekdaysOnly() {
        List<ReminderModel> trips = List.of(trip("Weekly", day(-14, 9, 0), 4, 0, "", ""),
                trip("Weekly, other day", day(-13, 9, 0), 4, 0, "", ""),
                trip("Weekdays", day(-14, 9, 0), 2, 0, "", ""), trip("Weekends", day(-14, 9, 0), 3, 0, "", ""));
        // Reminded at the start time, so the reminder time is the stored start.
        assertTrue(utils.isRepeatDue(app, trips, 0, 4, trips.get(0).getStarttime()));
        // Started 13 days ago, this trip falls on tomorrow's weekday, one day past today's, so it
        // is not due today.
        assertFalse(utils.isRepeatDue(app, trips, 1, 4, trips.get(1).getStarttime()));
        // Whether the weekday and weekend repeats are due depends on the run day, so the
        // expectations follow DateUtil.isWeekend for now.
        boolean weekend = DateUtil.isWeekend(Calendar.getInstance());
        assertEquals(!weekend, utils.isRepeatDue(app, trips, 2, 2, trips.get(2).getStarttime()));
        assertEquals(weekend, utils.isRepeatDue(app, trips, 3, 3, trips.get(3).getStarttime()));
    }

    @Test
    public void monthlyByWeekdayCountsEndOnTheirCountedOccurrence() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.MARCH, 10, 9, 0, 0);
        // Every second Tuesday: the first year from the start holds thirteen of them.
        List<ReminderModel> trips = List.of(trip("Third", start, 5, 2, "", "3"), trip("Thirteenth", start, 5, 2, "", "13"));
        long t = start.getTimeInMillis();
        // The start is the first occurrence when counting from the trip itself.
        assertEquals(DateUtil.parseToMillis("2026-05-12", "yyyy-MM-dd"), utils.getRepeatEndTime(app, 0, trips, t));
        // Both ends here are counted from t, the trip's own start; counting from a reminder at
        // that time skips it, which moves the thirteenth occurrence one month later.
        assertEquals(DateUtil.parseToMillis("2027-03-09", "yyyy-MM-dd"), utils.getRepeatEndTime(app, 1, trips, t));
        // Counting from a reminder, the reminder itself is not counted.
        assertEquals(DateUtil.parseToMillis("2027-04-13", "yyyy-MM-dd"), utils.getRepeatEndTimeFromFirst(app, 1, trips, t));
    }

    @Test
    public void matchingDatesRunPastTheAutumnClockChange() throws Exception {
        // The default zone is shared by the whole JVM, so it is switched to one with a clock
        // change and restored in finally even when the assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Fields 3 and 4 of the formatted detail are passed to getMatchingDates as the pattern
            // to match; the expected result shows that they select the fourth Sunday.
            String[] detail = DateUtil.formatDateDetail("2026-10-25", app).split(" ");
            // A one-element array lets the lambda hand its result back, since a lambda cannot
            // assign a local variable.
            String[][] found = new String[1][];
            // The search runs on a daemon thread joined for at most 10 s, so a search that never
            // ends leaves found[0] null and fails the assertion instead of hanging the run.
            Thread search = new Thread(() -> found[0] = DateUtil.getMatchingDates(app, "2026-10-01", "2026-11-30", detail[3], detail[4]));
            search.setDaemon(true);
            search.start();
            search.join(10000);
            // The fourth Sundays; the day the clocks go back is one of them.
            assertArrayEquals(new String[]{"2026-10-25", "2026-11-22"}, found[0]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
