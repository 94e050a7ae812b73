/*
 * End-to-end tests that start the app through AppLauncher and run it against a HeadUnitStandIn on
 * loopback, checking pairing, connection states, dialogs and sending places to the car.
 * pointAtLoopback sets the address and port properties once, before any test. setUp starts the
 * head unit, makes ViwiService bindable and opens the home screen. tearDown stops both, waits for
 * the connect state to fall back to CONNECT_STATE_CODE_FAILD, and clears statics with
 * resetProcessState. Tests drive the app by broadcasting a Wi-Fi connection, building the
 * activities it started, and polling with waitFor, which idles the main looper between checks.
 */
package com.priratia.vwentrynaviapp.core.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.fromhu.CarRetryManager;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.fromhu.ConnDisconnectActivity;
import com.priratia.svwentrynaviapp.fromhu.FailedSentActivity;
import com.priratia.svwentrynaviapp.fromhu.HeartStopActivity;
import com.priratia.svwentrynaviapp.fromhu.HuRejectActivity;
import com.priratia.svwentrynaviapp.fromhu.LMNManager;
import com.priratia.svwentrynaviapp.fromhu.TimeErroModeActivity;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.fromhu.WaitSentActivity;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;
import com.priratia.vwentrynaviapp.core.udpconncet.TransPort;

import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The connection to the car and sending a place to it, from the app's start (AppLauncher) and its
 * home screen, against the head-unit stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectToCarTest {

    /**
     * A new head unit is started in setUp and stopped in tearDown. Some tests also stop it partway
     * through.
     */
    private HeadUnitStandIn headUnit;
    private MainActivity home;

    /** The app reads these settings when it starts, before each test's setUp. */
    @BeforeClass
    public static void pointAtLoopback() throws Exception {
        // Clears statics that an earlier test class in the same class loader may have left, before
        // the app reads anything.
        resetProcessState();
        System.setProperty("hu.discovery.address", "127.0.0.1");
        // Each port is one the OS had free at that moment. freePort closes its socket before
        // returning, so the app and the head unit can bind the port.
        System.setProperty("hu.remote.port", "" + freePort());
        System.setProperty("hu.unsecure.port", "" + freePort());
        System.setProperty("hu.discovery.port", "" + freePort());
    }

    @Before
    public void setUp() throws Exception {
        // A new reply port each test: a discovery receiver left by the test before may hold the old one.
        System.setProperty(ConnectUtil.DISCOVERY_REPLY_PORT_SETTING, "" + freePort());
        // Started before the app, so discovery, once triggered, has a head unit to find.
        headUnit = HeadUnitStandIn.start();
        // The service the app binds to when the car connects is created on bind, as the system does.
        bindable(ViwiService.class);
        // Granted up front, so the places flow opens with location permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.locationPermissions);
        // The cast assumes the launcher ends on MainActivity.
        home = (MainActivity) AppLauncher.startApp();
    }

    @After
    public void tearDown() throws Exception {
        // The head unit is stopped first, so the app's link can only end up failed.
        headUnit.stop();
        quitAsOnDestroy(home);
        try {
            // Waits up to 30 seconds for the state to return to failed. If it times out, the
            // finally block still resets statics and PlacesFlow, so the next test starts clean.
            waitFor(() -> ConnectViwiMananger.ConnectSate == ConnectViwiMananger.CONNECT_STATE_CODE_FAILD ? true : null);
        } finally {
            resetProcessState();
            PlacesFlow.release();
        }
    }

    @Test
    public void pairsWithThePinOfTheCarAndShowsConnected() throws Exception {
        // The Wi-Fi broadcast is what sets off discovery and, in time, the PIN request.
        wifiConnected();
        // started waits until the home screen has launched the PIN dialog. setup() then runs that
        // dialog through to resumed, so its views are filled.
        PassWordActivity pin = Robolectric.buildActivity(PassWordActivity.class, started(home, PassWordActivity.class)).setup().get();
        String shown = ((TextView) pin.findViewById(R.id.tv_common_dialog_content)).getText().toString();
        // The message holds both the text shown and the PIN, so a failure shows how they differ.
        assertTrue(shown + " / " + headUnit.getPin(), headUnit.getPin() != null && shown.endsWith(headUnit.getPin()));
        pin.findViewById(R.id.btn_common_dialog_confirm).performClick();
        // 102 is the state the connect helper waits for once pairing is done.
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() == 102 ? true : null);
        idle();
        ImageView icon = home.findViewById(R.id.img_homedesktop_conn);
        // getCreatedFromResId tells which drawable resource the home screen's connection icon was
        // set from.
        assertEquals(R.drawable.home_connect, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pairingAskedWithTheHomeScreenGoneIsCancelled() throws Exception {
        // Marking home as not in front before Wi-Fi comes up means the PIN request has no screen
        // to show on.
        MainActivity.isForeground = false;
        wifiConnected();
        // The test waits for isPassWordPress to turn true and then for the state to fall to
        // failed, and it never confirms a PIN.
        waitFor(() -> ConnectUtil.isPassWordPress ? true : null);
        waitFor(() -> ConnectViwiMananger.ConnectSate == ConnectViwiMananger.CONNECT_STATE_CODE_FAILD ? true : null);
    }

    @Test
    public void placeSentFromDetailsArrivesAtTheCar() throws Exception {
        connect();
        // Details for this point are opened with the app connected, and send is pressed.
        details(39.909090, 116.409840).findViewById(R.id.btn_details_sandtocar).performClick();
        // The car gets the position as the coordinates with trailing zeros dropped: 39.909090
        // becomes 39.90909 and 116.409840 becomes 116.40984.
        assertEquals("39.90909,116.40984", waitFor(() -> placeReceived("Beijing Hotel")));
        // The stored record's send status must reach 3 after delivery.
        waitFor(() -> record("Beijing Hotel").getSendStatus() == 3 ? true : null);
    }

    @Test
    public void placeSentWhileUnconnectedWaitsAndGoesOutOnConnect() throws Exception {
        details(39.909090, 116.409840).findViewById(R.id.btn_details_sandtocar).performClick();
        Robolectric.buildActivity(WaitSentActivity.class, started(RuntimeEnvironment.getApplication(), WaitSentActivity.class)).setup();
        // Sent while unconnected, the record is stored with send status 1, and nothing has reached
        // the car yet.
        assertEquals(1, record("Beijing Hotel").getSendStatus());
        assertTrue(headUnit.received("/lcnsnavigation/locations").isEmpty());
        connect();
        // Connecting alone, with no further click, must deliver the waiting place.
        assertEquals("39.90909,116.40984", waitFor(() -> placeReceived("Beijing Hotel")));
    }

    @Test
    public void stoppedCarBringsUpTheDisconnectDialog() throws Exception {
        connect();
        // Stopping the head unit while the link is up should make the home screen start
        // ConnDisconnectActivity.
        headUnit.stop();
        Intent dialog = started(home, ConnDisconnectActivity.class);
        // getIntExtra falls back to 0 if window_state is missing, so the assertion also fails when
        // the extra is absent.
        assertEquals(ConnectWindowManager.DISCONNECT_HEART, dialog.getIntExtra("window_state", 0));
        // Pressing btn_showAll on that dialog leads to HeartStopActivity, after which the state
        // must reach 104.
        Robolectric.buildActivity(ConnDisconnectActivity.class, dialog).setup().get().findViewById(R.id.btn_showAll).performClick();
        Robolectric.buildActivity(HeartStopActivity.class, started(home, HeartStopActivity.class)).setup();
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() == 104 ? true : null);
    }

    @Test
    public void failedPlaceIsSentAgainWhenTheCarAsksForIt() throws Exception {
        connect();
        // Answers locations requests with 0 and no body, so this send fails and its record reaches
        // send status 2.
        headUnit.answer("/lcnsnavigation/locations", 0, null);
        details(39.912840, 116.410320).findViewById(R.id.btn_details_sandtocar).performClick();
        String name = "Bank of China (Wangfujing)";
        waitFor(() -> record(name) != null && record(name).getSendStatus() == 2 ? true : null);
        Robolectric.buildActivity(FailedSentActivity.class, started(RuntimeEnvironment.getApplication(), FailedSentActivity.class)).setup();
        // Normal answers are restored before the retry is pushed, so the resend can succeed.
        headUnit.answerNormally("/lcnsnavigation/locations");
        // pushExceptionRetry relies on the exceptionRetry subscription that connect() waited for,
        // and must return 1 here.
        assertEquals(1, headUnit.pushExceptionRetry(0));
        // Trailing zeros are dropped as before: 39.912840 becomes 39.91284 and 116.410320 becomes
        // 116.41032.
        assertEquals("39.91284,116.41032", waitFor(() -> placeReceived(name)));
    }

    @Test
    public void silentCarBringsUpTheHeartbeatDialog() throws Exception {
        connect();
        // Twelve seconds of wall-clock time pass first, and the link must still be at 102
        // afterwards. Only then does the head unit stop answering with setPongs(false).
        Thread.sleep(12000);
        assertEquals(102, ConnectManager.getInstantiation().isWlanConnected());
        headUnit.setPongs(false);
        Intent dialog = started(home, ConnDisconnectActivity.class);
        assertEquals(ConnectWindowManager.DISCONNECT_HEART, dialog.getIntExtra("window_state", 0));
    }

    @Test
    public void carRejectingThePhoneShowsWhy() throws Exception {
        // Both the app preference and the head unit's reject setting are set before Wi-Fi comes
        // up.
        PreferenceStore2.setHureject(RuntimeEnvironment.getApplication(), true);
        headUnit.setReject(1);
        wifiConnected();
        Robolectric.buildActivity(HuRejectActivity.class, started(home, HuRejectActivity.class)).setup();
        // With the rejection shown, the state must already be 104.
        assertEquals(104, ConnectManager.getInstantiation().isWlanConnected());
    }

    @Test
    public void carCertificateNotYetValidForThePhoneShowsTheTimeError() throws Exception {
        // 86400000 ms is 24 × 60 × 60 × 1000, so the certificate becomes valid one day after the
        // phone's current time.
        headUnit.setCertificateValidFrom(new java.util.Date(System.currentTimeMillis() + 86400000L));
        wifiConnected();
        Robolectric.buildActivity(PassWordActivity.class, started(home, PassWordActivity.class)).setup().get()
                .findViewById(R.id.btn_common_dialog_confirm).performClick();
        Robolectric.buildActivity(TimeErroModeActivity.class, started(home, TimeErroModeActivity.class)).setup();
        // After the time error, no credentials may have been stored.
        assertTrue(CredentialsProvider.getInstance().getStoredCredentials().isEmpty());
        assertEquals(104, ConnectManager.getInstantiation().isWlanConnected());
    }

    /** Wi-Fi comes up, the car is found and paired, and the link reaches state 102. */
    private void connect() throws Exception {
        wifiConnected();
        Robolectric.buildActivity(PassWordActivity.class, started(home, PassWordActivity.class)).setup().get()
                .findViewById(R.id.btn_common_dialog_confirm).performClick();
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() == 102 ? true : null);
        // Waiting for the exceptionRetry subscription as well means later pushes from the head
        // unit reach the app.
        waitFor(() -> headUnit.subscriptions().toString().contains("exceptionRetry") ? true : null);
    }

    /** The details screen of the place at that point, reached from home → places → long press. */
    private FDInformationActivity details(double latitude, double longitude) throws Exception {
        home.findViewById(R.id.btn_homedesktop_poisendtocar).performClick();
        // The click on the home screen is expected to start MapDisplayActivity, and started picks
        // up that intent.
        MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, started(home, MapDisplayActivity.class)).setup().get();
        PlacesFlow.idle(2000);
        return PlacesFlow.openDetails(map, latitude, longitude).get();
    }

    /** The position of the place with this title in what the car received, or null. */
    private String placeReceived(String title) throws Exception {
        // Each body is parsed as JSON, and each data entry's title is compared in turn. Bodies
        // without data are skipped by the loop condition. A body that is not JSON throws, and the
        // throw ends waitFor.
        for (String body : headUnit.received("/lcnsnavigation/locations")) {
            JSONObject sent = new JSONObject(body);
            for (int i = 0; sent.has("data") && i < sent.getJSONArray("data").length(); i++) {
                if (title.equals(sent.getJSONArray("data").getJSONObject(i).getString("title"))) {
                    return sent.getJSONArray("data").getJSONObject(i).getString("position");
                }
            }
        }
        // null makes waitFor keep polling until the car has received the place.
        return null;
    }

    private static PoiSendToCarModel record(String name) {
        // Reads every send-to-car record and returns the first whose POI name matches, or null.
        List<PoiSendToCarModel> records = NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .querySendToCar("PoiSendToCarRecordTable");
        for (PoiSendToCarModel record : records) {
            if (name.equals(record.getPoiModel().getName())) {
                return record;
            }
        }
        return null;
    }

    /** The intent of the first activity of that class the context started. */
    private static Intent started(android.content.Context from, Class<? extends Activity> cls) throws Exception {
        // Each pass drains the queue of started activities. Intents for other classes are taken
        // off the queue too, so a later started call cannot find them.
        return waitFor(() -> {
            Intent next;
            while ((next = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
                    : shadowOf((Application) from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    return next;
                }
            }
            // null tells waitFor to idle and look again, for up to 30 seconds.
            return null;
        });
    }

    public static void bindable(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        // The service is created once here, and its binder is registered for this exact intent, so
        // the app's bindService with an equal intent receives it.
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void wifiConnected() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection, so getTypeName on this NetworkInfo returns WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Sends the connectivity broadcast with the Wi-Fi info as its extra. idle() then delivers
        // it to the app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
    }

    /**
     * The app keeps its connection state in singletons and statics, which outlive a test in
     * Robolectric's shared class loader; a new process starts without them. Reset before the
     * next test's application is created, so that its onCreate makes them anew.
     */
    /**
     * What the home screen's onDestroy does to the connection: it leaves the front, then quits.
     */
    public static void quitAsOnDestroy(MainActivity home) {
        MainActivity.isForeground = false;
        // The home screen is taken out of the front before the connection is quit, and the
        // heartbeat is cancelled last.
        home.quitConnection();
        ConnectViwiMananger.getInstantiation().cancelHeart();
    }

    public static void resetProcessState() {
        for (Class<?> cls : new Class<?>[] { ConnectViwiMananger.class, ConnectManager.class, ConnectWindowManager.class,
                ConnectUtil.class, TransPort.class, CarSendManager.class, CarRetryManager.class, LMNManager.class,
                TripSendManager.class, NaviDatabaseHelper.class, CredentialsProvider.class }) {
            // Every listed class is tried with every listed name. instance covers the singletons
            // stored under that name.
            for (String name : new String[] { "connectViwiMananger", "connectManager", "windowManager", "connectUtil",
                    "transPort", "instance" }) {
                try {
                    // setStaticField throws when the class has no such field. That throw is caught
                    // for each name on its own, so one missing field does not stop the rest.
                    ReflectionHelpers.setStaticField(cls, name, null);
                } catch (RuntimeException absent) {
                    // not a field of this class
                }
            }
        }
        // The database handles and the connection flags are set back to the values a fresh test
        // expects.
        NaviDatabaseHelper.writableDatabase = null;
        NaviDatabaseHelper.readableDatabase = null;
        ConnectViwiMananger.ConnectSate = ConnectViwiMananger.CONNECT_STATE_CODE_FAILD;
        MainActivity.isForeground = false;
        ConnectUtil.dialogPassWord = 0;
        ConnectUtil.isCanSendUdp = true;
        ConnectUtil.isPermitReconnect = false;
        ConnectUtil.isPassWordPress = false;
        ConnectUtil.WifiConnectState = 0;
        ConnectUtil.HotPotConnectState = 0;
    }

    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // The deadline is 30 seconds. The condition is checked about every 50 ms, with the main
        // looper idled first so posted callbacks run.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = condition.call();
            // The first non-null value is returned, which is why conditions write "? true : null".
            // An exception thrown by the condition leaves at once, without a retry.
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port. The socket closes on return, so the port is free
        // again for whichever code binds it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
