/*
 * A single Robolectric test that starts the app and opens the details screen directly with an
 * intent carrying a PoiInfo. The share popup must be showing, offer exactly the SMS and mail items
 * in that order, and dim the activity window to alpha 0.5. Picking the first item must start an
 * SMS intent whose body begins with the place's name and address joined by a comma.
 */
package com.priratia.svwentrynaviapp.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.base.AppLauncher;
import com.priratia.svwentrynaviapp.model.PoiInfo;
import com.priratia.svwentrynaviapp.poisendtocar.map.GeoLocation;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;
import com.priratia.svwentrynaviapp.share.ui.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void placeDetailsOfferSmsAndMailAndSmsCarriesThePlace() throws Exception {
        AppLauncher.startApp();
        PoiInfo place = new PoiInfo();
        place.setName("Central Station");
        place.setAddress("1 Station Road");
        place.setLocation(new GeoLocation(39.9, 116.4));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FDInformationActivity.class);
        // The details screen gets intent_detail 3 and the place under poiData, so it opens without
        // passing through the map.
        intent.putExtra("intent_detail", 3);
        intent.putExtra("poiData", place);
        Activity details = AppLauncher.start(intent);

        details.findViewById(R.id.btn_details_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = popup.getContentView().findViewById(R.id.layout_gradeview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(details.getString(R.string.LANG_POI_SHARE_SMS), ((ShareItem) grid.getAdapter().getItem(0)).getLabel());
        assertEquals(details.getString(R.string.LANG_POI_SHARE_Mail), ((ShareItem) grid.getAdapter().getItem(1)).getLabel());
        assertEquals(0.5f, details.getWindow().getAttributes().alpha, 0f);

        // The click uses position 0, the SMS item checked above. The resulting intent is recorded
        // by Robolectric, so its type and sms_body extra can be read.
        grid.performItemClick(null, 0, 0);
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Central Station,1 Station Road"));
    }
}
