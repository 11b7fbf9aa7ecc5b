/*
 * Holds one instant-data push from the bike: trip distance, speed, calorie, power, total distance,
 * gear, status and battery. The constructor sets the values once, and the class has getters and no
 * setters. It is the payload type of CURRENT_BIKE_RECEIVED_DATA and CURRENT_BIKE_CONNECTED.
 */
package com.renrevex.app.rxjava.event;

public class BleInstantData {
    long distance;
    float speed;
    int calorie;
    int power;
    int total_distance;
    int gear;
    int status;
    int battery;

    /**
     * Argument order matches BleInstantOperator's listener callback, so the callback values can be
     * passed straight through.
     */
    public BleInstantData(long distance, float speed, int calorie, int power, int total_distance, int gear, int status, int battery) {
        this.distance = distance;
        this.speed = speed;
        this.calorie = calorie;
        this.power = power;
        this.total_distance = total_distance;
        this.gear = gear;
        this.status = status;
        this.battery = battery;
    }

    public long getDistance() {
        return distance;
    }

    public float getSpeed() {
        return speed;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getPower() {
        return power;
    }

    public int getTotal_distance() {
        return total_distance;
    }

    public int getGear() {
        return gear;
    }

    public int getStatus() {
        return status;
    }

    public int getBattery() {
        return battery;
    }
}
