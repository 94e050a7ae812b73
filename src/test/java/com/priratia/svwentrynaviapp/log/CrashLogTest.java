/*
 * Checks that starting the app installs the CrashHandler singleton as the default
 * uncaught-exception handler, and that its handling writes one crash report to external storage.
 * Permissions and a mounted external storage are set up first, because the report goes to a file
 * there. The test calls the private handleException through reflection. That gets the report
 * written without the handler ending the process, which would end the test run.
 */
package com.priratia.svwentrynaviapp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.priratia.svwentrynaviapp.base.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Before
    public void grantStartupPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage lets the report be written under
        // Environment.getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write permission on external storage is granted along with the location permissions the
        // home screen needs to start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void homeScreenInstallsTheCrashHandlerWhichWritesVersionDeviceAndStack() throws Exception {
        AppLauncher.startApp();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // assertSame requires the very instance returned by getInstance, not just any object of
        // the same class.
        assertSame(CrashHandler.getInstance(), installed);

        // What uncaughtException does before it ends the process.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        // The method is private, so access has to be opened before invoke.
        handle.setAccessible(true);
        // The exception has a cause, so the report must show both the outer exception and its
        // cause.
        handle.invoke(installed, new IllegalStateException("boom", new IOException("disk gone")));

        File[] files = new File(Environment.getExternalStorageDirectory(), "FVMEntryNavi/Crash").listFiles();
        // Exactly one file proves that a single handled exception writes one report.
        assertEquals(1, files.length);
        // The name follows the pattern crash-YYYY-MM-DD-HH-MM-SS.txt, with six two-digit parts
        // after the year.
        assertTrue(files[0].getName().matches("crash-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The trailing newline checks that the version sits on its own key=value line.
        assertTrue(text.contains("versionName=1.3.0\n"));
        assertTrue(text.contains("MODEL="));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("java.io.IOException: disk gone"));
    }
}
