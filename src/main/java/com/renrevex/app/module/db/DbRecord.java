/*
 * Holds one sample of an offline ride as a LitePal row. The full constructor builds it from values
 * read off the bike, and the getters let callers read the saved sample back. bike_id and stage_id
 * tie the sample to a bike and to a DbStage row.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * One offline riding record read from the bike, stored through LitePal and linked to the bike's
 * server id and the local id of its stage.
 */
public class DbRecord extends DataSupport {
    private int bike_id;
    private long stage_id;
    private long distance;
    private float total_distance;
    private long timestamp;
    private int calorie;
    private int gear;
    private float speed;
    private int battery;
    private int status;
    private int power;
    private int cadence;

    /**
     * LitePal needs this empty constructor to rebuild rows read from the database.
     */
    public DbRecord() {
    }

    /**
     * Sets every field except total_distance. That field stays 0 here and has no setter, so it
     * only gets a value when LitePal fills in a row read back.
     */
    public DbRecord(int bike_id, long stage_id, long distance, long timestamp, int calorie, int gear,
                    float speed, int battery, int status, int power, int cadence) {
        this.bike_id = bike_id;
        this.stage_id = stage_id;
        this.distance = distance;
        this.timestamp = timestamp;
        this.calorie = calorie;
        this.gear = gear;
        this.speed = speed;
        this.battery = battery;
        this.status = status;
        this.power = power;
        this.cadence = cadence;
    }

    public long getStage_id() {
        return stage_id;
    }

    public long getDistance() {
        return distance;
    }

    public float getTotal_distance() {
        return total_distance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getGear() {
        return gear;
    }

    public float getSpeed() {
        return speed;
    }

    public int getBattery() {
        return battery;
    }

    public int getStatus() {
        return status;
    }

    public int getPower() {
        return power;
    }
}
