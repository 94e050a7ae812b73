/*
 * Robolectric tests drive the About screen along the app's real launch path: each test starts the
 * app through AppLauncher, taps through to About and checks what the app does next. The update
 * tests point the app at an AppServer whose files folder holds a version.json and an APK; the
 * server's address goes to the app through the app.server.url system property, and stop clears it
 * again. Activities the app starts are read from the shadow application's started-activity queue.
 * AppLauncher.waitFor polls the main looper, because timers, server answers and log copying finish
 * asynchronously.
 */
package com.priratia.svwentrynaviapp.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.standin.server.AppServer;
import com.priratia.svwentrynaviapp.about.etm.ETMActivity;
import com.priratia.svwentrynaviapp.about.update.AppUpdateDialogActivity;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.poisendtocar.map.PermissionConstants;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.svwentrynaviapp.util.StoragePaths;
import com.priratia.svwentrynaviapp.widget.LoadingMessageDialog;
import com.priratia.svwentrynaviapp.widget.dialog.InputDialog;
import com.priratia.svwentrynaviapp.widget.dialog.ListDialog;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Gives each test fresh server files and store folders, which are deleted once the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Activity openAbout() throws Exception {
        Activity home = AppLauncher.startApp();
        home.findViewById(R.id.btn_homedesktop_about_sqdz).performClick();
        // About is the activity the home screen queued after the tap, created and resumed by
        // follow.
        return AppLauncher.follow(home);
    }

    static void stop(AppServer server) {
        // The property is cleared before the server stops, so a test that starts no server of its
        // own does not pick up the address of a closed port.
        System.clearProperty("app.server.url");
        server.stop();
    }

    /**
     * The next activity started with the given class or action; others (e.g. the home screen's
     * battery request) are passed over.
     */
    private static Intent waitForStart(String classOrAction) throws Exception {
        // getNextStartedActivity removes each intent it returns, so a started activity that does
        // not match is dropped for good; returning null makes waitFor poll again, for up to 10 s.
        return AppLauncher.waitFor(() -> {
            Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The action is compared as well as the class, because the install request is an
            // implicit ACTION_VIEW intent that has no component.
            return started != null && (classOrAction.equals(started.getAction()) || started.getComponent() != null
                    && classOrAction.equals(started.getComponent().getClassName())) ? started : null;
        });
    }

    /**
     * Arbitrary content; the downloaded file is compared with it byte for byte, which shows the
     * APK came from the server unchanged.
     */
    private static final byte[] APK = "a newer app".getBytes(StandardCharsets.UTF_8);

    /**
     * The server's files with version 1.4.0 (10400), forced or not, and its APK.
     */
    private File newerVersion(int forceUpdate) throws Exception {
        // TemporaryFolder refuses to create a folder that already exists, so this is called at
        // most once per test.
        File files = folder.newFolder("files");
        new File(files, "app").mkdirs();
        Files.write(new File(files, "app/new.apk").toPath(), APK);
        // Version code 10400 is above the app's own 10300 (the code About logs), so the app always
        // sees this version as newer. forceUpdate 0 or 1 selects an optional or a forced offer,
        // and the comma-separated content becomes one line per fix in the dialog.
        Files.write(new File(files, "app/version.json").toPath(), ("{\"version\":10400,\"versionName\":\"1.4.0\","
                + "\"forceUpdate\":" + forceUpdate + ",\"content\":\"Fix A,Fix B\",\"contentEn\":\"Fix A,Fix B\",\"file\":\"new.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
        return files;
    }

    @Test
    public void newerVersionOnTheServerIsOfferedDownloadedAndInstalled() throws Exception {
        AppServer server = AppLauncher.startServer(newerVersion(0), folder.newFolder("store"));
        try {
            Activity home = AppLauncher.startApp();
            // The home screen's own check at start offers it first.
            assertEquals(1, waitForStart(AppUpdateDialogActivity.class.getName()).getIntExtra("app_start_code", -1));
            home.findViewById(R.id.btn_homedesktop_about_sqdz).performClick();
            Activity about = AppLauncher.follow(home);
            // About shows the installed 1.3.0, not the server's 1.4.0.
            assertEquals("Navi companion_v1.3.0", ((TextView) about.findViewById(R.id.tv_product_information)).getText().toString());

            about.findViewById(R.id.ll_check_updates).performClick();
            // The loading dialog appears at once on the tap, and the check below shows it is
            // dismissed once the server's answer has arrived.
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingMessageDialog);
            Intent offer = waitForStart(AppUpdateDialogActivity.class.getName());
            assertEquals(1, offer.getIntExtra("app_start_code", -1));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // After the check, the "new" badge stays visible on About.
            assertEquals(View.VISIBLE, about.findViewById(R.id.img_about_new).getVisibility());

            // The offer intent is only queued, so the dialog activity is created from it here,
            // with its extras.
            Activity dialog = Robolectric.buildActivity(AppUpdateDialogActivity.class, offer).setup().get();
            assertTrue(((TextView) dialog.findViewById(R.id.tv_common_dialog_content)).getText().toString().endsWith("\n  Fix A\n  Fix B"));
            dialog.findViewById(R.id.btn_common_dialog_confirm).performClick();
            Intent install = waitForStart(Intent.ACTION_VIEW);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is saved in the app's external files dir under apk/, with the version code
            // in its name (10400 gives FVWEntryNavi_10400.apk), and is then opened for install as
            // a package archive.
            assertArrayEquals(APK, Files.readAllBytes(new File(about.getExternalFilesDir(null), "apk/FVWEntryNavi_10400.apk").toPath()));
        } finally {
            stop(server);
        }
    }

    @Test
    public void aForcedUpdateCannotBeBackedOutOfAndRefusingItLeavesTheApp() throws Exception {
        AppServer server = AppLauncher.startServer(newerVersion(1), folder.newFolder("store"));
        try {
            Activity home = AppLauncher.startApp();
            Intent offer = waitForStart(AppUpdateDialogActivity.class.getName());
            // With forceUpdate 1 the offer carries code 2, and the dialog then ignores Back.
            assertEquals(2, offer.getIntExtra("app_start_code", -1));
            Activity dialog = Robolectric.buildActivity(AppUpdateDialogActivity.class, offer).setup().get();
            dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(dialog.isFinishing());

            dialog.findViewById(R.id.btn_common_dialog_cancel).performClick();
            // Refusing a forced update finishes the home screen and sends the user to the launcher
            // through a MAIN intent with the HOME category.
            assertTrue(home.isFinishing());
            assertTrue(waitForStart(Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
        } finally {
            stop(server);
        }
    }

    @Test
    public void serverWithoutANewerVersionSaysSo() throws Exception {
        AppServer server = AppLauncher.startServer(new File("stubs/standin-data/files"), folder.newFolder("store"));
        try {
            Activity about = openAbout();
            about.findViewById(R.id.ll_check_updates).performClick();
            // waitFor returns the toast text as soon as a toast exists, because the server's
            // answer arrives later.
            assertEquals(about.getString(R.string.LANG_NO_UPDATE_TOAST_Text), AppLauncher.waitFor(ShadowToast::getTextOfLatestToast));
        } finally {
            stop(server);
        }
    }

    @Test
    public void downloadSettingIsChosenInTheListDialog() throws Exception {
        // Needs no server: the setting is stored only locally.
        Activity about = openAbout();
        about.findViewById(R.id.ll_downloadauto).performClick();
        ListDialog dialog = (ListDialog) ShadowDialog.getLatestDialog();
        RadioGroup rows = dialog.findViewById(R.id.rg_list_dialog);
        // On fresh preferences the first row, automatic download, is checked.
        assertEquals(rows.getChildAt(0).getId(), rows.getCheckedRadioButtonId());

        // Tapping the second row saves the choice at once, closes the dialog and updates the label
        // on About to "Never".
        rows.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new PreferenceStore(about).isDownloadSetEnabled());
        assertEquals(about.getString(R.string.LANG_ABOUT_Selection_Never),
                ((TextView) about.findViewById(R.id.tv_downloadset)).getText().toString());
    }

    @Test
    public void tenSecondPressOnTheTitleAndTheCodeOpenTheTestScreenWhoseLogSettingDumpsTheNextRunsLog() throws Exception {
        // A device's storage, and the permissions a user allowed on the first run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STARTUP_PERMISSIONS);
        Activity about = openAbout();
        long now = SystemClock.uptimeMillis();
        // A press with no matching ACTION_UP, so the title counts as held for as long as the test
        // sleeps.
        about.findViewById(R.id.btn_common_title_text).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The button's own timer runs the 10 s in real time.
        Thread.sleep(10000);
        // The code dialog is shown from the button's timer thread, so the test polls for it.
        InputDialog dialog = AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog ? (InputDialog) ShadowDialog.getLatestDialog() : null);

        ((EditText) dialog.findViewById(R.id.et_input_dialog)).setText("wrong");
        dialog.findViewById(R.id.btn_input_dialog_ok).performClick();
        // A wrong code only shows an error toast and leaves the dialog open for another try.
        assertEquals(about.getString(R.string.LANG_ETM_INPUTERROR2), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_input_dialog)).setText("entryNavi");
        dialog.findViewById(R.id.btn_input_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        // With the right code the dialog closes and About starts the test screen.
        Activity etm = AppLauncher.follow(about);
        assertTrue(etm instanceof ETMActivity);
        etm.findViewById(R.id.cb_etm_logprint).performClick();
        // The log setting is stored at once, so the next start reads it.
        assertTrue(PreferenceStore2.isLogPrint(etm));

        // The next start copies the app's log lines, as logcat gives them with the app's process id,
        // to FVMEntryNavi/All/<time>.txt, from when the copying has begun: About logs its version.
        Activity home = AppLauncher.startApp();
        // The dump folder is expected to hold just this run's file, named after its start time as
        // year-month-day-hour-minute-second.
        File dump = new File(StoragePaths.allDirectory).listFiles()[0];
        assertTrue(dump.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
        // Robolectric runs the app in the test's own JVM, so the app's log lines carry this
        // process id; the spaces keep it from matching inside a longer number.
        String pid = " " + ProcessHandle.current().pid() + " ";
        // Each pass reopens About so that it logs its version again, in case the copying began
        // only after the earlier log line; polling stops once a matching line is in the file.
        AppLauncher.waitFor(() -> {
            home.findViewById(R.id.btn_homedesktop_about_sqdz).performClick();
            AppLauncher.follow(home);
            return Files.readAllLines(dump.toPath()).stream()
                    .anyMatch(line -> line.contains(pid) && line.endsWith(" D fvwentrynavi v_1.0.0: AboutActivityTag: 10300 1.3.0"));
        });
    }

    @Test
    public void legalLinksOpenTheirAssetPages() throws Exception {
        Activity about = openAbout();
        about.findViewById(R.id.tv_service_terms).performClick();
        Activity terms = AppLauncher.follow(about);
        // The shadow WebView records the loaded URL but renders nothing, so the test checks the
        // URL each link opens.
        assertEquals("file:///android_asset/termsOfServiceInEnFvw.html",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.legal_service_webview)).getLastLoadedUrl());
        about.findViewById(R.id.tv_legal_notice).performClick();
        Activity notice = AppLauncher.follow(about);
        assertEquals("file:///android_asset/legalNoticeInEnFvw.html",
                shadowOf((android.webkit.WebView) notice.findViewById(R.id.legal_service_webview)).getLastLoadedUrl());
        // Opening the asset confirms that the page the URL names is really packaged with the app.
        assertNotNull(about.getAssets().open("legalNoticeInEnFvw.html"));
    }

    @Test
    public void manualListsTheQuestionsAndZoomsAPicture() throws Exception {
        Activity about = openAbout();
        about.findViewById(R.id.ll_user_helper).performClick();
        User_ManualActivity manual = (User_ManualActivity) AppLauncher.follow(about);
        ExpandableListView list = manual.findViewById(R.id.expendlist_user);
        // The manual lists 13 question groups.
        assertEquals(13, list.getExpandableListAdapter().getGroupCount());

        list.expandGroup(1);
        // Child 1 of group 1 is built straight from the adapter, and a tap on its second answer
        // picture must open the zoom overlay with a picture loaded.
        View answer = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
        answer.findViewById(R.id.img_item_usermanual_answer2).performClick();
        assertEquals(View.VISIBLE, manual.findViewById(R.id.ll_zoom).getVisibility());
        assertNotNull(manual.zoomImage.getDrawable());
    }
}
