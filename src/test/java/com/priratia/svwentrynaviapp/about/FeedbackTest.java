/*
 * Robolectric tests for the feedback screen and for login. They reach feedback through home and
 * About, fill in its fields and check three things: sending is enabled only with both text and
 * email, pictures chosen in the app's picker are attached, and a send that fails is retried
 * through a confirm dialog until the AppServer accepts it. PictureIndex plays the media store, so
 * the picker lists files the test wrote; its static paths must be set before the picker queries
 * it. What arrived is then read from the server's store folder.
 */
package com.priratia.svwentrynaviapp.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.login.LoginActivity;
import com.priratia.svwentrynaviapp.widget.dialog.ConfirmDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The phone's picture index (MediaStore), holding the pictures a test puts there.
     */
    public static class PictureIndex extends ContentProvider {
        /**
         * Static, so the test can fill it before Robolectric creates the provider; empty means the
         * picker lists no pictures.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a real 40×30 PNG under external storage in DCIM/Camera, so the picker can decode it,
     * and returns the path for the index. External storage must already be mounted.
     */
    private static String picture(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Activity openFeedback() throws Exception {
        // Home, then About, then Feedback, each reached by a tap and then following the activity
        // that tap queued.
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_about_sqdz).performClick();
        Activity about = AppLauncher.follow(home);
        about.findViewById(R.id.ll_user_feedback).performClick();
        return AppLauncher.follow(about);
    }

    @Test
    public void feedbackWithTwoPicturesIsRetriedUntilItReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage and the write permission are in place before the pictures are written
        // and before the screen checks for them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureIndex.paths = new String[]{picture("a.png"), picture("b.png")};
        // Registered under the "media" authority, so the app's MediaStore queries reach
        // PictureIndex.
        Robolectric.buildContentProvider(PictureIndex.class).create("media");
        File store = folder.newFolder("store");
        // First nothing answers at the feedback server's address.
        AppServer server = AppLauncher.startServer(new File("stubs/standin-data/files"), store);
        // Starting and then stopping the server leaves app.server.url pointing at a closed port,
        // so the first send fails.
        server.stop();
        try {
            Activity feedback = openFeedback();
            ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("The map is late");
            ((EditText) feedback.findViewById(R.id.edt_feedback_email)).setText("me@example.com");

            GridView grid = feedback.findViewById(R.id.userfeedback_gridview);
            // Cell 0 of the grid is the add-picture cell while no pictures are attached.
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_addpic).performClick();
            // peek leaves the request in the queue for follow to take, and keeps its intent so the
            // picker's result can be handed back under it.
            Intent pick = shadowOf(feedback).peekNextStartedActivityForResult().intent;
            Activity picker = AppLauncher.follow(feedback);
            GridView all = picker.findViewById(R.id.allpic_gridView);
            // The picker sets its adapter only after it has read the index, so the test waits for
            // it; the two rows are the two files written above.
            ListAdapter pictures = AppLauncher.waitFor(all::getAdapter);
            assertEquals(2, pictures.getCount());
            for (int i = 0; i < 2; i++) {
                pictures.getView(i, null, all).findViewById(R.id.allpic_item_image).performClick();
            }
            picker.findViewById(R.id.btn_button_title_next).performClick();
            // The picker answers with result code 1, not RESULT_OK.
            assertEquals(1, shadowOf(picker).getResultCode());
            // Robolectric does not pass the result on by itself, so it is delivered to the
            // feedback screen by hand.
            shadowOf(feedback).receiveResult(pick, 1, shadowOf(picker).getResultIntent());
            // Two picture cells plus the add cell.
            assertEquals(3, grid.getAdapter().getCount());

            TextView send = feedback.findViewById(R.id.btn_button_title_next);
            assertTrue(send.isEnabled());
            send.performClick();
            // A failed send shows a ConfirmDialog offering to retry.
            Dialog retry = AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog ? ShadowDialog.getLatestDialog() : null);
            // Nothing has reached the store yet.
            assertFalse(new File(store, "feedback").exists());
            // A new server on the same store gets new free ports and a new app.server.url. It is
            // assigned to server so that finally stops this one.
            server = AppLauncher.startServer(new File("stubs/standin-data/files"), store);
            retry.findViewById(R.id.btn_confirm_dialog_ok).performClick();
            AppLauncher.waitFor(feedback::isFinishing);
            assertEquals(feedback.getString(R.string.LANG_USER_FEEDBACK_SENDING_SUCCESS), ShadowToast.getTextOfLatestToast());

            // The store keeps each feedback as one JSON line, and the two uploaded pictures as
            // files under feedback/files.
            List<String> lines = Files.readAllLines(new File(store, "feedback/feedback.jsonl").toPath(), StandardCharsets.UTF_8);
            JsonObject sent = JsonParser.parseString(lines.get(0)).getAsJsonObject();
            assertEquals("The map is late", sent.get("content").getAsString());
            assertEquals("me@example.com", sent.get("contact").getAsString());
            assertEquals(2, sent.getAsJsonArray("pictureUrls").size());
            assertEquals(2, new File(store, "feedback/files").list().length);
        } finally {
            AboutTest.stop(server);
        }
    }

    @Test
    public void feedbackWithoutEmailCannotBeSent() throws Exception {
        // Needs no server: the button's enabled state follows the two fields as they change.
        Activity feedback = openFeedback();
        View send = feedback.findViewById(R.id.btn_button_title_next);
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("The map is late");
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.edt_feedback_email)).setText("me@example.com");
        assertTrue(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.edt_feedback_email)).setText("");
        // Clearing the email turns sending off again, so both fields are checked on every change.
        assertFalse(send.isEnabled());
    }

    @Test
    public void loginReturnsItsResult() throws Exception {
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_login).performClick();
        Activity login = AppLauncher.follow(home);
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(login.isFinishing());
        // The login screen finishes and passes its result back through setResult, with
        // "successOne" in the "login" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("successOne", shadowOf(login).getResultIntent().getStringExtra("login"));
    }
}
