/*
 * Covers the favourites screens end to end. Setup makes two places favourites from their details
 * screens, opens the list from the map and waits for its adapter. Each test then renames, deletes,
 * reorders or opens one of them. Rows are read by building fresh views from the adapter, and
 * stored records come straight from the database table, so a test can compare what is listed with
 * what is saved. No test assumes which of the two places the list shows first.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.poisendtocar.MapDisplayActivity;
import com.priratia.svwentrynaviapp.poisendtocar.PlacesFlow;
import com.priratia.svwentrynaviapp.poisendtocar.sendtocar.FDInformationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouriteActivityTest {

    private MapDisplayActivity map;
    /**
     * Kept as a controller so tests can pause and resume the list screen to make it show changed
     * records.
     */
    private ActivityController<FavouriteActivity> favouriteScreen;

    /**
     * Two places are made favourites on their details screens, then the favourites list opens
     * from the map.
     */
    @Before
    public void addTwoFavourites() throws Exception {
        map = PlacesFlow.openMapFromHome();
        // Each openDetails long-presses a new point on the same map and builds the details screen
        // from the next started intent; its favourite button saves the place.
        PlacesFlow.openDetails(map, 39.909090, 116.409840).get().findViewById(R.id.btn_details_favorite).performClick();
        PlacesFlow.openDetails(map, 39.912840, 116.410320).get().findViewById(R.id.btn_details_favorite).performClick();
        map.findViewById(R.id.btn_mapdisplay_favorites).performClick();
        favouriteScreen = PlacesFlow.next(map, FavouriteActivity.class);
        // The list's adapter is set only once the favourites are loaded, so setup waits for it
        // before any test reads rows.
        PlacesFlow.waitFor(() -> list().getAdapter() != null);
    }

    @After
    public void tearDown() {
        PlacesFlow.release();
    }

    private ListView list() {
        return favouriteScreen.get().findViewById(R.id.lv_favourite);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row on each call, so reading a row
        // does not depend on which rows the list has drawn.
        return list().getAdapter().getView(position, null, list());
    }

    private String rowName(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_favourite_location)).getText().toString();
    }

    private List<FavoritesModel> stored() {
        return NaviDatabaseHelper.getInstance(map).queryFavorites("FavoritesTable");
    }

    @Test
    public void aFavouriteIsListedRenamedAndDeleted() throws InterruptedException {
        FavouriteActivity favourites = favouriteScreen.get();
        assertEquals(2, list().getAdapter().getCount());
        // Finds which row holds the hotel, since the test does not fix the order of the two
        // favourites.
        int hotel = rowName(0).equals("Beijing Hotel") ? 0 : 1;

        PlacesFlow.longPressRowAndChoose(list(), hotel, 0);
        // Menu choice 0 opened the rename screen, which is prefilled with the place's current
        // name.
        ChangeNameActivity rename = PlacesFlow.next(favourites, ChangeNameActivity.class).get();
        assertEquals("Beijing Hotel", ((EditText) rename.findViewById(R.id.edt_changmane)).getText().toString());
        ((EditText) rename.findViewById(R.id.edt_changmane)).setText("Meeting hotel");
        rename.findViewById(R.id.btn_button_title_next).performClick();
        // Confirming the rename finishes that screen and returns to the list.
        assertTrue(rename.isFinishing());

        // Pausing and resuming brings the list back to the foreground, after which it is expected
        // to show the new name.
        favouriteScreen.pause().resume();
        PlacesFlow.waitFor(() -> rowName(0).equals("Meeting hotel") || rowName(1).equals("Meeting hotel"));
        int renamed = rowName(0).equals("Meeting hotel") ? 0 : 1;
        assertEquals("Meeting hotel", rowName(renamed));

        PlacesFlow.longPressRowAndChoose(list(), renamed, 1);
        // Choice 1 deletes the row; both the table and the adapter must drop to one entry before
        // the asserts run.
        PlacesFlow.waitFor(() -> stored().size() == 1 && list().getAdapter().getCount() == 1);
        assertEquals(1, stored().size());
        assertEquals("Bank of China (Wangfujing)", stored().get(0).getPoiModel().getName());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void favouritesNamedWithLongNumbersListInNumberOrder() throws InterruptedException {
        List<FavoritesModel> favourites = stored();
        // Names are written straight through the database helper, skipping the rename screen.
        favourites.get(0).setModifyName("Gate 13800138000");
        favourites.get(1).setModifyName("Gate 2");
        NaviDatabaseHelper.getInstance(map).updateFavorite(favourites.get(0));
        NaviDatabaseHelper.getInstance(map).updateFavorite(favourites.get(1));

        favouriteScreen.pause().resume();
        // "Gate 2" sorts before "Gate 13800138000", so the digits compare as numbers, not as text
        // where "1" would come first. 13800138000 is also larger than the int maximum of
        // 2147483647.
        PlacesFlow.waitFor(() -> rowName(0).equals("Gate 2"));
        assertEquals("Gate 2", rowName(0));
        assertEquals("Gate 13800138000", rowName(1));
    }

    @Test
    public void aPageOnTheFavouritesMapOpensItsDetails() {
        FavouriteActivity favourites = favouriteScreen.get();
        // Clicks list position 1, passing 1 as its id as well.
        list().performItemClick(row(1), 1, 1);
        FavouriteMapActivity favouriteMap = PlacesFlow.next(favourites, FavouriteMapActivity.class).get();
        PlacesFlow.idle(1000);
        ViewPager pager = favouriteMap.findViewById(R.id.vp_favouritemap_bottom);
        // The favourites map opens its pager on the clicked position.
        assertEquals(1, pager.getCurrentItem());

        // The pager's first attached child holds the clickable area, and the details it opens
        // carry the favourite from list row 1.
        View page = pager.getChildAt(0).findViewById(R.id.vp_item_click);
        page.performClick();
        Intent details = shadowOf(favouriteMap).getNextStartedActivity();
        assertEquals(FDInformationActivity.class.getName(), details.getComponent().getClassName());
        // From the favourites map, "intent_detail" is 2 and the place arrives as a FavoritesModel
        // under "favoriteData".
        assertEquals(2, details.getIntExtra("intent_detail", 0));
        FavoritesModel shown = (FavoritesModel) details.getSerializableExtra("favoriteData");
        assertEquals(rowName(1), shown.getPoiModel().getName());
    }

    @Test
    public void theManagerDeletesTheSelectedFavouritesAfterConfirming() {
        FavouriteActivity favourites = favouriteScreen.get();
        favourites.findViewById(R.id.btn_button_title_next).performClick();
        FavouriteManagerActivity manager = PlacesFlow.next(favourites, FavouriteManagerActivity.class).get();

        ((CheckBox) manager.findViewById(R.id.cb_common_title_all)).setChecked(true);
        // Select all counts both favourites into the label, which is written with full-width
        // parentheses.
        assertEquals("Delete（2）", ((TextView) manager.findViewById(R.id.tv_favorite_manager_cancle)).getText().toString());
        manager.findViewById(R.id.btn_favourite_manager_cancle).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Nothing is deleted until the dialog's OK is pressed.
        assertEquals(2, stored().size());
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();

        assertEquals(0, stored().size());
        assertTrue(manager.isFinishing());
    }
}
