/*
 * Keeps one process-wide cached list of favourites. loadFavourites(true) reads "FavoritesTable"
 * through NaviDatabaseHelper and sorts it with CommonUtils2, while loadFavourites(false) returns
 * the cached list, which is null before any forced load. release empties the list and drops the
 * instance, so the next getInstance starts a new, empty cache.
 */
package com.priratia.svwentrynaviapp.poisendtocar.favourite;

import android.content.Context;

import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.FavoritesModel;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.List;

/**
 * Desc:收藏夹集合仓库
 */

public class FavouriteRepository {
    private static FavouriteRepository instance = null;
    private List<FavoritesModel> favourites;

    public static FavouriteRepository getInstance() {
        if (instance == null) {
            instance = new FavouriteRepository();
        }
        return instance;
    }

    /**
     * 加载收藏夹数据
     *
     * @param force   是否从数据库重新读取
     * @param context 上下文
     * @return 收藏夹列表
     */
    public List<FavoritesModel> loadFavourites(boolean force, Context context) {
        if (force) {
            favourites = NaviDatabaseHelper.getInstance(context).queryFavorites("FavoritesTable");
            favourites = CommonUtils2.sortFavourites(favourites);
        }
        return favourites;
    }


    public void release() {
        if (favourites != null) {
            // Clears the list object that loadFavourites returned, so callers still holding that
            // list see it become empty.
            favourites.clear();
        }
        favourites = null;
        instance = null;
    }

}
