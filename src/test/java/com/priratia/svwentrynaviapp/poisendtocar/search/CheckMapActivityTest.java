/*
 * Tests the search results screen, CheckMapActivity, as reached from the search screen. Setup
 * opens search from the map as a user would, and searchFor types a keyword, presses search and
 * builds the results screen from the intent that search started. The outcome of a search is kept
 * in the static PermissionConstants.searchResult; the tests read it for the expected places, and
 * tearDown clears it along with the database singleton. Results appear both as a paged list under
 * a pull-to-refresh layout and as map markers linked to a details pager.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.pulltorefresh.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckMapActivityTest {

    private SearchActivity search;

    /**
     * Advances the main looper in the same way as PlacesFlow.idle, kept local to this class.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void openSearch() throws Exception {
        MapDisplayActivity map = PlacesFlow.openMapFromHome();
        map.findViewById(R.id.edt_mapdisplay_search).performClick();
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        idle(300);
    }

    @After
    public void tearDown() {
        NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
        PermissionConstants.searchResult = null;
    }

    private CheckMapActivity searchFor(String keyword) {
        ((EditText) search.findViewById(R.id.edt_search)).setText(keyword);
        // The wait after typing lets the screen handle the text change before the button is
        // pressed.
        idle(500);
        search.findViewById(R.id.btn_search).performClick();
        idle(500);
        CheckMapActivity results = Robolectric.buildActivity(CheckMapActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // One second lets the results screen load its list and markers before the caller reads
        // them.
        idle(1000);
        return results;
    }

    private static String listTitle(CheckMapActivity results, int position) {
        ListView list = results.findViewById(R.id.lv_checkmap_pullable);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_searchmap_title)).getText().toString();
    }

    private static int listCount(CheckMapActivity results) {
        return results.<ListView>findViewById(R.id.lv_checkmap_pullable).getAdapter().getCount();
    }

    /**
     * Drags the results list by dy pixels and lets go, as a pull to refresh or load more.
     */
    private static void pull(CheckMapActivity results, float dy) {
        PullToRefreshLayout layout = results.findViewById(R.id.ll_checkmap_pullable);
        long t = SystemClock.uptimeMillis();
        float y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each of the ten moves covers a tenth of dy. For -400 the finger steps up 40 px at a
            // time, 10 ms apart, until it is 400 px above the middle.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y + dy, 0));
        idle(1000);
    }

    @Test
    public void resultsAreNumberedAndPageThroughTheSecondPage() {
        CheckMapActivity results = searchFor("Coffee");
        assertEquals(10, listCount(results));
        assertTrue(listTitle(results, 0).startsWith("1."));
        assertTrue(listTitle(results, 9).startsWith("10."));

        ListView list = results.findViewById(R.id.lv_checkmap_pullable);
        // Selecting the last row puts the list at its end, where an upward drag means load more
        // rather than refresh.
        list.setSelection(9);
        idle(100);
        pull(results, -400);
        // The second page has 2 results and its numbering starts again at "1.", so the list holds
        // one page at a time.
        assertEquals(2, listCount(results));
        assertTrue(listTitle(results, 0).startsWith("1.") && listTitle(results, 0).contains("Coffee"));

        // Dragging down refreshes the list and brings back the ten results of the first page.
        pull(results, 400);
        assertEquals(10, listCount(results));
    }

    @Test
    public void tappingAMarkerSelectsItsPlaceAndDetailsOpenIt() {
        CheckMapActivity results = searchFor("Coffee");
        MapView mapView = results.findViewById(R.id.check_mapview);
        // The third result's coordinates come from the stored search, so the test needs no fixed
        // location.
        LatLng at = new LatLng(PermissionConstants.searchResult.getPois().get(2).getLatLonPoint().getLatitude(),
                PermissionConstants.searchResult.getPois().get(2).getLatLonPoint().getLongitude());
        // Zoom 18 and a centred camera put that marker under the middle of the view, where the tap
        // lands.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(at, 18));
        idle(100);
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);

        // Tapping the marker turns the details pager to the same index, 2.
        assertEquals(2, results.<ViewPager>findViewById(R.id.vp_checkmap_details).getCurrentItem());
        results.findViewById(R.id.btn_checkmap_detail).performClick();
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(PermissionConstants.searchResult.getPois().get(2).getTitle(),
                ((PoiInfo) detail.getSerializableExtra("poiData")).getName());
    }

    @Test
    public void anAddressRowOpensThatSinglePlaceOnTheMap() {
        ((EditText) search.findViewById(R.id.edt_search)).setText("Beijing Hotel");
        idle(500);
        ListView list = search.findViewById(R.id.lv_search);
        // Clicking row 0 of the typed suggestions opens the results screen for that one place
        // without pressing search.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CheckMapActivity single = Robolectric.buildActivity(CheckMapActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        idle(1000);

        assertEquals("Beijing Hotel", single.<EditText>findViewById(R.id.edt_search).getText().toString());
        // With a single place, the details panel shows at once and the camera sits on that place.
        assertEquals(View.VISIBLE, single.findViewById(R.id.ll_checkmap_details).getVisibility());
        assertEquals(39.909090, single.<MapView>findViewById(R.id.check_mapview).getMap().getCameraPosition().target.latitude, 1e-5);
        // Choosing the row saved one search-history entry.
        assertEquals(1, NaviDatabaseHelper.getInstance(search).querySearchHistory("SearchHistoryTable").size());
    }

    @Test
    public void calendarModeSetsTheSelectedPlaceAsTheAddress() {
        // Replaces the search screen from setup with one started with "aboutCalendar"; searchFor
        // then uses this one.
        search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("aboutCalendar", true)).setup().get();
        CheckMapActivity results = searchFor("Coffee");

        // In this mode the send button reads "Set as address" and hands the place back instead of
        // sending it.
        assertEquals("Set as address", results.<TextView>findViewById(R.id.tv_checkmap_sendtocar).getText().toString());
        results.findViewById(R.id.btn_checkmap_send).performClick();
        // The place goes back with result code 1, and it is the first result, since no other one
        // was chosen.
        assertEquals(1, shadowOf(results).getResultCode());
        PoiInfo place = (PoiInfo) shadowOf(results).getResultIntent().getSerializableExtra("poiData");
        assertEquals(PermissionConstants.searchResult.getPois().get(0).getTitle(), place.getName());
    }
}
