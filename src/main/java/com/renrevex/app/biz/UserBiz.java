/*
 * Keeps the logged-in user as a lazily loaded cache of the first DbUser row, guarded by the class
 * lock, and inserts a user plus their first bike from a login response. getCurrentUserId and
 * deleteCurrentUser both go through that cache, and deleting clears it so the next read queries
 * the table again.
 */
package com.renrevex.app.biz;

import com.renrevex.app.module.Bike;
import com.renrevex.app.module.LoginUser;
import com.renrevex.app.module.User;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbUser;

import java.util.List;

import org.litepal.crud.DataSupport;

public class UserBiz {

    //当前登录用户
    private static DbUser currentUser;

    /**
     * 获取当前登录用户
     */
    public synchronized static DbUser getCurrentUser() {
        // When no user row exists the cache stays null and the table is queried again on every
        // call until one is saved.
        if(currentUser == null) {
            currentUser = DataSupport.findFirst(DbUser.class);
        }
        return currentUser;
    }

    /**
     * 获取当前用户id
     */
    public synchronized static int getCurrentUserId() {
        // Yields 0 rather than failing when no user is stored.
        DbUser user = UserBiz.getCurrentUser();
        if(user != null)
            return user.getServer_id();
        else
            return 0;
    }

    /**
     * 删除当前登录用户
     */
    public static synchronized boolean deleteCurrentUser() {
        // The id is read before the cache is cleared, so the delete targets the cached user;
        // clearing then forces getCurrentUser to reload. The result is always true.
        DataSupport.deleteAll(DbUser.class, "server_id = " + UserBiz.getCurrentUserId());
        currentUser = null;
        return true;
    }

    /**
     * 更新DbUser
     */
    public static void updateDbUser(LoginUser loginUser) {
        User user = loginUser.getUser();
        // Only inserts: when a row with this server id already exists nothing changes, and the
        // cached current user is never touched here.
        List list = DataSupport.where("server_id = " + user.getId()).find(DbUser.class);
        if(list.size() == 0) {
            DbUser dbUser = new DbUser();
            dbUser.setBirthday(user.getBirthday());
            dbUser.setSex(user.getSex());
            dbUser.setWeight(user.getWeight());
            dbUser.setHeight(user.getHeight());
            dbUser.setRegister_date(user.getRegister_date());
            dbUser.setName(user.getName());
            dbUser.setEmail(user.getEmail());
            dbUser.setAvatar_path(user.getavatar_path());
            dbUser.setServer_id(user.getId());
            dbUser.setToken(loginUser.getToken());
            dbUser.setKey(loginUser.getKey());
            dbUser.setUser_sequence(user.getUser_sequence());

            // Unit distance is copied only when settings are present; otherwise the DbUser default
            // stays.
            if(user.getSettings() != null) {
                dbUser.setUint_distance(user.getSettings().getUnit_distance());
            }

            dbUser.save();

            // Only the first bike in the list is stored, owned by the user's server id.
            if(user.getBikes() != null && user.getBikes().size() > 0) {
                Bike bike = user.getBikes().get(0);

                DbBike dbBike = new DbBike();

                dbBike.setServerId(bike.getId());
                dbBike.setName(bike.getName());
                dbBike.setUser_id(user.getId());
                dbBike.setTotal_distance(bike.getDistance());
                dbBike.setVin(bike.getVin());

                dbBike.save();
            }
        }
    }
}
