/*
 * Read-only holder whose fields are filled by deserialization and exposed through getters; with no
 * setters, its values come only from the parsed data.
 */
package com.renrevex.app.module;

/**
 * A bike as the server sends it (Gson); distance is its total distance.
 */
public class Bike {
    private int id;
    private String name;
    private float distance;
    private String vin;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getDistance() {
        return distance;
    }

    public String getVin() {
        return vin;
    }
}
