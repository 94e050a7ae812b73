/*
 * Checks, under Robolectric, that one sent-POI record and one map-download record dated the day
 * before are uploaded to a local AppServer and then removed from the app's tables. The server is
 * started over a temporary store first, and a record of each kind is saved through
 * UserBehaviorManager. Both tables are back-dated by SQL, and the app is launched with its startup
 * permissions granted. The test then waits until both tables are empty and reads back the JSONL
 * lines the server wrote under the store.
 */
package com.priratia.vwentrynaviapp.core.userbehavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserBehaviorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void placesSentAndMapsDownloadedYesterdayAreUploadedOnTheFirstFixAndDeleted() throws Exception {
        // Before JsonMake reads the statistics address.
        File store = folder.newFolder("store");
        // The uploads land under store, where the assertions later read userbehavior/poi.jsonl and
        // userbehavior/mapup.jsonl.
        AppServer server = AppLauncher.startServer(new File("stubs/standin-data/files"), store);
        Application app = RuntimeEnvironment.getApplication();
        // What CarSendManager and MapConnectionManager record, as it stands the day after.
        UserBehaviorManager.getInstance(app).saveMothd(UserBehaviorManager.USER_POI, 102, 0, 0, null);
        UserBehaviorManager.getInstance(app).saveMothd(UserBehaviorManager.USER_MAP, 0, 0, 0, "Beijing");
        // The date alone, in yyyy-MM-dd form, one day back, so that the rows belong to a past day
        // rather than today.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        NaviDatabaseHelper db = NaviDatabaseHelper.getInstance(app);
        // There is no WHERE clause, so every row in each table is back-dated, including any row
        // that was already there.
        db.getWritableDb().execSQL("update USERPOI set time = ?", new Object[]{yesterday});
        db.getWritableDb().execSQL("update USERMAP set time = ?", new Object[]{yesterday});

        try {
            // The first run asks for location (request code 102); the fix comes once it is allowed.
            AppLauncher.allowPermissions(AppLauncher.startApp(), 102, PermissionConstants.STARTUP_PERMISSIONS);
            // The emptied tables are the only sign the test has that the upload ended, so it polls
            // for both.
            AppLauncher.waitFor(() -> db.queryAllUserPoi().isEmpty() && db.queryAllUserMap().isEmpty());
        } finally {
            // The server is stopped in finally, so a failing launch or wait does not leave it
            // running.
            server.stop();
        }
        // Only the first line is read, and its poiDatas array must hold the back-dated record
        // first.
        JsonObject poi = JsonParser.parseString(Files.readAllLines(new File(store, "userbehavior/poi.jsonl").toPath(),
                StandardCharsets.UTF_8).get(0)).getAsJsonObject();
        assertEquals(1, poi.getAsJsonArray("poiDatas").get(0).getAsJsonObject().get("onlineCount").getAsInt());
        assertEquals(yesterday, poi.getAsJsonArray("poiDatas").get(0).getAsJsonObject().get("time").getAsString());
        String map = Files.readAllLines(new File(store, "userbehavior/mapup.jsonl").toPath(), StandardCharsets.UTF_8).get(0);
        // The whole uploaded line is the failure message, so a mismatch shows what was sent.
        assertTrue(map, map.contains("Beijing"));
    }
}
