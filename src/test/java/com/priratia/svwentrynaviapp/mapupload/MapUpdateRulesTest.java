/*
 * Checks single rules of the map update code with no servers. One test feeds a native status
 * callback and waits for the download listener. Another parses token server answers into a
 * MapUpdateInfo. A third has a car refuse a bond and expects a toast. The listener and the bond
 * result are both posted to the main looper, so each test drains it before asserting.
 */
package com.priratia.svwentrynaviapp.mapupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenBranch;
import com.priratia.svwentrynaviapp.mapupload.token.MapTokenManager;
import com.priratia.svwentrynaviapp.mapupload.token.MapUpdateInfo;
import com.priratia.svwentrynaviapp.mapupload.token.TokenInfo;
import com.priratia.svwentrynaviapp.util.PreferenceStore2;
import com.priratia.vwentrynaviapp.core.jni.NdsIuInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the map update jobs rest on: how the engine's progress reaches the download service,
 * how token server answers are read, and what a refused bond shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateRulesTest {

    @Test
    public void engineProgressReachesListenersAsRegionStepPercentAndSpeed() {
        // Records the listener's arguments in the order errorCode, urId, updatingStep, percent,
        // speed.
        final int[] got = new int[5];
        NdsUpdateManager.getInstance().addProgressListener(new NdsUpdateManager.OnMapProgressListener() {
            @Override
            public void onProgress(int errorCode, int urId, int updatingStep, int percent, int speed) {
                got[0] = errorCode;
                got[1] = urId;
                got[2] = updatingStep;
                got[3] = percent;
                got[4] = speed;
            }
        });
        // (step, percent, speed, region, error) as the native engine reports them
        NdsIuInterface.Mu_UpdateStatusCallback(2, 40, 5000, 1100, 0);
        // Progress is delivered through the main looper, so nothing arrives until the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{0, 1100, 2, 40, 5000}, got);
    }

    @Test
    public void tokenServerAnswersAreReadIntoTheFieldsTheirReadersUse() {
        Application app = RuntimeEnvironment.getApplication();
        // A successful answer gives type 0 and carries the access token in the name. Its URL is
        // saved without the trailing slash.
        MapUpdateInfo granted = parse("{\"status\":\"SUCCEED\",\"accessToken\":\"0123456789abcdef\",\"urlName\":\"http://127.0.0.1:8080/mapupdate/\"}");
        assertEquals(0, granted.getType());
        assertEquals("0123456789abcdef", granted.getName());
        assertEquals("http://127.0.0.1:8080/mapupdate", PreferenceStore2.getMapUpdateAccessUrl(app));

        // A refusal with code E0606 gives type 1 and region id 3. The English message goes in the
        // path and the Chinese message in the version name.
        MapUpdateInfo refused = parse("{\"status\":\"FAILED\",\"errorCode\":\"E0606\",\"errorMessage\":\"zh\",\"errorMessageEng\":\"en\"}");
        assertEquals(1, refused.getType());
        assertEquals(3, refused.getUrId());
        assertEquals("en", refused.getPath());
        assertEquals("zh", refused.getVersionName());

        // Code 0601 gives type 2. A null answer is read as a refusal of type 1.
        assertEquals(2, parse("{\"status\":\"FAILED\",\"errorCode\":\"0601\"}").getType());
        assertEquals(1, parse(null).getType());
    }

    @Test
    public void carRefusingTheBondShowsBondFailed() throws Exception {
        // The settings screen binds the download service that the app has started.
        Application app = RuntimeEnvironment.getApplication();
        // Starting DownloadService and running the started services gives the settings screen a
        // service to bind.
        app.startService(new Intent(app, DownloadService.class));
        AppLauncher.runStartedServices();
        Activity settings = Robolectric.buildActivity(MapSettingActivity.class).setup().get();
        // Creates the connection manager with the settings screen as its context.
        MapConnectionManager.getInstance(settings);
        MapTokenBranch.getInstance().onBondRequested(settings);
        // Reports the token result as failed, after the settings screen has asked for a bond.
        MapTokenManager.getInstance().notifyTokenResult(102, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The bond failure reaches the user as a toast once the main looper runs.
        assertEquals(settings.getString(R.string.LANG_BOND_FAILED_TOAST_Text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps the raw answer in a TokenInfo and parses it the way the token request does.
     */
    private static MapUpdateInfo parse(String answer) {
        TokenInfo info = new TokenInfo();
        info.setToken(answer);
        return MapTokenManager.getInstance().parseAccessToken(RuntimeEnvironment.getApplication(), info);
    }
}
