/*
 * Checks what the app sends to the car about trips: the whole list on connect and after each save,
 * a due reminder sent to the car, and the same reminder shown on the phone when the car refuses
 * it. A further test calls getScheduledDataJson directly, with no connection, to check which of
 * many stored trips are selected and in what order. Ports are fixed once per class, but each test
 * gets a fresh discovery reply port, cleared credentials and a new head unit. The teardown waits
 * until the app leaves the connected state. Car traffic is read from headUnit.received, and
 * waitFor polls until a lambda returns something other than null.
 */
package com.priratia.svwentrynaviapp.fromhu;

import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.waitFor;
import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.calendar.CalendarActivity;
import com.priratia.svwentrynaviapp.calendar.DialogActivity;
import com.priratia.svwentrynaviapp.calendar.TripScreens;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;

import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripSendManagerTest {
    private HeadUnitStandIn headUnit;

    /** The app reads these settings when it starts, so they are set before each test's start. */
    @BeforeClass
    public static void pointAtLoopback() throws Exception {
        System.setProperty("hu.discovery.address", "127.0.0.1");
        System.setProperty("hu.remote.port", "" + freePort());
        System.setProperty("hu.unsecure.port", "" + freePort());
        System.setProperty("hu.discovery.port", "" + freePort());
    }

    @Before
    public void startCar() throws Exception {
        // A new reply port each test: a discovery receiver left by the test before may hold the old one.
        System.setProperty(ConnectUtil.DISCOVERY_REPLY_PORT_SETTING, "" + freePort());
        // A phone that has not been paired yet.
        CredentialsProvider.getInstance().clearCredentials();
        headUnit = HeadUnitStandIn.start();
    }

    @After
    public void stopCar() throws Exception {
        headUnit.stop();
        // Waits until isWlanConnected no longer reports 102, the value pair waits for.
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() != 102 ? true : null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savedTripsAndDueRemindersReachTheConnectedCar() throws Exception {
        final MainActivity main = TripScreens.home();
        pair(main);
        // Connecting sends the whole trip list, empty for now.
        String first = waitFor(() -> last(headUnit.received("/appointments?type=0")));
        // The first full list arrives as soon as pairing finishes, with a count of 0.
        assertEquals(0, new JSONObject(first).getInt("count"));

        ActivityController<CalendarActivity> list = TripScreens.open(main);
        Calendar start = TripScreens.day(1, 10, 0);
        // Both rows are passed as -1, so the trip keeps the default reminder and repeat settings.
        TripScreens.create(list, "Board meeting", "Bank of China", start, -1, -1);
        // Earlier list bodies are skipped until the latest one contains the new title.
        JSONObject sync = new JSONObject(waitFor(() -> {
            String body = last(headUnit.received("/appointments?type=0"));
            return body != null && body.contains("Board meeting") ? body : null;
        }));
        assertEquals(1, sync.getInt("count"));
        JSONObject trip = sync.getJSONArray("data").getJSONObject(0);
        assertEquals("Board meeting", trip.getString("eventname"));
        // The notification field is the start time formatted to the minute.
        assertEquals(DateUtil.formatMillis(start.getTimeInMillis(), "yyyy-MM-dd HH:mm"), trip.getString("notification"));
        assertEquals("Bank of China (Wangfujing)", trip.getJSONArray("poi").getJSONObject(0).getString("title"));

        // While connected, a reminder that comes due goes to the car instead of the phone.
        Application app = RuntimeEnvironment.getApplication();
        // Due this minute, with reminder setting 1 and repeat setting 0; the clear just below
        // makes the null check later see only starts that follow the tick.
        final ReminderModel due = TripScreens.store("Pick up Li", 0, 0, 1, 0);
        shadowOf(app).clearNextStartedActivities();
        TripScreens.tick();
        JSONObject remind = new JSONObject(waitFor(() -> last(headUnit.received("/appointments?type=1"))));
        // The reminder's id is the creation time that store set.
        assertEquals(due.getCreatTime(), remind.getLong("id"));
        assertEquals("Pick up Li", remind.getJSONArray("data").getJSONObject(0).getString("eventname"));
        assertEquals(1, remind.getJSONArray("data").getJSONObject(0).getInt("type"));
        // Nothing opened on the phone, because the car took the reminder.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A reminder the car fails to take comes up on the phone instead.
        headUnit.answer("/appointments?type=1", 500, null);
        TripScreens.store("Call Wang", 0, 0, 1, 0);
        TripScreens.tick();
        // Polls past other starts until the dialog whose trip list begins with the second reminder
        // appears.
        Intent shown = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && "Call Wang".equals(((List<ReminderModel>) next.getSerializableExtra("CalendarList")).get(0).getTitle())
                    ? next : null;
        });
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        // The dialog is started with origin 22.
        assertEquals(22, shown.getIntExtra("origin", 0));
    }

    @Test
    public void fullSyncOfManyTripsKeepsNinetyUpcomingAndTenEarlier() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NaviDatabaseHelper db = NaviDatabaseHelper.getInstance(app);
        // From -3 to 98 with 0 skipped gives 3 past and 98 upcoming trips, 101 in all, each at
        // 09:00 on its day, with creation times 997 to 1098 so no two are equal.
        for (int i = -3; i <= 98; i++) {
            if (i != 0) {
                ReminderModel trip = new ReminderModel();
                trip.setTitle("Trip " + i);
                trip.setPoiModel(TripScreens.place("Zoo", "137 Xizhimen Outer St", 39.942, 116.339));
                trip.setStarttime(TripScreens.day(i, 9, 0).getTimeInMillis());
                trip.setCreatTime(1000 + i);
                trip.setNote("");
                db.insertSchedule(trip);
            }
        }
        JSONObject sync = new JSONObject(TripSendManager.getInstance().getScheduledDataJson(app, 0, 3, 0));
        // 93 is the 3 earlier trips plus 90 upcoming ones, so trips 91 to 98 are left out.
        assertEquals(93, sync.getInt("count"));
        JSONArray trips = sync.getJSONArray("data");
        // Sent in order of start: the three earlier trips, then the next ninety.
        assertEquals("Trip -3", trips.getJSONObject(0).getString("eventname"));
        assertEquals("Trip 1", trips.getJSONObject(3).getString("eventname"));
        // Index 92, the last entry, is the 90th upcoming trip, so the order is by start time.
        assertEquals("Trip 90", trips.getJSONObject(92).getString("eventname"));
    }

    private void pair(final MainActivity main) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Starts other than the password screen are consumed and dropped while polling.
        Intent passWord = waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && PassWordActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        Robolectric.buildActivity(PassWordActivity.class, passWord).setup().get()
                .findViewById(R.id.btn_common_dialog_confirm).performClick();
        // The pairing counts as done once isWlanConnected reports 102.
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() == 102 ? true : null);
    }

    private static String last(List<String> bodies) {
        // Null for an empty list, so a waitFor wrapped around it keeps polling until the car has
        // received a body.
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }
}
