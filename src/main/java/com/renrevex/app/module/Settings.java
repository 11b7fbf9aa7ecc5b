/*
 * Holds the chosen distance and energy units as plain strings, read and written only through its
 * getters and setters.
 */
package com.renrevex.app.module;

public class Settings {
    //距离单位
    private String unit_distance;
    //热量单位
    private String unit_energy;

    public String getUnit_distance() {
        return unit_distance;
    }

    public void setUnit_distance(String unit_distance) {
        this.unit_distance = unit_distance;
    }

    public String getUnit_energy() {
        return unit_energy;
    }

    public void setUnit_energy(String unit_energy) {
        this.unit_energy = unit_energy;
    }
}
