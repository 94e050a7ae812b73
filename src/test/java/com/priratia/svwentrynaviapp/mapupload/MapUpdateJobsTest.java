package com.priratia.svwentrynaviapp.mapupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.jni.Mu_UrUpdateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapUpdateJobsTest {

    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start(8080, 8443);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Binding starts the app's own DownloadService, as Android would.
        Intent bind = new Intent(app, DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DownloadService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bondFromHomeScreenThenListRegions() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        onTop(MainActivity.class);
        MapConnectionManager.getInstance(app);
        ConnectManager.getInstantiation().setWlanConnected(102);
        main.findViewById(R.id.btn_homedesktop_update).performClick();
        idle();
        Dialog bond = ShadowDialog.getLatestDialog();
        bond.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        // The car answers the bond request with the refresh token of its account.
        MapTokenManager.getInstance().log("{\"refreshToken\":\"car-refresh-token-0001\"}");
        idle();
        assertTrue(MapTokenBranch.getInstance().isBondedContext(app));
        assertEquals(app.getString(R.string.LANG_BOND_SUCCESS_TOAST_Text), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapUpLoadActivity.class.getName(), next.getComponent().getClassName());

        MapUpLoadActivity activity = Robolectric.buildActivity(MapUpLoadActivity.class, next).setup().get();
        List<Mu_UrUpdateInfo> list = waitForList(activity);
        assertEquals(35, list.size());
    }

    private List<Mu_UrUpdateInfo> waitForList(MapUpLoadActivity activity) throws Exception {
        for (int i = 0; i < 100 && activity.updateInfoList.isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        return activity.updateInfoList;
    }

    /**
     * What the system's task list reports as the top activity.
     */
    private void onTop(Class<? extends Activity> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
