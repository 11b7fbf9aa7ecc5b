/*
 * Checks StageBiz's per-day and per-month arrays and its day, month and year sums over DbStage
 * rows in the app's database. setUp clears the current user and bike and saves one DbUser with
 * server id USER. The stage helper writes rows for that user, for another user and for other bikes
 * and years, and the sums must take only this user's rows for the asked period, over all bikes.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;

import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.StageBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.module.db.DbUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StageBiz's rules behind the history screen, on the app's database: a slot per day of the month,
 * and the sums by day, month and year over the current user's stages (all of his bikes).
 */
@RunWith(RobolectricTestRunner.class)
public class StageBizTest {
    /**
     * The saved user's server id; stages written under any other user id must be left out of every
     * sum.
     */
    private static final int USER = 1007;

    @Before
    public void setUp() {
        // Both are cleared before the new user is saved, so no earlier user's data takes part.
        UserBiz.deleteCurrentUser();
        BikeBiz.deleteCurrentBike();
        DbUser user = new DbUser();
        user.setServer_id(USER);
        user.save();
    }

    @Test
    public void theMonthHasOneSlotPerDay() {
        // 2016 is a leap year, so its February has 29 slots and 2017's has 28; a year has one slot
        // per month.
        assertEquals(29, StageBiz.getDayValuesByMonth(2016, 2).length);
        assertEquals(28, StageBiz.getDayValuesByMonth(2017, 2).length);
        assertEquals(30, StageBiz.getDayValuesByMonth(2017, 4).length);
        assertEquals(31, StageBiz.getDayValuesByMonth(2017, 12).length);
        assertEquals(12, StageBiz.getMonthValuesByYear(2017).length);
    }

    @Test
    public void sumsByDayMonthAndYearTakeTheUsersStagesOfEveryBike() {
        stage(USER, 201, 2017, 3, 14, 8.25f, 200, 1800);
        stage(USER, 202, 2017, 3, 14, 1.75f, 40, 600);
        stage(USER, 201, 2017, 3, 31, 5f, 100, 900);
        stage(USER, 201, 2017, 11, 2, 4f, 160, 1200);
        stage(USER, 201, 2016, 3, 14, 30f, 900, 7200);
        // Another user's stage on the same day and bike; the sums below show it is left out.
        stage(USER + 1, 201, 2017, 3, 14, 99f, 990, 9900);

        float[] days = StageBiz.getDayValuesByMonth(2017, 3);
        // Slots are 0-based: days[13] is the 14th, 8.25 + 1.75 from two bikes = 10, and the 13th
        // has no stage, so it reads 0.
        assertEquals(0f, days[12], 0.001);
        assertEquals(10f, days[13], 0.001);
        assertEquals(5f, days[30], 0.001);
        // months[2] is March, 10 + 5 = 15; the 2016 March stage stays out of 2017.
        float[] months = StageBiz.getMonthValuesByYear(2017);
        assertEquals(0f, months[1], 0.001);
        assertEquals(15f, months[2], 0.001);
        assertEquals(4f, months[10], 0.001);

        // Day: 200 + 40 kcal and 1800 + 600 s. The month adds the 31st, and the year adds
        // November: 10 + 5 + 4 = 19 km, 500 kcal, 4500 s.
        assertEquals("10.0 km 240 kcal 2400 s", sums(StageBiz.staticStageValuesByDay(2017, 3, 14)));
        assertEquals("15.0 km 340 kcal 3300 s", sums(StageBiz.staticStageValuesByMonth(2017, 3)));
        assertEquals("19.0 km 500 kcal 4500 s", sums(StageBiz.staticStageValuesByYear(2017)));
        // A month without stages gives a stage of zeros, not null.
        assertEquals("0.0 km 0 kcal 0 s", sums(StageBiz.staticStageValuesByMonth(2017, 5)));
    }

    private static void stage(int user, int bike, int year, int month, int day, float km, int kcal, int seconds) {
        DbStage stage = new DbStage();
        stage.setUser_id(user);
        stage.setBike_id(bike);
        stage.setYear(year);
        stage.setMonth(month);
        stage.setDay(day);
        stage.setDistance(km);
        stage.setCalorie(kcal);
        stage.setTime_length(seconds);
        stage.save();
    }

    private static String sums(DbStage stage) {
        // The distance is a float, so 10 prints as "10.0".
        return stage.getDistance() + " km " + stage.getCalorie() + " kcal " + stage.getTime_length() + " s";
    }
}
