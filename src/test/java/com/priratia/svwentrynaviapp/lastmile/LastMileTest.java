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
import com.priratia.svwentrynaviapp.fromhu.AutoInformation;
import com.priratia.svwentrynaviapp.fromhu.CarInformation;
import com.priratia.svwentrynaviapp.fromhu.LMNManager;
import com.priratia.svwentrynaviapp.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LastMileTest {
    /** The Palace Museum, about 800 m north of the stand-in device's default position. */
    private static final LatLng DESTINATION = new LatLng(39.916345, 116.397155);

    private Application app;

    @Before
    public void deviceWithGps() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private LastMileActivity routeTo(double latitude, double longitude) {
        PreferenceStore store = new PreferenceStore(app);
        store.saveAuto(new AutoInformation("The Palace Museum", "4 Jingshan Front St", latitude, longitude, System.currentTimeMillis()));
        store.saveCarLoc(new CarInformation("Nanchizi Parking", "1 Nanchizi St", 39.910680, 116.403960, System.currentTimeMillis()));
        LMNManager.getInstance().setShowType(2);
        LastMileActivity activity = Robolectric.buildActivity(LastMileActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void routeScreenShowsWalkingRouteAndItsSteps() {
        LastMileActivity activity = routeTo(DESTINATION.latitude, DESTINATION.longitude);
        String summary = ((TextView) activity.findViewById(R.id.tv_lastmile_result)).getText().toString();
        assertTrue(summary, summary.matches("\\d+ min  \\|  \\d+ m"));

        activity.findViewById(R.id.tv_lastmile_detail).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailRouteListActivity.class.getName(), list.getComponent().getClassName());
        DetailRouteListActivity steps = Robolectric.buildActivity(DetailRouteListActivity.class, list).setup().get();
        ListView rows = steps.findViewById(R.id.lv_detail_route);
        assertTrue(rows.getAdapter().getCount() >= 3);
        assertEquals(summary.split("  \\|  ")[1], ((TextView) steps.findViewById(R.id.tv_detail_result_distance)).getText().toString());
    }

    @Test
    public void stepScreenOpensOnTheTappedStep() {
        LastMileActivity activity = routeTo(DESTINATION.latitude, DESTINATION.longitude);
        activity.findViewById(R.id.tv_lastmile_detail).performClick();
        DetailRouteListActivity steps = Robolectric.buildActivity(DetailRouteListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView rows = steps.findViewById(R.id.lv_detail_route);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);

        Intent item = shadowOf(steps).getNextStartedActivity();
        assertEquals(DetailRouteItemActivity.class.getName(), item.getComponent().getClassName());
        DetailRouteItemActivity page = Robolectric.buildActivity(DetailRouteItemActivity.class, item).setup().get();
        idle(Duration.ofSeconds(2));
        ViewPager pager = page.findViewById(R.id.vp_routeitem);
        assertEquals(rows.getAdapter().getCount(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void navigationSpeaksAndClosesAfterArrival() throws Exception {
        Intent intent = new Intent(app, LastMileNaviActivity.class)
                .putExtra("startLatlng", new LatLng(39.909187, 116.397451))
                .putExtra("endLatlng", DESTINATION);
        LastMileNaviActivity navi = Robolectric.buildActivity(LastMileNaviActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(3));
        assertTrue(((TextView) navi.findViewById(R.id.tv_lmnnavi_distance)).getText().toString().endsWith(" m"));
        assertTrue(ShadowLog.getLogsForTag("fvwentrynavi v_1.0.0").stream().anyMatch(l -> l.msg.equals("TTSController: onSpeakBegin")));
        assertTrue(!navi.isFinishing());

        idle(Duration.ofMinutes(5));
        // Arrival closes the screen five seconds later, on a timer thread.
        for (int i = 0; i < 100 && !navi.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(navi.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(navi).getResultCode());
    }

    @Test
    public void destinationTooFarToWalkIsToldAndNotDrawn() {
        LastMileActivity activity = routeTo(31.239666, 121.499809);
        assertEquals(app.getString(R.string.LANG_LMN_LONGPATH_TOAST_Text), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_lastmile_result)).getText().toString());
    }

    @Test
    public void navigationWithoutWalkableRouteStops() {
        Intent intent = new Intent(app, LastMileNaviActivity.class)
                .putExtra("startLatlng", new LatLng(39.909187, 116.397451))
                .putExtra("endLatlng", new LatLng(31.239666, 121.499809));
        LastMileNaviActivity navi = Robolectric.buildActivity(LastMileNaviActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(1));
        assertTrue(navi.isFinishing());
        assertEquals(app.getString(R.string.LANG_LMN_NETWORK_REASON_TOAST_Text), ShadowToast.getTextOfLatestToast());
    }
}
