/*
 * Feeds last-mile messages straight into the LMNManager singleton through log, with no car
 * attached, and checks which dialog the app starts. Each message has a label and a detail with an
 * optional autoPosition and a carPosition, which event assembles. The connection flag, the
 * foreground flag, the manager and the preferences are all static or shared, so the setup forces a
 * connected state and a cleared manager, and the teardown undoes every change. Dialogs are seen as
 * intents the application recorded as started, and the tests read them with
 * getNextStartedActivity.
 */
package com.priratia.svwentrynaviapp.fromhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LMNManagerTest {
    /**
     * Each position is a poi object whose location is one "latitude,longitude" string.
     */
    private static final String AUTO = "{\"poi\":{\"name\":\"The Palace Museum\",\"address\":\"4 Jingshan Front St\",\"location\":\"39.916345,116.397155\"}}";
    private static final String CAR = "{\"poi\":{\"name\":\"Nanchizi Parking\",\"address\":\"1 Nanchizi St\",\"location\":\"39.910680,116.403960\"}}";

    private Application app;

    @Before
    public void connected() {
        app = RuntimeEnvironment.getApplication();
        // The manager reads this static flag, and with any other value it ignores events, as
        // eventsWhileNotConnectedAreIgnored shows.
        ConnectViwiMananger.ConnectSate = ConnectViwiMananger.CONNECT_STATE_CODE_SUCCEED;
        // Cleared so that a dialog marked as showing by an earlier test does not block the first
        // dialog here.
        LMNManager.getInstance().setDialogShowing(false);
        LMNManager.getInstance().start(app, null);
        // The car's subscription reply clears what an earlier session left.
        LMNManager.getInstance().log("subscribe");
    }

    @After
    public void disconnected() {
        // Resets every static the tests change, so the next test starts disconnected, in the
        // background and with empty preferences.
        MainActivity.isForeground = false;
        ConnectViwiMananger.ConnectSate = ConnectViwiMananger.CONNECT_STATE_CODE_FAILD;
        LMNManager.getInstance().cleanData();
        PreferenceStore.getPrefs(app).edit().clear().commit();
    }

    /**
     * With auto null the key and its comma are both left out; for example, event("2", null, CAR)
     * gives {"label":"2","detail":{"carPosition":...}}.
     */
    private static String event(String label, String auto, String car) {
        return "{\"label\":\"" + label + "\",\"detail\":{" + (auto == null ? "" : "\"autoPosition\":" + auto + ",")
                + "\"carPosition\":" + car + "}}";
    }

    @Test
    public void sameDestinationAgainShowsNoSecondDialog() {
        LMNManager.getInstance().log(event("0", AUTO, CAR));
        // A label "0" event while connected and not in the foreground starts the dialog on the
        // application context at once.
        assertEquals(LMNDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        LMNManager.getInstance().log(event("0", AUTO, CAR));
        // The same payload a second time starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eventsWhileNotConnectedAreIgnored() {
        ConnectViwiMananger.ConnectSate = ConnectViwiMananger.CONNECT_STATE_CODE_FAILD;
        LMNManager.getInstance().log(event("0", AUTO, CAR));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The type stays -1, so the event was not even recorded.
        assertEquals(-1, LMNManager.getInstance().getType());
    }

    @Test
    public void automaticModeShowsBothPositionsOnlyAfterDisconnect() {
        MainActivity.isForeground = true;
        // With the home screen in the foreground, a label "1" event is held instead of shown.
        LMNManager.getInstance().log(event("1", AUTO, CAR));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The held event comes up only when showDialog is called, standing in for the disconnect
        // in the test name.
        LMNManager.getInstance().showDialog(app);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(3, shown.getIntExtra("showType", 0));
        LMNDialogActivity dialog = Robolectric.buildActivity(LMNDialogActivity.class, shown).setup().get();
        // The auto line is the localized prefix followed directly by the destination name, with no
        // separator.
        assertEquals(app.getString(R.string.LANG_AUTOMATIC_ACTIVATION_NOTICE_POPUP_Destination) + "The Palace Museum",
                ((TextView) dialog.findViewById(R.id.tv_fromhu_dialog_auto)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_fromhu_dialog_vechile)).getText().toString().contains("Nanchizi Parking"));
    }

    @Test
    public void cancelledLastMileShowsNothingOnDisconnect() {
        MainActivity.isForeground = true;
        LMNManager.getInstance().log(event("1", AUTO, CAR));
        // A label "-1" message after the held event cancels it, so showDialog then has nothing to
        // show.
        LMNManager.getInstance().log("{\"label\":\"-1\"}");

        LMNManager.getInstance().showDialog(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
