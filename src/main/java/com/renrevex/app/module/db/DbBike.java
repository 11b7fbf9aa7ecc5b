/*
 * Stores one bike as a LitePal row. Callers fill it through the setters and save it with the
 * inherited DataSupport methods, then read it back as a whole object. One example is the current
 * bike, whose name the foreground notification shows.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * A bike of the user stored through LitePal; serverId is its id on the server, deviceAddress its
 * BLE address once known.
 */
public class DbBike extends DataSupport {
    /**
     * Links this row to the server's record. It is a column separate from any local row id, so the
     * two must not be mixed up when querying.
     */
    private int serverId;
    private int user_id;
    private String name;
    private String vin;
    private String deviceAddress;
    //总里程
    private float total_distance;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public float getTotal_distance() {
        return total_distance;
    }

    public void setTotal_distance(float total_distance) {
        this.total_distance = total_distance;
    }
}
