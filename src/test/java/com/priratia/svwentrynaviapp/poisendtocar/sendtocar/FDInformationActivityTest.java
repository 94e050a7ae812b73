/*
 * Robolectric tests of the place details screen reached through PlacesFlow. Each test opens the
 * map and then the details of the place at a fixed coordinate. It then clicks the favourite, phone
 * or share control and checks the toast, the favourites table, the dial intent or the popup. The
 * favourite test writes to the database through NaviDatabaseHelper, and PlacesFlow.release in
 * tearDown runs after every test.
 */
package com.priratia.svwentrynaviapp.poisendtocar.sendtocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FDInformationActivityTest {

    @After
    public void tearDown() {
        PlacesFlow.release();
    }

    /**
     * Queries the favourites table again on every call, so each assertion sees what the latest
     * click wrote rather than an earlier list.
     */
    private static List<FavoritesModel> favourites(FDInformationActivity details) {
        return NaviDatabaseHelper.getInstance(details).queryFavorites("FavoritesTable");
    }

    @Test
    public void detailsShowThePlaceAndTurnTheFavouriteOnAndOff() throws Exception {
        MapDisplayActivity map = PlacesFlow.openMapFromHome();
        FDInformationActivity details = PlacesFlow.openDetails(map, 39.909090, 116.409840).get();

        assertEquals("Beijing Hotel", ((TextView) details.findViewById(R.id.tv_details_poiname)).getText().toString());
        assertEquals("东长安街33号", ((TextView) details.findViewById(R.id.tv_details_dlocation)).getText().toString());
        assertEquals("010-65137766", ((TextView) details.findViewById(R.id.tv_details_tel)).getText().toString());

        // The same button toggles. The first click must add exactly one row, holding the hotel
        // with favourite status 5, and the second click must remove it, so the count goes 0, 1, 0
        // within one test.
        details.findViewById(R.id.btn_details_favorite).performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favourites(details).size());
        assertEquals(5, favourites(details).get(0).getFavoriteStatus());
        assertEquals("Beijing Hotel", favourites(details).get(0).getPoiModel().getName());

        details.findViewById(R.id.btn_details_favorite).performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, favourites(details).size());
    }

    @Test
    public void thePhoneNumberIsDialled() {
        MapDisplayActivity map = PlacesFlow.openMap();
        FDInformationActivity details = PlacesFlow.openDetails(map, 39.909090, 116.409840).get();

        details.findViewById(R.id.ll_details_phone).performClick();
        // Robolectric records the intent the activity asked to start instead of starting it, so
        // the dial action and the tel: URI are read straight from that recorded intent.
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65137766", dial.getDataString());
    }

    @Test
    public void shareOpensTheSharePanel() {
        MapDisplayActivity map = PlacesFlow.openMap();
        FDInformationActivity details = PlacesFlow.openDetails(map, 39.909090, 116.409840).get();

        details.findViewById(R.id.btn_details_share).performClick();
        // The popup is looked up on the application's shadow, which keeps the latest PopupWindow
        // shown, only after PlacesFlow.idle has been given 300 ms.
        PlacesFlow.idle(300);
        assertNotNull(shadowOf(details.getApplication()).getLatestPopupWindow());
    }
}
