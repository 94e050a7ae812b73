/*
 * Robolectric tests of the sent-to-car history list and its manager screen. The @Before method
 * sends two places while no car is connected and waits after each send for the send-to-car table
 * to grow by one row. It then opens the history screen from the map and keeps its
 * ActivityController, so a test can pause and resume it. Rows are built straight from the list's
 * adapter, and every check of what is stored goes back to the database through stored().
 */
package com.priratia.svwentrynaviapp.poisendtocar.sendtocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.PoiSendToCarModel;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoiSendToCarActivityTest {

    /**
     * Also serves as the Context for NaviDatabaseHelper in stored(), so it must be set before any
     * query runs.
     */
    private MapDisplayActivity map;
    private ActivityController<PoiSendToCarActivity> historyScreen;

    private List<PoiSendToCarModel> stored() {
        return NaviDatabaseHelper.getInstance(map).querySendToCar("PoiSendToCarRecordTable");
    }

    /**
     * Two places are sent while no car is connected: one from the map card, one from its details
     * screen. Then the sent-to-car list opens from the map.
     */
    @Before
    public void sendTwoPlaces() throws Exception {
        map = PlacesFlow.openMapFromHome();
        PlacesFlow.longPress(map, 39.909090, 116.409840);
        map.findViewById(R.id.btn_mapdisplay_sand).performClick();
        // waitFor polls until the first row is written, so the second send starts only after it.
        // The count must then reach exactly two.
        PlacesFlow.waitFor(() -> stored().size() == 1);
        PlacesFlow.idle(500);
        FDInformationActivity details = PlacesFlow.openDetails(map, 39.912840, 116.410320).get();
        details.findViewById(R.id.btn_details_sandtocar).performClick();
        PlacesFlow.waitFor(() -> stored().size() == 2);
        PlacesFlow.idle(500);

        // The history screen is opened from the map's button, and PlacesFlow.next hands back the
        // controller of the activity the map started.
        map.findViewById(R.id.btn_mapdisplay_sendtocar).performClick();
        historyScreen = PlacesFlow.next(map, PoiSendToCarActivity.class);
    }

    @After
    public void tearDown() {
        PlacesFlow.release();
    }

    private ListView list() {
        return historyScreen.get().findViewById(R.id.lv_poisendtocar);
    }

    private View row(int position) {
        // Passing null as convertView makes the adapter build a fresh row each time, so a row can
        // be read without the ListView having laid it out.
        return list().getAdapter().getView(position, null, list());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void sentPlacesAreListedOpenTheirDetailsAndAreDeleted() {
        PoiSendToCarActivity history = historyScreen.get();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Waiting", rowText(0, R.id.tv_poisendtocar_date));
        // The test does not rely on the order of the two rows. The hotel's position is found from
        // row 0's title: 0 if it reads "Beijing Hotel", otherwise 1.
        int hotel = rowText(0, R.id.tv_poisendtocar_location).equals("Beijing Hotel") ? 0 : 1;

        // Clicking the row must start the details screen with intent_detail set to 1 and the
        // record itself under sendtoCarData. The next lines read both from the recorded intent.
        list().performItemClick(row(hotel), hotel, hotel);
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("intent_detail", 0));
        assertEquals("Beijing Hotel", ((PoiSendToCarModel) details.getSerializableExtra("sendtoCarData")).getPoiModel().getName());

        // Choosing item 0 of the row's long-press menu deletes the hotel's record. Afterwards only
        // the bank remains, both in the table and in the adapter.
        PlacesFlow.longPressRowAndChoose(list(), hotel, 0);
        assertEquals(1, stored().size());
        assertEquals("Bank of China (Wangfujing)", stored().get(0).getPoiModel().getName());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void theManagerDeletesTheSelectedRecordsAfterConfirming() {
        PoiSendToCarActivity history = historyScreen.get();
        history.findViewById(R.id.btn_button_title_next).performClick();
        PoiSendToCarManagerActivity manager = PlacesFlow.next(history, PoiSendToCarManagerActivity.class).get();
        ListView managed = manager.findViewById(R.id.lv_poisendtocar_manager);

        // Selecting row 1 must raise the delete label's count to one. Checking the select-all box
        // then raises it to two, which is the whole list.
        managed.performItemClick(managed.getAdapter().getView(1, null, managed), 1, 1);
        assertEquals("Delete（1）", ((TextView) manager.findViewById(R.id.tv_poisendtocar_manager_delete)).getText().toString());
        ((CheckBox) manager.findViewById(R.id.cb_common_title_all)).setChecked(true);
        assertEquals("Delete（2）", ((TextView) manager.findViewById(R.id.tv_poisendtocar_manager_delete)).getText().toString());
        manager.findViewById(R.id.btn_poisendtocar_manager_delete).performClick();
        // The delete button only opens a confirmation dialog. The records are gone only after its
        // OK button is clicked, and the manager must then be finishing.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();

        assertEquals(0, stored().size());
        assertTrue(manager.isFinishing());
        // Pausing and resuming the controller drives the history screen through onResume, after
        // which the empty-history text must be visible.
        historyScreen.pause().resume();
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_poisendtocar_nohistory).getVisibility());
    }
}
