/*
 * Checks the JSON message that MapUtil.toSendRecordFromModel builds for a place bound for the car.
 * A PoiInfo goes in, PoiSendToCarModel.toJSONString comes out, and the tests read the first entry
 * of its "data" array. Each test builds its own place, so no state is shared between them.
 */
package com.priratia.svwentrynaviapp.model;

import static org.junit.Assert.assertEquals;

import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PoiSendToCarModelTest {

    private static JSONObject sentOnAWorker(String typeCode, String address) throws Exception {
        PoiInfo place = new PoiInfo();
        place.setName("Beijing Hotel");
        place.setLocation(new GeoLocation(39.90909, 116.40984));
        place.setTypeCode(typeCode);
        place.setAddress(address);
        final PoiSendToCarModel record = MapUtil.toSendRecordFromModel(place);
        // The car send builds its message on a worker thread.
        final AtomicReference<String> json = new AtomicReference<>();
        // join waits for the worker to end before the value is read, so json.get() never sees an
        // empty reference. The AtomicReference carries the string back across threads.
        Thread worker = new Thread(() -> json.set(record.toJSONString()));
        worker.start();
        worker.join();
        return new JSONObject(json.get()).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void theTypeCodeIsSentAsTheCarsCategory() throws Exception {
        JSONObject sent = sentOnAWorker("100101", "东长安街33号");
        // The type code "100101" comes out as category 6, and the coordinates are joined as
        // "latitude,longitude".
        assertEquals(6, sent.getInt("typedes"));
        assertEquals("39.90909,116.40984", sent.getString("position"));
        assertEquals("东长安街33号", sent.getString("snippet"));
        // A type code with no known mapping, such as "999999", falls back to category 0.
        assertEquals(0, sentOnAWorker("999999", "x").getInt("typedes"));
    }

    @Test
    public void thePlaceholderAddressIsSentEmpty() throws Exception {
        assertEquals("", sentOnAWorker("100101", "There is no data of this location!").getString("snippet"));
    }
}
