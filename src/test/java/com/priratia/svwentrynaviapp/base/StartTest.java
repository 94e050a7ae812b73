/*
 * Robolectric tests of how the app starts and what its home screen does. They cover the first run
 * ending on MainActivity with the terms accepted, a later start going straight to MainActivity, a
 * changed stored version asking for the terms again, the home entry buttons and the car connection
 * icon. AppLauncher.startApp gives the activity a test starts from, and relaunch runs a second
 * start on the same application. next reads, one at a time, the activities an activity has
 * started, so each click is checked by the intent it left behind.
 */
package com.priratia.svwentrynaviapp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.AboutActivity;
import com.priratia.svwentrynaviapp.calendar.CalendarActivity;
import com.priratia.svwentrynaviapp.login.LoginActivity;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Takes the oldest started intent not yet read from this activity's shadow and returns its
     * target class name, or null when none is queued; since reading removes it, calling next after
     * each click matches clicks to screens in order.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Starts the package's launcher intent through AppLauncher.start, then waits and idles so the
     * launcher has chosen where to go before the caller reads next; the 2.5 s sleep is real time
     * added to every caller.
     */
    private static Activity relaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = AppLauncher.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Thread.sleep(2500);
        AppLauncher.idle();
        return launcher;
    }

    @Test
    public void firstRunAgreesToTermsThenNextStartOpensHome() throws Exception {
        Activity home = AppLauncher.startApp();
        assertTrue(home instanceof MainActivity);
        assertTrue(PreferenceStore2.isAuthority(home));

        Activity launcher = relaunch();
        // On a second start the launcher forwards to MainActivity and finishes, so it does not
        // stay behind it.
        assertEquals(MainActivity.class.getName(), next(launcher));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void newVersionAsksForTheTermsAgain() throws Exception {
        AppLauncher.startApp();
        // A stored version string other than the running one makes the next start open
        // FunctionActivity and clears the accepted flag, as the two asserts check.
        PreferenceStore2.setVersion(RuntimeEnvironment.getApplication(), "1.2.0");
        assertEquals(FunctionActivity.class.getName(), next(relaunch()));
        assertFalse(PreferenceStore2.isAuthority(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void eachHomeEntryOpensItsScreen() throws Exception {
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_poisendtocar).performClick();
        assertEquals(MapDisplayActivity.class.getName(), next(home));
        home.findViewById(R.id.btn_homedesktop_trip).performClick();
        assertEquals(CalendarActivity.class.getName(), next(home));
        home.findViewById(R.id.btn_homedesktop_login).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
        // Both About entries open AboutActivity; because next consumes each intent right after its
        // click, the second check cannot pass on the first click's intent.
        home.findViewById(R.id.btn_homedesktop_about_sqdz).performClick();
        assertEquals(AboutActivity.class.getName(), next(home));
        home.findViewById(R.id.btn_homedesktop_about_yqdz).performClick();
        assertEquals(AboutActivity.class.getName(), next(home));

        // Without last-mile data from the car the entry only explains why. The stored data lives
        // as long as the app's process, which an earlier test in this JVM may have filled.
        PreferenceStore.getPrefs(home).edit().clear().commit();
        // Drops intents still queued, so the null below shows the LMN click started nothing rather
        // than that the queue was already read.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btn_homedesktop_LMN).performClick();
        assertEquals(null, next(home));
        assertEquals(home.getString(R.string.LANG_HOME_TOAST3_Text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carStatusIconFollowsTheConnectionAndUnconnectedIconOffersHelp() throws Exception {
        // isConnect is called directly in place of the car's connection callbacks; the idle after
        // each call runs queued main-looper work before the icon is read, and getCreatedFromResId
        // tells which drawable resource the icon was given.
        MainActivity home = (MainActivity) AppLauncher.startApp();
        ImageView icon = home.findViewById(R.id.img_homedesktop_conn);

        home.isConnect(true, 101);
        AppLauncher.idle();
        assertEquals(R.drawable.home_connect_ing, shadowOf(icon.getDrawable()).getCreatedFromResId());
        home.isConnect(true, 102);
        AppLauncher.idle();
        assertEquals(R.drawable.home_connect, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // No WLAN name: the icon opens the unconnected dialog, whose help button opens the manual.
        home.isConnect(false, 103);
        // The dialog is read back with ShadowDialog.getLatestDialog, the last dialog shown in the
        // process, and cast to ConfirmDialog.
        home.findViewById(R.id.img_homedesktop_conn).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(com.priratia.svwentrynaviapp.about.User_ManualActivity.class.getName(), next(home));
    }
}
