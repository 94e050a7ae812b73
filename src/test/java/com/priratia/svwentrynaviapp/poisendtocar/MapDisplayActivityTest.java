package com.priratia.svwentrynaviapp.poisendtocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDisplayActivityTest {

    private MapDisplayActivity open(Intent intent) {
        MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, intent).setup().get();
        idle(2000);
        return map;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AMap mapOf(MapDisplayActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapdisplay_map)).getMap();
    }

    /**
     * Touches the middle of the map, where the camera target is shown.
     */
    private static void touchMiddle(MapDisplayActivity activity, long pressMs) {
        MapView view = activity.findViewById(R.id.mapdisplay_map);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + pressMs, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    private static String text(MapDisplayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        NaviDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
    }

    @Test
    public void homeEntryOpensMapOnCurrentLocation() {
        MapDisplayActivity map = open(new Intent(RuntimeEnvironment.getApplication(), MapDisplayActivity.class));
        assertEquals(39.909187, mapOf(map).getCameraPosition().target.latitude, 1e-5);
        assertEquals(116.397451, mapOf(map).getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void longPressReverseGeocodesAndDetailsOpenThePlace() {
        MapDisplayActivity map = open(new Intent(RuntimeEnvironment.getApplication(), MapDisplayActivity.class));
        mapOf(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.909090, 116.409840), 17));
        touchMiddle(map, 800);

        assertEquals("Beijing Hotel", text(map, R.id.tv_mapdisplay_title));
        assertTrue(map.findViewById(R.id.btn_mapdisplay_detail).isEnabled());
        map.findViewById(R.id.btn_mapdisplay_detail).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("intent_detail", 0));
        assertEquals("Beijing Hotel", ((PoiInfo) detail.getSerializableExtra("poiData")).getName());
    }

    @Test
    public void tappingAMapPlaceLooksItUpById() {
        MapDisplayActivity map = open(new Intent(RuntimeEnvironment.getApplication(), MapDisplayActivity.class));
        mapOf(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.912840, 116.410320), 17));
        touchMiddle(map, 50);

        assertEquals("Bank of China (Wangfujing)", text(map, R.id.tv_mapdisplay_title));
        assertEquals("王府井大街19号", text(map, R.id.tv_mapdisplay_detail));
    }

    @Test
    public void linkPlacesAMarkerAndKeepsItsNameAfterTheReverseGeocode() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("fvwentrynavi://?name=Meeting%20point&address=Gate%201&latitude=39.9035&longitude=116.3985"));
        MapDisplayActivity map = open(link);

        assertEquals("fvw", PermissionConstants.carBrand);
        assertEquals("Meeting point", text(map, R.id.tv_mapdisplay_title));
        assertEquals("Gate 1", text(map, R.id.tv_mapdisplay_detail));
        assertEquals(39.9035, mapOf(map).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void sendOnTheCardKeepsTheplaceWaitingForTheCar() throws InterruptedException {
        MapDisplayActivity map = open(new Intent(RuntimeEnvironment.getApplication(), MapDisplayActivity.class));
        mapOf(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.909090, 116.409840), 17));
        touchMiddle(map, 800);

        map.findViewById(R.id.btn_mapdisplay_sand).performClick();
        List<PoiSendToCarModel> records = null;
        for (int i = 0; i < 100 && (records == null || records.isEmpty()); i++) {
            Thread.sleep(50);
            idle(50);
            records = NaviDatabaseHelper.getInstance(map).querySendToCar("PoiSendToCarRecordTable");
        }
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).getSendStatus());
        assertEquals("Beijing Hotel", records.get(0).getPoiModel().getName());
    }
}
