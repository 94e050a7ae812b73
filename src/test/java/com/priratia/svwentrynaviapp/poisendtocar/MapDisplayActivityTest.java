/*
 * Drives the map screen through Robolectric as a user would. PlacesFlow opens it, and long presses
 * or taps move the AMap camera onto a point and touch its centre. The tests then read the card's
 * title and detail text, the started intents or the send-to-car table. The database singleton and
 * the static search result outlive a test, so tearDown releases both through PlacesFlow.release
 * after each one.
 */
package com.priratia.svwentrynaviapp.poisendtocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDisplayActivityTest {

    /**
     * Reaches the AMap behind the layout's MapView, so a test can read or move the camera.
     */
    private static AMap mapOf(MapDisplayActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapdisplay_map)).getMap();
    }

    private static String text(MapDisplayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        PlacesFlow.release();
    }

    @Test
    public void homeEntryOpensMapOnCurrentLocation() throws Exception {
        MapDisplayActivity map = PlacesFlow.openMapFromHome();
        // The camera should sit on the fixed current-location point within 1e-5 degrees once
        // openMapFromHome has idled for two seconds.
        assertEquals(39.909187, mapOf(map).getCameraPosition().target.latitude, 1e-5);
        assertEquals(116.397451, mapOf(map).getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void longPressReverseGeocodesAndDetailsOpenThePlace() {
        MapDisplayActivity map = PlacesFlow.openMap();
        // The point is a known place, so the reverse geocode fills the card and enables the
        // details button.
        PlacesFlow.longPress(map, 39.909090, 116.409840);

        assertEquals("Beijing Hotel", text(map, R.id.tv_mapdisplay_title));
        assertTrue(map.findViewById(R.id.btn_mapdisplay_detail).isEnabled());
        map.findViewById(R.id.btn_mapdisplay_detail).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), detail.getComponent().getClassName());
        // The details intent carries 3 in "intent_detail" when it comes from the map card; the
        // favourites map sends 2 to the same screen.
        assertEquals(3, detail.getIntExtra("intent_detail", 0));
        assertEquals("Beijing Hotel", ((PoiInfo) detail.getSerializableExtra("poiData")).getName());
    }

    @Test
    public void longPressFarFromAnyPlaceShowsThePlaceholder() {
        MapDisplayActivity map = PlacesFlow.openMap();
        // At 30.0, 100.0 no place is found, so the card keeps its default title and placeholder
        // text, and the details button stays disabled.
        PlacesFlow.longPress(map, 30.0, 100.0);

        assertEquals("Selected point", text(map, R.id.tv_mapdisplay_title));
        assertEquals("There is no data of this location!", text(map, R.id.tv_mapdisplay_detail));
        assertFalse(map.findViewById(R.id.btn_mapdisplay_detail).isEnabled());
    }

    @Test
    public void tappingAMapPlaceLooksItUpById() {
        MapDisplayActivity map = PlacesFlow.openMap();
        MapView view = map.findViewById(R.id.mapdisplay_map);
        // Unlike PlacesFlow.longPress, the finger lifts after 50 ms, which is a tap rather than a
        // long press, on the map place under the centre at zoom 17.
        view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.912840, 116.410320), 17));
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_UP, x, y, 0));
        PlacesFlow.idle(500);

        assertEquals("Bank of China (Wangfujing)", text(map, R.id.tv_mapdisplay_title));
        assertEquals("王府井大街19号", text(map, R.id.tv_mapdisplay_detail));
    }

    @Test
    public void linkPlacesAMarkerAndKeepsItsNameAfterTheReverseGeocode() {
        // The deep link carries the name, address and coordinates as query parameters; "%20"
        // decodes to the space in "Meeting point".
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("fvwentrynavi://?name=Meeting%20point&address=Gate%201&latitude=39.9035&longitude=116.3985"));
        MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, link).setup().get();
        // Two seconds let the reverse geocode finish, and the asserts below show that it does not
        // overwrite the link's name and address.
        PlacesFlow.idle(2000);

        assertEquals("fvw", PermissionConstants.carBrand);
        assertEquals("Meeting point", text(map, R.id.tv_mapdisplay_title));
        assertEquals("Gate 1", text(map, R.id.tv_mapdisplay_detail));
        assertEquals(39.9035, mapOf(map).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void sendOnTheCardKeepsThePlaceWaitingForTheCar() throws InterruptedException {
        final MapDisplayActivity map = PlacesFlow.openMap();
        PlacesFlow.longPress(map, 39.909090, 116.409840);

        map.findViewById(R.id.btn_mapdisplay_sand).performClick();
        // The send runs on its own thread, so the test polls the table rather than idling once.
        PlacesFlow.waitFor(() -> !NaviDatabaseHelper.getInstance(map).querySendToCar("PoiSendToCarRecordTable").isEmpty());
        List<PoiSendToCarModel> records = NaviDatabaseHelper.getInstance(map).querySendToCar("PoiSendToCarRecordTable");
        assertEquals(1, records.size());
        // The stored record keeps send status 1 after the send.
        assertEquals(1, records.get(0).getSendStatus());
        assertEquals("Beijing Hotel", records.get(0).getPoiModel().getName());
    }
}
