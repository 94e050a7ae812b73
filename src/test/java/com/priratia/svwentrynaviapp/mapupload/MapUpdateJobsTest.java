/*
 * Runs the map update features end to end, from the home screen. The app server and
 * HeadUnitStandIn listen on free loopback ports, and system properties point the app at them. The
 * setup nulls the static singletons of the map update code, resets the shared connection state and
 * starts fresh servers. The teardown restores the properties and stops the servers. When a car
 * connection was open, it also waits until that connection reports failure, so the next test
 * starts clean. The helpers open the upload screen either with a connected car or with plain
 * Wi-Fi. They poll the DownloadService's list for each region's percent and step, and find dialogs
 * by their text. Most waits go through waitFor, which appears to keep polling while the lambda
 * returns null.
 */
package com.priratia.svwentrynaviapp.mapupload;

import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.waitFor;
import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.idle;
import static com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.database.DbHelper;
import com.priratia.svwentrynaviapp.mapupload.collection.MapCollectionStore;
import com.priratia.svwentrynaviapp.mapupload.collection.MapUpdateStore;
import com.priratia.svwentrynaviapp.mapupload.config.MapConfigDao;
import com.priratia.svwentrynaviapp.mapupload.config.MapUpdateManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.connection.MapUploadClient;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenHttpsRequest;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.widget.MapUpLoadRadioGroup;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectToCarTest;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;

import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map update jobs from the home screen, with the app servers and the head unit stand-ins on
 * loopback and the stand-in of the native map-update engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateJobsTest {

    /**
     * The shared test application, whose preferences and system services the helpers read.
     */
    private Application app;
    /**
     * Replaced in every setup. The failed-download test stops it early and sets it to null, so the
     * teardown skips it.
     */
    private AppServer server;
    /**
     * The car side of each test. It records the requests it receives and pushes messages to the
     * phone.
     */
    private HeadUnitStandIn headUnit;
    /**
     * Set only by tests that start the app. The teardown uses it to tell whether there is anything
     * to close.
     */
    private MainActivity home;
    /** The pom's setting, which each test points at its own stand-in for a while. */
    private static final String PROXY_PORT = System.getProperty("http.proxyPort", "8080");

    /**
     * The discovery, remote and unsecure ports are chosen once per class; every test in the class
     * uses the same car addresses.
     */
    @BeforeClass
    public static void pointAtLoopback() throws Exception {
        // Discovery goes to loopback, where HeadUnitStandIn answers.
        System.setProperty("hu.discovery.address", "127.0.0.1");
        System.setProperty("hu.remote.port", "" + freePort());
        System.setProperty("hu.unsecure.port", "" + freePort());
        System.setProperty("hu.discovery.port", "" + freePort());
    }

    /**
     * The statics are cleared first, then the connection state and credentials. Only after that do
     * the new servers start, so nothing still holds an old port or old state.
     */
    @Before
    public void setUp() throws Exception {
        // A new reply port each test: a discovery receiver left by the test before may hold the old one.
        System.setProperty(ConnectUtil.DISCOVERY_REPLY_PORT_SETTING, "" + freePort());
        // The app's singletons of this area live as long as its process, which a test begins anew.
        for (Class<?> cls : new Class<?>[] { NdsUpdateManager.class, MapTokenBranch.class, MapTokenManager.class,
                MapTokenHttpsRequest.class, MapCollectionStore.class, MapUpdateStore.class, MapConfigDao.class,
                MapUpdateManager.class, MapConnectionManager.class, MapUploadClient.class, DownloadService.class,
                DbHelper.class, PreferenceStore2.class }) {
            // Every class is tried with every common singleton field name. Names a class does not
            // have make ReflectionHelpers throw, and that is ignored.
            for (String name : new String[] { "instance", "sInstance", "dbHelper", "database", "preferences", "editor" }) {
                try {
                    ReflectionHelpers.setStaticField(cls, name, null);
                } catch (RuntimeException absent) {
                    // not a field of this class
                }
            }
        }
        // The Wi-Fi connection to the car is shared state, so it is reset the same way
        // ConnectToCarTest resets it.
        ConnectToCarTest.resetProcessState();
        CredentialsProvider.getInstance().clearCredentials();
        app = RuntimeEnvironment.getApplication();
        // Packages come at a pace a pause can catch.
        System.setProperty("standin.server.mu.bytesPerSecond", "400000");
        // Port 0 for both ports lets the system pick free ones, which httpsBase and getHttpPort
        // then report.
        server = AppServer.start(0, 0);
        // The token server's address, and the map-config host the code names, at its free ports.
        System.setProperty("app.server.https.url", server.httpsBase());
        // Any request the app sends through the HTTP proxy setting now reaches this server. The
        // teardown puts back the saved PROXY_PORT.
        System.setProperty("http.proxyPort", "" + server.getHttpPort());
        headUnit = HeadUnitStandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A phone with 2 GB free on its data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("app.server.https.url");
        System.setProperty("http.proxyPort", PROXY_PORT);
        // The connection state is read before the head unit stops, because stopping it changes
        // what the car connection reports.
        boolean connected = home != null && ConnectManager.getInstantiation().isWlanConnected() == 102;
        if (headUnit != null) {
            headUnit.stop();
        }
        if (home != null) {
            ConnectToCarTest.quitAsOnDestroy(home);
        }
        // The connection thread is left to reach its failed state, so no live connection leaks
        // into the next test.
        if (connected) {
            waitFor(() -> ConnectViwiMananger.ConnectSate == ConnectViwiMananger.CONNECT_STATE_CODE_FAILD ? true : null);
        }
        // Can be null here because the failed-download test stops the server and clears the field
        // itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bondsWithTheCarFromHomeScreenAndListsTheRegions() throws Exception {
        connectedHome();
        // The update button on a phone with no bond asks for confirmation, and confirming starts
        // the bond request to the car.
        home.findViewById(R.id.btn_homedesktop_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        // The bond can only go on once the car has received the phone's request for its refresh
        // token.
        waitFor(() -> headUnit.received("/lcnsnavigation/refreshToken").isEmpty() ? null : true);
        // The car hands over the refresh token of its account.
        headUnit.pushRefreshToken("{\"refreshToken\":\"car-account-token-0001\"}");
        // Bonding finishes on another thread, so the test polls until MapTokenBranch reports the
        // context as bonded.
        waitFor(() -> MapTokenBranch.getInstance().isBondedContext(app) ? true : null);
        idle();
        assertEquals(app.getString(R.string.LANG_BOND_SUCCESS_TOAST_Text), ShadowToast.getTextOfLatestToast());
        // The car's VIN is kept as the bonded car's coding value.
        assertEquals(headUnit.vin, PreferenceStore2.getConnectionBondCarCodingValue(app));

        // After bonding, the home screen goes on to the upload screen.
        MapUpLoadActivity upload = (MapUpLoadActivity) AppLauncher.follow(home);
        List<Mu_UrUpdateInfo> regions = waitFor(() -> shown(upload));
        // The app server offers 35 regions. The first one lists 202301 as its version and 202403
        // as the version it can update to.
        assertEquals(35, regions.size());
        assertEquals(202403, regions.get(0).getToVersion());
        assertEquals(202301, regions.get(0).getVersion());

        // The favourites list shows every row it holds as it grows and shrinks.
        RecyclerView favourites = upload.findViewById(R.id.map_rv_collection);
        // Adds two regions and removes one, checking the row count after each change. This catches
        // a list that fails to redraw when it shrinks.
        upload.addFavorite(1100);
        upload.addFavorite(3100);
        idle();
        assertEquals(2, favourites.getChildCount());
        upload.removeFavorite(3100);
        idle();
        assertEquals(1, favourites.getChildCount());
        // The favourites persist in MapCollectionStore, which holds only region 1100 after the
        // removal.
        assertEquals(Collections.singletonList(1100), MapCollectionStore.getInstance(app).getCollectedUrIds());
        assertTrue(upload.isFavorite(1100));
    }

    @Test
    public void downloadsTwoRegionsOnePausedAndResumedThenUploadsThemToTheCar() throws Exception {
        // The car has to be connected, because this test ends with an upload to it.
        MapUpLoadActivity upload = openBonded(true);
        DownloadService service = DownloadService.getInstance();

        download(upload, find(upload, 0));
        // The download is paused after at least 20%, so the paused percent is partial but not
        // zero.
        waitFor(() -> percent(service, 0) >= 20 ? true : null);
        service.stopDownloadAsync(find(upload, 0));
        // After a pause, the region stays in the service's list at step 3 and no longer downloads.
        waitFor(() -> step(service, 0) == 3 && !service.isDownloading(0) ? true : null);
        int paused = percent(service, 0);
        assertTrue(paused > 0 && paused < 100);

        // Downloading a paused region again resumes it. Region 1100 starts alongside it, so two
        // downloads run at once.
        download(upload, find(upload, 0));
        download(upload, find(upload, 1100));
        // Step 4 is the state both regions reach when their downloads finish.
        waitFor(() -> step(service, 0) == 4 && step(service, 1100) == 4 ? true : null);
        // The finished package's file and checksum are kept for the upload to the car.
        Mu_UrUpdateInfo done = waitFor(() -> {
            Mu_UrUpdateInfo stored = MapUpdateStore.getInstance(app).findById(1100, true);
            return stored.getMD5() == null ? null : stored;
        });
        assertEquals(100, done.getProgress().getPercent());
        // The file on disk is exactly as long as the package size, so nothing is missing or left
        // over.
        assertEquals(done.getUpdatePackageSize(), new File(done.getPath()).length());

        // The map configuration from map-config.example (the stand-in, by -Dhttp.proxyPort) went to the car too.
        waitFor(() -> headUnit.received("/lcnsnavigation/fileMapconfig").isEmpty() ? null : true);
        // The car asks for the package and reports its progress and the switch to the new data.
        headUnit.pushMapUpdate("{\"type\":\"none\",\"selectRegionID\":1100,\"filePath\":\"/nds/1100\",\"filePosition\":0,\"MXSessionId\":7}");
        // The car asked for region 1100's file, and the phone has to answer by sending the
        // province file.
        waitFor(() -> headUnit.received("/lcnsnavigation/mapupdate/provinceFile").isEmpty() ? null : true);
        // Reports half the package synced, with the length set to the package size divided by 2.
        headUnit.pushMapUpdate("{\"type\":\"process\",\"selectRegionID\":1100,\"process\":50,\"synchronizedLength\":" + done.getUpdatePackageSize() / 2 + "}");
        // The car's progress number reaches MapConnectionManager.progress unchanged.
        waitFor(() -> MapConnectionManager.getInstance(app).progress == 50 ? true : null);
        // A switch with state ok for region 1100 completes the sync, and the app confirms it with
        // a toast.
        headUnit.pushMapUpdate("{\"type\":\"switch\",\"state\":\"ok\",\"RegionID\":[1100]}");
        String synced = "Beijing synced to the car";
        waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
    }

    @Test
    public void failedDownloadShowsItsDialog() throws Exception {
        MapUpLoadActivity upload = openBonded(false);
        DownloadService service = DownloadService.getInstance();
        download(upload, find(upload, 0));
        waitFor(() -> percent(service, 0) > 0 ? true : null);
        // The map update server goes away in the middle of the package.
        server.stop();
        // Cleared so that the teardown does not stop the server a second time.
        server = null;
        // The download has stopped before the failure dialog is looked for.
        waitFor(() -> !service.isDownloading(0) ? true : null);
        // The dialog shows on the main thread after the failure, so the test polls until it is
        // showing.
        Dialog failed = waitFor(() -> ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertEquals(app.getString(R.string.LANG_WIFI_UNABLE_CONNECT_INTERNET_BY_WIFI),
                ((TextView) failed.findViewById(R.id.tv_confirm_dialog_content)).getText().toString());
        // A failed download is left at step 3, the same step as a paused one.
        assertEquals(3, step(service, 0));
    }

    @Test
    public void theDownloadsTabShowsEachDownloadAndDeletingOneTakesItsRow() throws Exception {
        MapUpLoadActivity upload = openBonded(false);
        DownloadService service = DownloadService.getInstance();
        download(upload, find(upload, 0));
        waitFor(() -> percent(service, 0) > 0 ? true : null);
        download(upload, find(upload, 1100));
        RecyclerView downloads = downloadsTab(upload);
        // The Downloads tab shows one row for each region in the download service.
        waitFor(() -> downloads.getChildCount() == 2 ? true : null);
        waitFor(() -> step(service, 0) == 4 && step(service, 1100) == 4 ? true : null);
        // Rows are matched by the region name they show, because their order on screen is not
        // fixed.
        for (int i = 0; i < downloads.getChildCount(); i++) {
            TextView city = downloads.getChildAt(i).findViewById(R.id.tv_map_downloading_city);
            if (city.getText().toString().equals(find(upload, 1100).getUrName())) {
                downloads.getChildAt(i).findViewById(R.id.btn_download_delete).performClick();
            }
        }
        // Deleting asks for confirmation first, and the row only goes away after OK.
        showing(R.string.LANG_MAP_UPDATE_DELETE_POPUP_Text).findViewById(R.id.btn_confirm_dialog_ok).performClick();
        // Both the row and the region's entry in the service's list are gone.
        waitFor(() -> downloads.getChildCount() == 1 && service.getUpdateList().size() == 1 ? true : null);
    }

    @Test
    public void onMobileDataADownloadAsksFirst() throws Exception {
        MapUpLoadActivity upload = openBonded(false);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // With mobile data active, a download asks before it starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        download(upload, find(upload, 0));
        Dialog ask = showing(R.string.LANG_3G_4G_NETWORK_POPUP_Text);
        // A percent of -1 means the region is not in the service's list, so nothing has started
        // yet.
        assertEquals(-1, percent(DownloadService.getInstance(), 0));
        ask.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        // Only OK on the question starts the download.
        waitFor(() -> percent(DownloadService.getInstance(), 0) > 0 ? true : null);
    }

    @Test
    public void newMapVersionFoundWithTheScreenOpenShowsItsDialog() throws Exception {
        openBonded(false);
        // The screen's own sync threads store the version they list, and their refresh follows:
        // the phone's version is an older one once they are over.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(NdsUpdateManager.class.getName())) ? null : true);
        // The main looper is drained so the screen's refresh runs before the version is set older.
        idle();
        // Setting an older stored version means the next version check finds an update.
        PreferenceStore2.setMapUpdateVersion(app, 202301);
        // Sends the broadcast that asks DownloadService to check the version.
        app.sendBroadcast(new Intent(DownloadService.ACTION_RECEIVER_CHECK_VERSION));
        showing(R.string.LANG_FOUND_AVAILABLE_UPDATE_POPUP_Text);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the screen open, the app shows a dialog, and notification 1002 is not posted.
        assertEquals(null, shadowOf(notifications).getNotification(1002));
    }

    @Test
    public void settingsSwitchesAreKeptAndUnbondEndsTheBinding() throws Exception {
        MapUpLoadActivity upload = openBonded(false);
        upload.findViewById(R.id.bt_setting).performClick();
        Activity settings = AppLauncher.follow(upload);
        ((CompoundButton) settings.findViewById(R.id.switch_automatic_delete_sync)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.switch_allow_update_notification)).setChecked(false);
        // Each switch saves its setting as soon as it changes, with no save button.
        assertTrue(PreferenceStore2.isAutoDeleteMapDataAfterSync(app));
        assertFalse(PreferenceStore2.isAllowUpdateNotification(app));

        Thread.sleep(600);
        // Unbonding asks for confirmation, then polls until the bond is gone.
        settings.findViewById(R.id.tv_btn_unbond).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> MapTokenBranch.getInstance().isBondedContext(app) ? null : true);
        idle();
        assertEquals(app.getString(R.string.LANG_UNBOND_SUCCESS_TOAST), ShadowToast.getTextOfLatestToast());
        // Unbonding also clears the stored coding value of the car.
        assertEquals(null, PreferenceStore2.getConnectionBondCarCodingValue(app));
    }

    @Test
    public void newMapVersionFoundInTheBackgroundIsNotified() throws Exception {
        // The phone is bonded and holds an older version before the app starts, so the startup
        // check finds 202403.
        bonded();
        PreferenceStore2.setMapUpdateVersion(app, 202301);
        home = (MainActivity) AppLauncher.startApp();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until notification 1002 is posted, with no screen from this area open.
        waitFor(() -> shadowOf(notifications).getNotification(1002));
        // The version that was found, 202403, is stored as the new version.
        assertEquals(202403, PreferenceStore2.getMapUpdateNewVersion(app));
    }

    /**
     * A phone the car has already bonded: the refresh token of the car's account is stored.
     */
    private void bonded() {
        // The stored refresh token alias is what marks the phone as bonded.
        MapTokenBranch.getInstance().saveRefreshAlias(app, "car-account-token-0003");
        PreferenceStore2.setConnectionBondCarCodingValue(app, "LSVSTANDIN0000001");
    }

    /**
     * The upload screen of a bonded phone, with the car connected or not.
     */
    private MapUpLoadActivity openBonded(boolean withCar) throws Exception {
        bonded();
        // With no car, the screen is reached with Wi-Fi only, so no PIN is asked for.
        if (withCar) {
            connectedHome();
        } else {
            home = (MainActivity) AppLauncher.startApp();
            wifi();
            Thread.sleep(600);
        }
        home.findViewById(R.id.btn_homedesktop_update).performClick();
        MapUpLoadActivity upload = (MapUpLoadActivity) AppLauncher.follow(home);
        waitFor(() -> shown(upload));
        return upload;
    }

    private void wifi() {
        // A connected Wi-Fi network becomes the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name as well as the type constant, so code that reads either one sees
        // Wi-Fi.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Broadcasting the change lets the receivers that listen for connectivity react, rather
        // than only later checks of the active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    private void connectedHome() throws Exception {
        home = (MainActivity) AppLauncher.startApp();
        // The task list is set so the home screen reads as the top activity.
        onTop(MainActivity.class);
        wifi();
        // Drains the activities the home screen started until the PIN screen turns up. Any other
        // starts are skipped, and the test waits again if none has come yet.
        Intent pin = waitFor(() -> {
            for (Intent next = shadowOf(home).getNextStartedActivity(); next != null; next = shadowOf(home).getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(PassWordActivity.class.getName())) {
                    return next;
                }
            }
            return null;
        });
        // Builds the PIN screen from the intent the app sent and confirms it. This starts the
        // connection to the car.
        Robolectric.buildActivity(PassWordActivity.class, pin).setup().get()
                .findViewById(R.id.btn_common_dialog_confirm).performClick();
        // The connection is taken as done when isWlanConnected reports 102.
        waitFor(() -> ConnectManager.getInstantiation().isWlanConnected() == 102 ? true : null);
    }

    /**
     * The row's download button, then OK on the map version notice the first time.
     */
    private void download(MapUpLoadActivity upload, Mu_UrUpdateInfo info) {
        // A dialog counts as the version notice only if it is newer than the one shown before the
        // request and it is showing. Later downloads show no notice and get no click.
        Dialog before = ShadowDialog.getLatestDialog();
        upload.requestDownload(info);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != before && notice.isShowing()) {
            notice.findViewById(R.id.btn_warm_dialog).performClick();
        }
        // The download's start is posted to the main looper, so it is drained here.
        idle();
    }

    /**
     * The region list once the screen shows it: its lists are bound to the download service on
     * the main thread (msgFinishInit), before which no row can be tapped.
     */
    private static List<Mu_UrUpdateInfo> shown(MapUpLoadActivity upload) {
        // The favourites adapter's downloadService field, reached through the fragment, shows
        // whether the binding has taken place.
        Object favourites = ReflectionHelpers.getField(ReflectionHelpers.getField(upload, "mapUpdateFragment"), "collectionAdapter");
        boolean bound = ReflectionHelpers.getField(favourites, "downloadService") != null;
        // Returns null until the screen is bound and has regions, so waitFor keeps polling.
        return bound && !upload.updateInfoList.isEmpty() ? upload.updateInfoList : null;
    }

    /**
     * The Downloads tab, opened as its tab does, and its list once laid out.
     */
    private static RecyclerView downloadsTab(MapUpLoadActivity upload) {
        ((MapUpLoadRadioGroup) upload.findViewById(R.id.radio_group_map_upload)).selectPosition(1);
        // Lets the tab switch and the list layout run before the list is returned.
        idle();
        return upload.findViewById(R.id.rv_downloading);
    }

    /**
     * Waits for the newest showing dialog whose content text matches the given string resource,
     * and returns it.
     */
    private static Dialog showing(int text) throws Exception {
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checks dialog by dialog for null, not showing, or no content view, so polling keeps
            // going until the right dialog appears.
            TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_confirm_dialog_content);
            return content != null && content.getText().toString().equals(RuntimeEnvironment.getApplication().getString(text)) ? dialog : null;
        });
    }

    /**
     * Searches the upload screen's list by region id and fails the test at once if the region is
     * missing.
     */
    private static Mu_UrUpdateInfo find(MapUpLoadActivity upload, int urId) {
        for (Mu_UrUpdateInfo info : upload.updateInfoList) {
            if (info.getUrId() == urId) {
                return info;
            }
        }
        throw new AssertionError("no region " + urId);
    }

    /**
     * Returns -1 for a region that is not in the service's list, as opposed to 0 for one that was
     * added with no progress yet.
     */
    private static int percent(DownloadService service, int urId) {
        for (Mu_UrUpdateInfo info : service.getUpdateList()) {
            if (info.getUrId() == urId) {
                return info.getProgress().getPercent();
            }
        }
        return -1;
    }

    /**
     * Uses the same -1 for an absent region. Steps 3 and 4 are the ones the tests wait for.
     */
    private static int step(DownloadService service, int urId) {
        for (Mu_UrUpdateInfo info : service.getUpdateList()) {
            if (info.getUrId() == urId) {
                return info.getProgress().getUpdatingStep();
            }
        }
        return -1;
    }

    /**
     * What the system's task list reports as the top activity.
     */
    private void onTop(Class<? extends Activity> activity) {
        // A single task in the list, whose top activity is the given class.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
