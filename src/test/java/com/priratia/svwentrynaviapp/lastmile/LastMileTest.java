/*
 * Drives the last-mile walking screens under Robolectric. Each route test stores a destination and
 * a parked-car position in PreferenceStore, starts the app, taps the home screen's last-mile
 * button and follows each activity that a tap starts. The setup grants both location permissions
 * and turns on the GPS provider before every test. The teardown clears the stored preferences and
 * resets LastMileActivity.foreground, so the next test begins as a fresh process would. Time on
 * the main looper moves on in virtual steps through idle. The one exception is the close after
 * arrival, which runs on another thread and needs real sleeps.
 */
package com.priratia.svwentrynaviapp.lastmile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.fromhu.AutoInformation;
import com.priratia.svwentrynaviapp.fromhu.CarInformation;
import com.priratia.svwentrynaviapp.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The last-mile screens from the home screen's entry, with the positions a car left stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LastMileTest {
    /**
     * Set in the setup and used by routeScreen and the teardown, so the preferences that are
     * cleared are the same ones that were filled.
     */
    private Application app;

    @Before
    public void deviceWithGps() {
        app = RuntimeEnvironment.getApplication();
        // The screens check for both fine and coarse location, so both are granted here rather
        // than only the one a screen might ask for first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the GPS provider off, the route and navigation screens would have no location
        // source to start from.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void processEnds() {
        // The stored positions and the route screen's state are statics, which a new process starts without.
        PreferenceStore.getPrefs(app).edit().clear().commit();
        LastMileActivity.foreground = false;
    }

    /** The destination on foot at the given point, the car parked near the stand-in device's default position. */
    private LastMileActivity routeScreen(double latitude, double longitude) throws Exception {
        // Both positions go through the same PreferenceStore that the teardown clears, so nothing
        // carries over into the next test.
        PreferenceStore store = new PreferenceStore(app);
        // The destination is timestamped now, so it reads as freshly stored when the route screen
        // loads it.
        store.saveAuto(new AutoInformation("The Palace Museum", "4 Jingshan Front St", latitude, longitude, System.currentTimeMillis()));
        store.saveCarLoc(new CarInformation("Nanchizi Parking", "1 Nanchizi St", 39.910680, 116.403960, System.currentTimeMillis()));
        // The home screen has to come up through AppLauncher, because its button is what the route
        // screen is reached from.
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_LMN).performClick();
        // The cast only holds if the button tap started LastMileActivity, so a wrong target fails
        // here rather than in a later assertion.
        LastMileActivity route = (LastMileActivity) AppLauncher.follow(home);
        // Two seconds of virtual time let the route search post its result before the caller reads
        // the summary.
        idle(Duration.ofSeconds(2));
        return route;
    }

    /**
     * Runs every main-looper task that falls due within the duration. Work on background threads
     * is not advanced by this.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void homeEntryShowsStoredWalkingRouteAndItsSteps() throws Exception {
        LastMileActivity route = routeScreen(39.916345, 116.397155);
        String summary = ((TextView) route.findViewById(R.id.tv_lastmile_result)).getText().toString();
        // The summary must look like "12 min  |  850 m", with two spaces on each side of the bar.
        // The summary itself is the assertion message, so a failure shows what the screen printed.
        assertTrue(summary, summary.matches("\\d+ min  \\|  \\d+ m"));

        route.findViewById(R.id.tv_lastmile_detail).performClick();
        DetailRouteListActivity steps = (DetailRouteListActivity) AppLauncher.follow(route);
        ListView rows = steps.findViewById(R.id.lv_detail_route);
        assertTrue(rows.getAdapter().getCount() >= 3);
        // Splitting "12 min  |  850 m" on the spaced bar gives ["12 min", "850 m"]. Element 1 must
        // equal the distance shown on the step list.
        assertEquals(summary.split("  \\|  ")[1], ((TextView) steps.findViewById(R.id.tv_detail_result_distance)).getText().toString());

        // Taps the second row, at position 1 with id 1. The pager opened from it should start on
        // that same index.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        DetailRouteItemActivity page = (DetailRouteItemActivity) AppLauncher.follow(steps);
        idle(Duration.ofSeconds(2));
        ViewPager pager = page.findViewById(R.id.vp_routeitem);
        // The page view has one page per row of the step list, so the two counts match.
        assertEquals(rows.getAdapter().getCount(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void navigationStartedFromRouteSpeaksAndClosesAfterArrival() throws Exception {
        LastMileActivity route = routeScreen(39.916345, 116.397155);
        route.findViewById(R.id.btn_lastmile_startnavi).performClick();
        LastMileNaviActivity navi = (LastMileNaviActivity) AppLauncher.follow(route);
        idle(Duration.ofSeconds(3));
        assertTrue(((TextView) navi.findViewById(R.id.tv_lmnnavi_distance)).getText().toString().endsWith(" m"));
        // A speech start logged under the app's tag shows that the navigation began voice
        // guidance.
        assertTrue(ShadowLog.getLogsForTag("fvwentrynavi v_1.0.0").stream().anyMatch(l -> l.msg.equals("TTSController: onSpeakBegin")));
        assertTrue(!navi.isFinishing());

        // Five minutes of virtual time give the simulated walk enough time to report arrival.
        idle(Duration.ofMinutes(5));
        // Arrival closes the screen five seconds later, on a timer thread.
        for (int i = 0; i < 100 && !navi.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(navi.isFinishing());
        // The navigation screen hands RESULT_FIRST_USER back to the screen that started it.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(navi).getResultCode());
    }

    @Test
    public void destinationTooFarToWalkIsToldAndNotDrawn() throws Exception {
        // A destination this far from the car's position is beyond walking range.
        LastMileActivity route = routeScreen(31.239666, 121.499809);
        assertEquals(app.getString(R.string.LANG_LMN_LONGPATH_TOAST_Text), ShadowToast.getTextOfLatestToast());
        // No route is drawn, so the summary text stays empty.
        assertEquals("", ((TextView) route.findViewById(R.id.tv_lastmile_result)).getText().toString());
    }

    @Test
    public void navigationWithoutWalkableRouteStops() {
        // Starts the navigation screen straight from an intent carrying startLatlng and endLatlng,
        // without going through the route screen, with a far destination.
        Intent intent = new Intent(app, LastMileNaviActivity.class)
                .putExtra("startLatlng", new LatLng(39.909187, 116.397451))
                .putExtra("endLatlng", new LatLng(31.239666, 121.499809));
        LastMileNaviActivity navi = Robolectric.buildActivity(LastMileNaviActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(1));
        // After one second the screen has already closed itself and told the user why with a
        // toast.
        assertTrue(navi.isFinishing());
        assertEquals(app.getString(R.string.LANG_LMN_NETWORK_REASON_TOAST_Text), ShadowToast.getTextOfLatestToast());
    }
}
