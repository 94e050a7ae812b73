/*
 * Tests the search screen on its own: opening it from the map, keyword searches, the history kept
 * in the search-history table, category buttons, the empty-keyword toast, sending a suggestion to
 * the car, and calendar mode, where a chosen place goes back to a new trip. The tests read the
 * started intent, the static PermissionConstants.searchResult that a search sets, and the database
 * through NaviDatabaseHelper. Because the helper and the search result are static, tearDown
 * releases both after every test.
 */
package com.priratia.svwentrynaviapp.poisendtocar.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.calendar.CalendarNewBuildActivity;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.model.SearchHistoryModel;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Advances the main looper's clock, the only way posted work runs in these tests.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    @After
    public void tearDown() {
        NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
        PermissionConstants.searchResult = null;
    }

    /**
     * The search field on the map opens the search screen, as a user would reach it.
     */
    private SearchActivity openSearch() {
        // This shorter route builds the map screen directly; only the first test goes through the
        // home screen.
        return openSearchOn(PlacesFlow.openMap());
    }

    private SearchActivity openSearchOn(MapDisplayActivity map) {
        map.findViewById(R.id.edt_mapdisplay_search).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(300);
        return search;
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edt_search)).setText(text);
        // Half a second lets the screen react to the text, for example by listing history rows and
        // suggestions.
        idle(500);
    }

    private static List<SearchHistoryModel> history(SearchActivity search) {
        return NaviDatabaseHelper.getInstance(search).querySearchHistory("SearchHistoryTable");
    }

    private static SearchHistoryModel row(SearchActivity search, int position) {
        ListView list = search.findViewById(R.id.lv_search);
        return (SearchHistoryModel) list.getAdapter().getItem(position);
    }

    private static View rowView(SearchActivity search, int position) {
        ListView list = search.findViewById(R.id.lv_search);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void keywordSearchSavesTheKeywordAndOpensTheFirstOfTwoPages() throws Exception {
        SearchActivity search = openSearchOn(PlacesFlow.openMapFromHome());
        type(search, "Coffee");
        search.findViewById(R.id.btn_search).performClick();
        // The search posts its work, so the intent and the result exist only after idling.
        idle(500);

        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(CheckMapActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Coffee", results.getStringExtra("searchcontent"));
        // "istype" is false for a keyword search and true for a category button.
        assertFalse(results.getBooleanExtra("istype", true));
        assertEquals(10, PermissionConstants.searchResult.getPois().size());
        // The first page holds 10 places and the result reports 2 pages, the same pages
        // CheckMapActivityTest moves through.
        assertEquals(2, PermissionConstants.searchResult.getPageCount());
        assertEquals(1, history(search).size());
        assertEquals("Coffee", history(search).get(0).getKeywords());
    }

    @Test
    public void aKeywordSearchedTwiceIsKeptOnce() {
        SearchActivity search = openSearch();
        // Searching "Coffee" twice still leaves one history row, so a repeated keyword is not
        // stored again.
        for (int i = 0; i < 2; i++) {
            type(search, "Coffee");
            search.findViewById(R.id.btn_search).performClick();
            idle(500);
        }
        assertEquals(1, history(search).size());
    }

    @Test
    public void typingListsMatchingHistoryBeforeSuggestions() {
        SearchActivity search = openSearch();
        type(search, "Coffee");
        search.findViewById(R.id.btn_search).performClick();
        idle(500);
        // Clearing the field leaves only history in the list, here the one saved keyword.
        search.findViewById(R.id.btn_search_delete).performClick();
        assertEquals(1, search.<ListView>findViewById(R.id.lv_search).getAdapter().getCount());

        type(search, "Coffee");
        ListView list = search.findViewById(R.id.lv_search);
        // Typing again lists the matching history row first and then twelve suggestions, giving 1
        // + 12 rows.
        assertEquals(1 + 12, list.getAdapter().getCount());
        assertEquals("Coffee", row(search, 0).getKeywords());
        assertTrue(row(search, 1).getPoiModel().getName().contains("Coffee"));
    }

    @Test
    public void anEmptyKeywordIsRefusedWithAToast() {
        SearchActivity search = openSearch();
        EditText edit = search.findViewById(R.id.edt_search);
        // A field of spaces counts as empty; both the keyboard's search action and the button are
        // tried.
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.findViewById(R.id.btn_search).performClick();
        idle(500);

        assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
        // No screen was started and no history was saved, so the search was refused and not merely
        // warned about.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(0, history(search).size());
    }

    @Test
    public void categoryButtonSearchesNearbyWithoutSavingHistory() {
        SearchActivity search = openSearch();
        search.findViewById(R.id.btn_search_restaurant).performClick();
        idle(500);

        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(CheckMapActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("istype", false));
        // The restaurant button searches nearby by category "050000", and every place found has a
        // type code starting with "05".
        assertEquals("050000", PermissionConstants.searchResult.getQuery().getCategory());
        assertTrue(PermissionConstants.searchResult.getPois().size() > 0);
        for (PoiItem item : PermissionConstants.searchResult.getPois()) {
            assertTrue(item.getTypeCode().startsWith("05"));
        }
        // Category searches leave the history table untouched.
        assertEquals(0, history(search).size());
    }

    @Test
    public void mallAndDealerButtonsFollowTheCarConnection() {
        SearchActivity search = openSearch();
        assertEquals(View.VISIBLE, search.findViewById(R.id.btn_search_mall).getVisibility());
        // In the connection state the test environment starts in, the mall button shows and the
        // dealer button is gone.
        assertEquals(View.GONE, search.findViewById(R.id.btn_search_dealer).getVisibility());
    }

    @Test
    public void clearHistoryEmptiesTableAndList() {
        SearchActivity search = openSearch();
        type(search, "Coffee");
        search.findViewById(R.id.btn_search).performClick();
        idle(500);
        // Clearing the field shows the history list together with its clear action.
        search.findViewById(R.id.btn_search_delete).performClick();

        search.findViewById(R.id.tv_search_clear).performClick();
        assertEquals(0, history(search).size());
        assertEquals(0, search.<ListView>findViewById(R.id.lv_search).getAdapter().getCount());
        // Once the history is cleared, the clear action hides as well.
        assertEquals(View.GONE, search.findViewById(R.id.tv_search_clear).getVisibility());
    }

    @Test
    public void sendOnASuggestionRowSendsThatPlace() throws InterruptedException {
        SearchActivity search = openSearch();
        type(search, "Beijing Hotel");
        // The send icon on suggestion row 0 sends that place without opening the map.
        rowView(search, 0).findViewById(R.id.img_sandtocar).performClick();

        List<PoiSendToCarModel> records = null;
        // The send reaches the table from another thread, so the test polls up to 100 times,
        // sleeping and idling 50 ms each round, as PlacesFlow.waitFor does.
        for (int i = 0; i < 100 && (records == null || records.isEmpty()); i++) {
            Thread.sleep(50);
            idle(50);
            records = NaviDatabaseHelper.getInstance(search).querySendToCar("PoiSendToCarRecordTable");
        }
        assertEquals(1, records.size());
        assertEquals("Beijing Hotel", records.get(0).getPoiModel().getName());
    }

    @Test
    public void calendarModeReturnsTheChosenPlaceToTheTrip() {
        CalendarNewBuildActivity trip = Robolectric.buildActivity(CalendarNewBuildActivity.class).setup().get();
        // The trip screen's address row starts search with the intent that the calendar flow
        // builds.
        trip.findViewById(R.id.ll_scheduling_id).performClick();
        Intent intent = shadowOf(trip).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        type(search, "Beijing Hotel");

        rowView(search, 0).findViewById(R.id.btn_asaddress).performClick();
        // In calendar mode, the row's address button finishes search at once with result code 1
        // and the place under "poiData".
        assertTrue(search.isFinishing());
        assertEquals(1, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        PoiInfo place = (PoiInfo) result.getSerializableExtra("poiData");
        assertEquals("Beijing Hotel", place.getName());

        // Handing that result to the trip screen fills its address field with the place's address.
        shadowOf(trip).receiveResult(intent, 1, result);
        assertEquals("东长安街33号", ((TextView) trip.findViewById(R.id.tv_scheduling_id)).getText().toString());
    }
}
