/*
 * Keeps the navigation search history. Each row holds a destination's name and snippet plus the
 * start and end coordinates. isRepeat lets callers skip saving a destination whose name is already
 * stored.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * A navigation destination in the search history, stored through LitePal with the start point it
 * was searched from.
 */
public class DbNavi extends DataSupport {
    private int id;
    private String name;
    private String snippet;
    /**
     * The start and end points are stored as separate latitude and longitude doubles. Nothing
     * checks that all four were set before the row is saved.
     */
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;

    /**
     * 历史记录中是否已有同名目的地
     */
    public static boolean isRepeat(String name) {
        // Names must match exactly, and every matching row is loaded just to be counted. A match
        // with different coordinates still counts as a repeat.
        return DataSupport.where("name = ?", name).find(DbNavi.class).size() > 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLng() {
        return startLng;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLng() {
        return endLng;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }
}
