package com.priratia.vwentrynaviapp.core.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.vwentrynaviapp.core.udpconncet.PassWordActivity;

import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectToCarTest {

    private HeadUnitStandIn headUnit;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        System.setProperty("hu.discovery.address", "127.0.0.1");
        System.setProperty("hu.remote.port", "" + freePort());
        System.setProperty("hu.unsecure.port", "" + freePort());
        System.setProperty("hu.discovery.port", "" + freePort());
        headUnit = HeadUnitStandIn.start();
        // Services the app binds to are created on bind, as the system does.
        bindable(DownloadService.class);
        bindable(ViwiService.class);
    }

    @After
    public void tearDown() {
        headUnit.stop();
    }

    @Test
    public void pairsWithThePinOfTheCarAndShowsConnected() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        wifiConnected();
        final MainActivity main = home.get();
        Intent passWord = waitFor(new Callable<Intent>() {
            public Intent call() {
                for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(PassWordActivity.class.getName())) {
                        return next;
                    }
                }
                return null;
            }
        });
        PassWordActivity pin = Robolectric.buildActivity(PassWordActivity.class, passWord).setup().get();
        String shown = ((TextView) pin.findViewById(R.id.tv_common_dialog_content)).getText().toString();
        assertNotNull(headUnit.getPin());
        assertTrue(shown + " / " + headUnit.getPin(), shown.endsWith(headUnit.getPin()));
        pin.findViewById(R.id.btn_common_dialog_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectManager.getInstantiation().isWlanConnected() == 102 ? true : null;
            }
        });
        idle();
        ImageView icon = main.findViewById(R.id.img_homedesktop_conn);
        assertEquals(R.drawable.home_connect, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static void bindable(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void wifiConnected() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
