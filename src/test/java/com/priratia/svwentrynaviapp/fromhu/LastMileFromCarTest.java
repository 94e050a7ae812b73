/*
 * Runs the app against the head unit object on loopback, from the start screen through pairing to
 * last-mile messages pushed by the car. The class setup gives every connection setting a free
 * local port before the app reads them. The test binds the services the start needs, grants
 * location, starts the app and broadcasts a connected Wi-Fi network; it then confirms the password
 * dialog and waits until the app subscribes to last-mile data. Each push is checked by finding the
 * dialog intent the application started and building that dialog, and the route screen is followed
 * from the dialog's go button. The teardown stops the car, quits the app and resets the
 * process-wide statics.
 */
package com.priratia.svwentrynaviapp.fromhu;

import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.bindable;
import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.freePort;
import static com.priratia.svwentrynaviapp.base.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.lastmile.LastMileActivity;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The car (the head-unit stand-in on loopback) pushes last-mile data once the phone is paired.
 */
@RunWith(RobolectricTestRunner.class)
public class LastMileFromCarTest {
    private static final String MUSEUM = "{\"poi\":{\"name\":\"The Palace Museum\",\"address\":\"4 Jingshan Front St\",\"location\":\"39.916345,116.397155\"}}";
    private static final String PARKING = "{\"poi\":{\"name\":\"Nanchizi Parking\",\"address\":\"1 Nanchizi St\",\"location\":\"39.910680,116.403960\"}}";
    private HeadUnitStandIn headUnit;
    private MainActivity home;

    /** The app reads these settings when it starts. */
    @BeforeClass
    public static void pointAtLoopback() throws Exception {
        // Reset before the properties are set, so no state from an earlier test class carries into
        // this one.
        ConnectToCarTest.resetProcessState();
        System.setProperty("hu.discovery.address", "127.0.0.1");
        // Every port gets its own free port, so this run does not collide with sockets left open
        // by other runs.
        for (String port : new String[]{"hu.remote.port", "hu.unsecure.port", "hu.discovery.port", ConnectUtil.DISCOVERY_REPLY_PORT_SETTING}) {
            System.setProperty(port, "" + freePort());
        }
    }

    @After
    public void carGone() throws Exception {
        // The car goes first, then the app quits, and the wait ends once the connection state
        // reads as failed.
        headUnit.stop();
        ConnectToCarTest.quitAsOnDestroy(home);
        try {
            // The finally block clears preferences and statics even when this wait throws.
            waitFor(() -> ConnectViwiMananger.ConnectSate == ConnectViwiMananger.CONNECT_STATE_CODE_FAILD);
        } finally {
            // The stored positions and the managers are statics, which a new process starts without.
            PreferenceStore.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
            LastMileActivity.foreground = false;
            ConnectToCarTest.resetProcessState();
        }
    }

    @Test
    public void carDestinationOpensDialogAndRouteThenStopWithoutDestinationShowsCar() throws Exception {
        headUnit = HeadUnitStandIn.start();
        // Both services are bound while the app starts, so both must be bindable before startApp.
        bindable(DownloadService.class);
        bindable(ViwiService.class);
        final Application app = RuntimeEnvironment.getApplication();
        // Permission and the GPS provider are set before the start, so the app's location checks
        // already see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home = (MainActivity) AppLauncher.startApp();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written by reflection, so getTypeName on this info reads WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // The Wi-Fi broadcast sets off pairing; waitFor polls until started finds the password
        // screen among the home screen's starts.
        Intent pin = waitFor(() -> started(home, PassWordActivity.class));
        Robolectric.buildActivity(PassWordActivity.class, pin).setup().get().findViewById(R.id.btn_common_dialog_confirm).performClick();
        // A false match maps to null, so waitFor keeps polling until a subscription mentions
        // lastmile.
        waitFor(() -> headUnit.subscriptions().stream().anyMatch(e -> e.contains("lastmile")) ? true : null);
        // Exactly one driving-contexts request has reached the car at this point.
        assertEquals(1, headUnit.received("/lastmile/drivingContexts").size());

        headUnit.pushLastMile("{\"label\":\"0\",\"detail\":{\"autoPosition\":" + MUSEUM + ",\"carPosition\":" + PARKING + "}}");
        Intent shown = waitFor(() -> started(app, LMNDialogActivity.class));
        // A label "0" push with both positions arrives as showType 1.
        assertEquals(1, shown.getIntExtra("showType", 0));
        LMNDialogActivity dialog = Robolectric.buildActivity(LMNDialogActivity.class, shown).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_fromhu_dialog_auto)).getText().toString().contains("The Palace Museum"));

        dialog.findViewById(R.id.btn_fromhu_dialog_go).performClick();
        // follow returns the activity the go button started, which is the route screen.
        LastMileActivity route = (LastMileActivity) AppLauncher.follow(dialog);
        // Polls until the route text is filled, since it stays empty until the route has been
        // computed.
        String summary = waitFor(() -> {
            String text = ((TextView) route.findViewById(R.id.tv_lastmile_result)).getText().toString();
            return text.isEmpty() ? null : text;
        });
        // Two spaces on each side of the bar; for example, "12 min  |  850 m" matches.
        assertTrue(summary, summary.matches("\\d+ min  \\|  \\d+ m"));

        // The car stops navigating and sends no destination: the parked car's position is shown.
        headUnit.pushLastMile("{\"label\":\"2\",\"detail\":{\"carPosition\":" + PARKING + "}}");
        shown = waitFor(() -> started(app, LMNDialogActivity.class));
        // A label "2" push with only the car position arrives as showType 4.
        assertEquals(4, shown.getIntExtra("showType", 0));
        dialog = Robolectric.buildActivity(LMNDialogActivity.class, shown).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_fromhu_dialog_vechile)).getText().toString().contains("Nanchizi Parking"));
    }

    /**
     * Takes recorded starts one by one and drops those for other classes, so a start skipped here
     * cannot be found by a later call; an Activity and an Application both pass the ContextWrapper
     * cast.
     */
    private static Intent started(Context context, Class<?> cls) {
        for (Intent next = shadowOf((android.content.ContextWrapper) context).getNextStartedActivity(); next != null;
             next = shadowOf((android.content.ContextWrapper) context).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }
}
