/*
 * Keeps one per-day riding summary for one bike as a LitePal row, identified by user_id, bike_id
 * and the year, month and day fields. The upload state lives in server_id and uploadflag. Java's
 * defaults leave both at 0, which by the fields' meaning marks a stage the server does not have
 * yet. A caller stores the server's id and sets uploadflag to 1 once it is sent. toString prints
 * every field for logging.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * One day of riding on one bike, stored through LitePal. id is the local row id; server_id is the
 * stage's id on the server (0 until created there); uploadflag 1 means the server has it.
 */
public class DbStage extends DataSupport {
    /**
     * Has no setter, so only the persistence layer gives this field a value.
     */
    private long id;
    private int server_id;
    private int user_id;
    private int bike_id;
    /**
     * The date is split into three ints instead of one timestamp, so a day is matched by comparing
     * equal fields. Whether month counts from 0 or 1 is not fixed here.
     */
    private int year;
    private int month;
    private int day;
    //距离(km)
    private float distance;
    private int calorie;
    //骑行时间(秒)
    private int time_length;
    private int uploadflag;

    public long getId() {
        return id;
    }

    public int getServer_id() {
        return server_id;
    }

    public void setServer_id(int server_id) {
        this.server_id = server_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getTime_length() {
        return time_length;
    }

    public void setTime_length(int time_length) {
        this.time_length = time_length;
    }

    public int getUploadflag() {
        return uploadflag;
    }

    public void setUploadflag(int uploadflag) {
        this.uploadflag = uploadflag;
    }

    @Override
    public String toString() {
        // The date prints without padding as year-month-day, so a month of 3 and a day of 5 end in
        // -3-5.
        return "DbStage{" +
                "id=" + id +
                ", server_id=" + server_id +
                ", user_id=" + user_id +
                ", bike_id=" + bike_id +
                ", date=" + year + "-" + month + "-" + day +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", time_length=" + time_length +
                ", uploadflag=" + uploadflag +
                '}';
    }
}
