/*
 * Caches the current user's bike, read lazily from the local LitePal database by user id, and
 * derives its server id, deletion and icon from it. getCurrentBike fills the static cache on its
 * first successful query, and deleteCurrentBike clears it so the next read queries again.
 */
package com.renrevex.app.biz;

import com.renrevex.app.R;
import com.renrevex.app.module.db.DbBike;

import java.util.List;

import org.litepal.crud.DataSupport;

public class BikeBiz {
    /**
     * Stays null while the user has no stored bike, so each call repeats the query until one is
     * found.
     */
    private static DbBike currentBike;

    /**
     * 获取当前车辆信息
     * @return
     */
    public synchronized static DbBike getCurrentBike() {
        if (currentBike == null) {
            List<DbBike> bikes = DataSupport.where("user_id = " + UserBiz.getCurrentUserId())
                    .find(DbBike.class);
            if (bikes.size() > 0) {
                // With several rows for the user, only the first one returned is kept.
                currentBike = bikes.get(0);
            }
        }

        return currentBike;
    }

    /**
     * 获取当前车辆ID
     * @return
     */
    public static int getCurrentBikeId() {
        DbBike bike = getCurrentBike();
        if (bike != null) {
            return bike.getServerId();
        }
        // 0 stands for "no current bike" to callers such as the OTA request.
        return 0;
    }

    /**
     * 删除当前的车辆
     * @return
     */
    public synchronized static boolean deleteCurrentBike() {
        boolean result = DataSupport.deleteAll(DbBike.class, "serverId = " + getCurrentBikeId()) > 0;
        // Cleared even when no row matched, so the next read goes back to the database.
        currentBike = null;
        return result;
    }

    public static int getCurrentBikeIcon() {
        DbBike bike = getCurrentBike();
        if (bike != null && bike.getVin().startsWith("13229")) {
            return R.drawable.icon_bike_white;
        } else {
            return R.drawable.icon_bike;
        }
    }
}
