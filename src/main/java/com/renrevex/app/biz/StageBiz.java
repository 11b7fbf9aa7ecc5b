/*
 * Reads and writes per-day riding stages for the current user and bike through LitePal, and stores
 * decoded offline device records under a stage. The chart helpers sum distance per day or per
 * month into fixed-size arrays, the statistics helpers sum distance, time and calories for a year,
 * month or day, and getStage finds or creates the stage row for a bike and date. Months are
 * 1-based throughout, as getTodayStage shows by adding one to Calendar.MONTH. Each user-keyed
 * query calls getServer_id directly on UserBiz.getCurrentUser, so a user row must exist before
 * these are called.
 */
package com.renrevex.app.biz;

import com.selrerix.helper.DateUtils;
import com.zenvovia.ble.Utils;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbRecord;
import com.renrevex.app.module.db.DbStage;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.litepal.crud.DataSupport;

public class StageBiz {
    private static Logger log = Logger.getLogger(StageBiz.class);

    /**
     * 根据月获取当月每天的距离
     * @param year 当前查询的年份
     * @param month 要查询的月份
     * @return 返回一个当前月每天的数据
     */
    public static float[] getDayValuesByMonth(int year,int month) {
        // The group by clause rides inside the where text so each returned row is one day with its
        // summed distance; the select aliases the sum back onto the distance column so it maps
        // into DbStage.getDistance.
        List<DbStage> stages = DataSupport.where("user_id = ? and year = ? and month = ? group by day",UserBiz.getCurrentUser().getServer_id() + "",year + "",month + "").order("day").select("sum(distance) distance,day").find(DbStage.class);
        // The array length is the month's day count, so day d lands at index d-1 (day 15 at index
        // 14) and days without rows stay 0.
        int days = DateUtils.getMonthTotalDays(year,month);
        float[] totalDistances = new float[days];
        for(DbStage stage : stages) {
            int day = stage.getDay();
            // Rows whose day exceeds the month length, such as a day 31 row in a 30-day month, are
            // dropped.
            if(day <= days)
                totalDistances[day - 1] = stage.getDistance();
        }

        return totalDistances;
    }

    /**
     * 根据年获取每个月的数组
     * @param year 要获取的年
     * @return 返回一个数组，每个值代表这个月的数据
     */
    public static float[] getMonthValuesByYear(int year) {
        // Same grouping as the daily query but per month across the year; no order is needed
        // because each row is placed by its month.
        List<DbStage> stages = DataSupport.where("user_id = ? and year = ? group by month",UserBiz.getCurrentUser().getServer_id() + "",year + "").select("sum(distance) as distance,month").find(DbStage.class);

        // Twelve slots with month m at index m-1, so January is index 0 and months without rides
        // stay 0.
        float[] totalDistances = new float[12];
        for(DbStage stage : stages) {
            int m = stage.getMonth();
            // Out-of-range months are logged and skipped so one bad row does not abort the whole
            // year.
            if(m > 12 || m < 0) {
                log.error("错误的stage数据:" + stage);
                continue;
            }

            totalDistances[m - 1] = stage.getDistance();
        }

        return totalDistances;
    }

    /**
     * 根据年获取数数据,统计当前年
     * @param year
     */
    public static DbStage staticStageValuesByYear(int year) {
        // Without a group by, the three sums collapse into one row holding the user's totals for
        // the year, so only the first element is read.
        List<DbStage> stages = DataSupport.where("user_id = ? and year = ?", UserBiz.getCurrentUser().getServer_id() + "",year + "").select("sum(distance) distance, sum(time_length) time_length, sum(calorie) calorie").find(DbStage.class);

       // The fallback is an unsaved zeroed stage with only the year set, so callers can read
       // totals without a null check.
       if(stages.size() > 0)
            return stages.get(0);
        else  {
           DbStage emptyStage = new DbStage();
           emptyStage.setDistance(0);
           emptyStage.setTime_length(0);
           emptyStage.setCalorie(0);
           emptyStage.setYear(year);
           return emptyStage;
       }
    }

    /**
     * 根据月获取数数据,统计当前月
     * @param year
     * @param month
     */
    public static DbStage staticStageValuesByMonth(int year,int month) {
        // Same aggregation as the yearly totals narrowed to one month; the empty fallback likewise
        // sets only the year, leaving month unset.
        List<DbStage> stages = DataSupport.where("user_id = ? and year = ? and month = ?", UserBiz.getCurrentUser().getServer_id() + "",year + "",month + "").select("sum(distance) distance, sum(time_length) time_length, sum(calorie) calorie").find(DbStage.class);

        if(stages.size() > 0)
            return stages.get(0);
        else {
            DbStage emptyStage = new DbStage();
            emptyStage.setDistance(0);
            emptyStage.setTime_length(0);
            emptyStage.setCalorie(0);
            emptyStage.setYear(year);
            return emptyStage;
        }
    }

    /**
     * 根据天获取数数据
     * @param year
     * @param month
     * @param day
     */
    public static DbStage staticStageValuesByDay(int year,int month,int day) {
        // Same aggregation narrowed to one day, with the same zeroed fallback.
        List<DbStage> stages = DataSupport.where("user_id = ? and year = ? and month = ? and day = ?", UserBiz.getCurrentUser().getServer_id() + "",year + "",month + "",day + "").select("sum(distance) distance, sum(time_length) time_length, sum(calorie) calorie").find(DbStage.class);

        if(stages.size() > 0)
            return stages.get(0);
        else {
            DbStage emptyStage = new DbStage();
            emptyStage.setDistance(0);
            emptyStage.setTime_length(0);
            emptyStage.setCalorie(0);
            emptyStage.setYear(year);
            return emptyStage;
        }
    }

    /**
     * 获取某一天骑行的stage
     * @param year
     * @param month
     * @param day
     */
    public static DbStage getStage(int year,int month,int day) {
        // Uses the current bike's server id, so a current bike must be selected.
        return getStage(BikeBiz.getCurrentBike().getServerId(),year,month,day);
    }

    /**
     * 获取某一天骑行的stage，不存在时新建并保存
     * @param bikeId
     * @param year
     * @param month
     * @param day
     */
    public static DbStage getStage(int bikeId,int year,int month,int day) {
        // Matches on date and bike only, not user, and returns the first row if several exist; no
        // order is given.
        List<DbStage> stages = DbStage.where("year = " + year + " and month = " + month + " and day = " + day + " and bike_id = " + bikeId).find(DbStage.class);
        if(stages != null && stages.size() > 0) {
            return stages.get(0);
        } else {
            // Saving at once means repeated calls for the same bike and date return this row
            // rather than creating another; the user id comes from getCurrentUserId, which is 0
            // when no user is stored.
            DbStage stage = new DbStage();
            stage.setUser_id(UserBiz.getCurrentUserId());
            stage.setYear(year);
            stage.setMonth(month);
            stage.setDay(day);
            stage.setBike_id(bikeId);
            stage.setDistance(0);
            stage.save();
            return stage;
        }
    }

    /**
     * 获取当天骑行stage
     */
    public static DbStage getTodayStage() {
        // Calendar.MONTH counts from 0, so one is added to match the 1-based stored months; March
        // is 2 here and is stored as 3.
        Calendar today = Calendar.getInstance();
        return StageBiz.getStage(today.get(Calendar.YEAR),today.get(Calendar.MONTH) + 1,today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 根据历史数据保存骑行记录
     */
    public static void saveRecordsFromHistoryData(DbBike bike,DbStage stage,byte[] data) {
        // Payloads that are not whole multiples of 19 bytes are rejected entirely, so no record is
        // decoded from a misaligned offset.
        if(data == null || data.length <= 0) return;
        if(data.length % 19 != 0) {
            log.error("接受到错误格式的离线数据,无法完整除19");
            return;
        }
        // 每条记录19字节
        for (int i = 0; i < data.length; i += 19) {
            // Slot layout from offset i: 0-3 timestamp, 4-5 speed, 6-7 cadence, 8-9 power, 10-11
            // calorie, 12 gear, 13 battery, 14 status, 15-18 distance; multi-byte fields are read
            // unsigned through Utils.
            long timestamp = Utils.unsignedIntToLong(data,i);
            // Speed arrives in tenths, so raw 253 becomes 25.3; a raw 0 gives 0 and the slot is
            // skipped below.
            float speed = (float) Utils.unsignedShortToInt(data,i + 4) / 10;
            if(speed <= 0) {
                log.debug("速度太小,抛弃:" + speed);
                continue;
            }
            int cadence = Utils.unsignedShortToInt(data,i + 6);
            int power = Utils.unsignedShortToInt(data,i + 8);
            int calorie = Utils.unsignedShortToInt(data,i + 10);
            byte gear = data[i + 12];
            byte battery = data[i + 13];
            byte status = data[i + 14];
            long distance = Utils.unsignedIntToLong(data,i + 15);


            // Each kept slot becomes one saved record linked to the bike's server id and the
            // stage's id.
            DbRecord record = new DbRecord(bike.getServerId(),stage.getId(),distance,timestamp,calorie,gear,speed,battery,status,power,cadence);
            record.save();
        }
        log.info("保存了" + data.length / 19 + "条历史记录");
    }

    /**
     * 获取当前bike骑行的最早一个stage
     */
    public static DbStage getFirstStage() {
        // Ascending year, month, day with limit 1 yields the earliest date for the current bike;
        // the method returns null when the bike has no stages.
        List<DbStage> stages = DbStage.where("bike_id = " + BikeBiz.getCurrentBike().getServerId()).order("year,month,day").limit(1).find(DbStage.class);
        if(stages != null && stages.size() > 0) {
            return stages.get(0);
        } else {
            return null;
        }
    }
}
