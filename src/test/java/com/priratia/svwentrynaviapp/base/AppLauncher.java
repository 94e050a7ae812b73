package com.priratia.svwentrynaviapp.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.headunit.HeadUnitStandIn;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric as Android does, with the stand-ins on loopback: the app
 * servers (stubs/…/server/AppServer) and the head unit (stubs/…/headunit/HeadUnitStandIn). It
 * resolves the manifest's LAUNCHER activity, lets the splash timer pass and follows each activity
 * the app starts; on the first-run guide it goes to the last page and agrees to the terms, as a
 * user would, and allows the permissions the home screen asks for. Each screen reached is printed
 * with its texts; the last is saved as target/launch.png (or the file -Dlaunch.screenshot names).
 * Not matched by surefire's default includes; run with {@code mvn -B test-compile exec:exec@launch}
 * or {@code mvn -B test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Runs only the launch method, through JUnit, so that the Robolectric runner sets up the
        // Android environment first; the exit status is 0 on success and 1 otherwise.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Fixed ports here, while tests use startServer, which picks free ones.
        AppServer server = AppServer.start(8080, 8443);
        HeadUnitStandIn headUnit = HeadUnitStandIn.start();
        try {
            System.out.println("Stand-ins: app servers on " + server.httpBase() + " and " + server.httpsBase()
                    + ", head unit on 127.0.0.1 (tls " + headUnit.getTlsPort() + ", http " + headUnit.getPlainPort() + ")");
            // Turns on printing of every screen and the terms dialog for this run.
            verbose = true;
            Activity activity = startApp();
            if (activity instanceof MainActivity) {
                // The home screen's first request; Android turns down any other while it is open.
                allowPermissions(activity, 102, PermissionConstants.STARTUP_PERMISSIONS);
            }
            // Draws the decor view of the screen reached; the path can be overridden with
            // -Dlaunch.screenshot.
            File shot = screenshot(activity.getWindow().getDecorView(), System.getProperty("launch.screenshot", "target/launch.png"));
            System.out.println("Screen reached: " + activity.getClass().getName());
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        } finally {
            headUnit.stop();
            server.stop();
        }
    }

    /**
     * When true, each screen and dialog reached is printed with its visible texts.
     */
    static boolean verbose = false;
    /**
     * One instance per service class, as the system keeps only one, so a later start is delivered
     * to the service already created.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Robolectric gives each test a new Application, so the cache is cleared when this no longer
     * matches the current one.
     */
    private static Application servicesApp;

    /**
     * Runs the app from its LAUNCHER activity to the screen it settles on: the splash, then on
     * the first run the guide's last page and "agree" on the terms, as a user would.
     */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's LAUNCHER activity into an explicit intent.
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The splash waits 2 s on its own timer thread before it opens the next screen.
        Thread.sleep(2500);
        idle();
        activity = follow(activity);
        if (activity instanceof FunctionActivity) {
            ((ViewPager) activity.findViewById(R.id.vp_ANG_HOME_FUNCTION_SCREEN)).setCurrentItem(2);
            activity.findViewById(R.id.btn_LANG_HOME_FUNCTION_SCREEN_Trynow).performClick();
            idle();
            Dialog terms = ShadowDialog.getLatestDialog();
            if (verbose) {
                System.out.println("Terms dialog:");
                printTexts(terms.getWindow().getDecorView());
                System.out.println("Tapping agree");
            }
            terms.findViewById(R.id.agree).performClick();
            idle();
            // Agreeing queues the next screen, which is followed like any other.
            activity = follow(activity);
        }
        return activity;
    }

    /**
     * Taps "allow" on the permission dialog the screen shows for the request, as a user would:
     * the system grants them and hands the result to the activity.
     */
    public static void allowPermissions(Activity activity, int requestCode, String[] permissions) {
        // Granting in the shadow application makes later permission checks succeed. The array
        // passed on holds only zeros, and PERMISSION_GRANTED is 0, so the activity reads every
        // permission as granted.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        if (verbose) {
            System.out.println("Allowing " + String.join(", ", permissions) + " (request " + requestCode + ")");
        }
        activity.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
        idle();
    }

    /**
     * Creates and resumes the activity of the intent, then runs the services it started.
     */
    public static Activity start(Intent intent) throws Exception {
        // Needs an explicit component; follow fills it in for implicit intents.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, as a launch does.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling first runs work the activity posted while starting, which may include its
        // startService calls, before the services are delivered.
        idle();
        runStartedServices();
        if (verbose) {
            System.out.println("Screen: " + cls.getName());
            printTexts(activity.getWindow().getDecorView());
        }
        return activity;
    }

    /**
     * Starts the activity the given one asked for, the way the system would.
     */
    public static Activity follow(Activity from) throws Exception {
        // Removes the intent from the queue; when nothing was started the same activity comes
        // back, so callers can always use the result.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            if (verbose) {
                System.out.println("No further screen started by " + from.getClass().getName());
            }
            return from;
        }
        // Implicit intents, such as those carrying only an action, are resolved to the app's
        // activity that handles them.
        next.setComponent(next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        return start(next);
    }

    /**
     * Creates each service the app started in its own process (once per class, as the system
     * keeps one instance), delivers the start, and hands its binder to later bindService calls.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            services.clear();
            servicesApp = app;
        }
        Intent intent;
        // Drains the queue, including services started while earlier ones were being delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service declared in another process (android:process) runs apart from the app's
            // state; this single-process run leaves it out.
            if (!app.getApplicationInfo().processName.equals(
                    app.getPackageManager().getServiceInfo(intent.getComponent(), 0).processName)) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(cls);
            if (service == null) {
                // Binding is set up only when the instance is created, with an intent naming just
                // the class, so a later bindService for that component gets this binder.
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, service);
                Intent bind = new Intent(app, cls);
                IBinder binder = service.onBind(bind);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
                }
            }
            // Each start is delivered, with flags 0 and start id 1, whether or not the instance is
            // new.
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /**
     * Runs the main looper until check gives a value (not null, not false), for at most 10 s.
     */
    public static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 200 rounds, each moving the looper's clock forward 50 ms and then sleeping 50 ms
        // of real time, so background threads also get about 10 s to finish.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = check.call();
            // Boolean.FALSE counts as no value, so a method reference returning boolean, such as
            // isFinishing, can be waited on.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // An AssertionError, so a timeout fails the test rather than counting as an error.
        throw new AssertionError("timed out");
    }

    /**
     * The app-servers stand-in on free ports, with the app's app_server_url pointed at it.
     */
    public static AppServer startServer(File files, File store) throws Exception {
        AppServer server = new AppServer(files, store);
        // Port 0 lets the system pick free ports, so tests do not clash with the launch run's
        // fixed 8080 and 8443.
        server.open(0, 0);
        // Read by the app as its server address; AboutTest.stop clears it again.
        System.setProperty("app.server.url", server.httpBase());
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View v) {
        // A hidden view's subtree is skipped as a whole, so only texts on screen are printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            System.out.println("  page " + ((WebView) v).getUrl());
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }

    private static File screenshot(View view, String path) throws Exception {
        // The view must already be laid out, because a bitmap with zero width or height cannot be
        // created.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
