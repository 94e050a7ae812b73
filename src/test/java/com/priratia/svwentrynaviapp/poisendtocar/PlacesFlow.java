/*
 * Collects the Robolectric steps the places tests repeat: opening the map screen with location
 * permission granted, pressing on the map or on a list row, and building the activity another one
 * started. Time moves only through idle, which advances the paused main looper, so every step that
 * posts work idles afterwards. waitFor adds real sleeps for work done on other threads. release
 * must run after each test, because the database helper and PermissionConstants.searchResult are
 * static and would otherwise carry into the next one.
 */
package com.priratia.svwentrynaviapp.poisendtocar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Steps shared by the places tests: the map screen as the places entry opens it, a long press on
 * a place, and the screen the last action started.
 */
public final class PlacesFlow {

    private PlacesFlow() {
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span;
     * posted work runs no other way.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles until the condition holds, for work the screens hand to their own threads.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms real sleep plus 50 ms looper time, about five seconds
        // of each. When time runs out it returns without failing, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /**
     * The map screen reached as a user reaches it: the app started from its launcher, then the
     * places entry on the home screen.
     */
    public static MapDisplayActivity openMapFromHome() throws Exception {
        // Permissions are granted before the app starts, so the map screen finds location allowed
        // and does not have to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.locationPermissions);
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_poisendtocar).performClick();
        MapDisplayActivity map = (MapDisplayActivity) AppLauncher.follow(home);
        // Two seconds give the map and its location time to settle before the caller reads the
        // camera.
        idle(2000);
        return map;
    }

    public static MapDisplayActivity openMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.locationPermissions);
        MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class).setup().get();
        idle(2000);
        return map;
    }

    public static void longPress(MapDisplayActivity map, double latitude, double longitude) {
        MapView view = map.findViewById(R.id.mapdisplay_map);
        // Centring the camera on the target at zoom 17 puts the point under the middle of the
        // view, where the touch lands.
        view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
        // By their event times, down at 1000 and up at 1800 are 800 ms apart, long enough for the
        // map to take the touch as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1800, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /**
     * The details screen of the place long-pressed on the map.
     */
    public static ActivityController<FDInformationActivity> openDetails(MapDisplayActivity map, double latitude, double longitude) {
        longPress(map, latitude, longitude);
        map.findViewById(R.id.btn_mapdisplay_detail).performClick();
        return next(map, FDInformationActivity.class);
    }

    /**
     * The activity that the given one started last, taken to resumed.
     */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next intent
        // in start order; calls must follow the clicks that started them.
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        idle(300);
        return controller;
    }

    /**
     * Presses a shown list row until it counts as a long press, then picks an entry of the menu
     * that opens.
     */
    public static void longPressRowAndChoose(ListView list, int position, int choice) {
        // A drawn frame would end the row scroll the list started when its last menu closed.
        list.computeScroll();
        // getChildAt counts only attached rows, so the adapter position is shifted by the first
        // visible one: position 3 with row 2 at the top is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the finger down for one second of looper time lets the long-press check fire
        // before the up event arrives.
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        // The menu is read from the newest dialog; choice is the index of a radio button, 0 to
        // rename and 1 to delete in the favourites tests.
        RadioGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.rg_list_dialog);
        menu.getChildAt(choice).performClick();
        idle(300);
    }

    public static void release() {
        NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
        PermissionConstants.searchResult = null;
    }
}
