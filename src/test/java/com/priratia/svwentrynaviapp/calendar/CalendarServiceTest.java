/*
 * Robolectric tests of reminders raised on the calendar service's minute tick. A test stores trips
 * directly with TripScreens.store or through the screens with create, sends a tick, and then looks
 * at what followed. That can be a DialogActivity started from the application, a notification when
 * the app's process is in the background, or more rows in a dialog already open. showDialog builds
 * a started dialog so its buttons can be used, and closeDialog destroys whatever dialog a test
 * built.
 */
package com.priratia.svwentrynaviapp.calendar;

import static com.priratia.svwentrynaviapp.calendar.TripScreens.create;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.store;
import static com.priratia.svwentrynaviapp.calendar.TripScreens.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.model.ReminderModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarServiceTest {
    private Application app;
    /**
     * Set by showDialog or by a test that builds the dialog itself, and null otherwise, which
     * closeDialog checks.
     */
    private ActivityController<DialogActivity> dialog;
    private MainActivity home;

    /** The app's start starts CalendarService, which the system then sends each minute's tick. */
    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = TripScreens.home();
    }

    @After
    public void closeDialog() {
        if (dialog != null) {
            dialog.destroy();
        }
    }

    private DialogActivity showDialog() {
        // Reads the application's queue rather than an activity's, since the service is what
        // starts the dialog; the assertion fails if the tick started something else.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        dialog = Robolectric.buildActivity(DialogActivity.class, shown).setup();
        TripScreens.idle();
        return dialog.get();
    }

    @Test
    public void weeklyTripDueThisMinuteShowsReminderDialog() throws Exception {
        // Started a week ago, reminded at its start time: due again now.
        ReminderModel trip = store("Standup", -7, 0, 1, 4);
        // Nothing is started before this tick, because storing a trip alone does not raise its
        // reminder.
        tick();

        showDialog();
        // Turning the phone recreates the dialog; it keeps its reminder.
        DialogActivity shown = dialog.recreate().get();
        assertEquals("Standup", ((TextView) shown.findViewById(R.id.dia_activity_title)).getText().toString());
        shown.findViewById(R.id.dia_activity_btn_yes).performClick();
        Intent detail = shadowOf(shown).getNextStartedActivity();
        assertEquals(CalendarDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the trip's creation time under CreateTime, tying the dialog's
        // yes button to the stored trip.
        assertEquals(trip.getCreatTime(), detail.getLongExtra("CreateTime", 0));
    }

    @Test
    public void remindersComeOnlyWhenDueAndByNotificationInTheBackground() throws Exception {
        // The default reminder is 15 minutes before; the first trip is not due this minute.
        store("Later", 0, 20, 4, 0);
        // Starting six days ago puts this weekly trip on tomorrow's weekday, so it is not due
        // either and no dialog starts.
        store("Weekly, other day", -6, 0, 1, 4);
        tick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Reports the app's own process as cached, a background importance, so this tick's due
        // reminder is expected as a notification instead of a dialog.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // This trip starts 15 minutes from now, so its default 15-minute reminder falls on this
        // tick, unlike the 20-minute one above.
        store("Train", 0, 15, 4, 0);
        tick();
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, because the two earlier trips stay not due on this tick as
        // well.
        assertEquals(1, shown.size());
        assertEquals("Train", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals(CalendarDetailActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindersDueWhileTheDialogShowsJoinIt() throws Exception {
        ActivityController<CalendarActivity> list = TripScreens.open(home);
        // A trip saved after its reminder time is reminded at once.
        create(list, "Missed bus", "National Museum", TripScreens.day(0, 0, 0), 1, -1);
        // The first late trip starts DialogActivity straight from the list; building it here makes
        // it the open dialog that the second late trip and the stored weekly trip then join.
        dialog = Robolectric.buildActivity(DialogActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        create(list, "Missed train", "ICBC", TripScreens.day(0, 0, 1), 1, -1);
        store("Standup", -7, 0, 1, 4);
        // Clears what the saves started, so the null check below shows the tick opened no second
        // dialog.
        shadowOf(app).clearNextStartedActivities();
        tick();

        assertNull(shadowOf(app).getNextStartedActivity());
        // Instead of a new dialog, the open one shows remind_more and lists all three titles.
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.remind_more).getVisibility());
        List<String> rows = TripScreens.texts(dialog.get().findViewById(R.id.remind_list));
        assertTrue(rows.toString(), rows.contains("Missed bus") && rows.contains("Missed train") && rows.contains("Standup"));
    }
}
