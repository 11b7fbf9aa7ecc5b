/*
 * Plain holder for the parsed user, with getters only; each field keeps its default, 0 or null,
 * when the answer lacks it.
 */
package com.renrevex.app.module;

import java.util.List;

/**
 * The user as the server sends it (Gson), with the settings and the bikes.
 */
public class User {
    private int id;
    private String name;
    private String email;
    private String birthday;
    private int sex;
    private int weight;
    private int height;
    /**
     * Kept as the string the server sends; nothing here parses it as a date.
     */
    private String register_date;
    private String avatar_path;
    private String user_sequence;
    private Settings settings;
    /**
     * Null when the answer has no bikes array, as opposed to an empty list.
     */
    private List<Bike> bikes;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getSex() {
        return sex;
    }

    public int getWeight() {
        return weight;
    }

    public int getHeight() {
        return height;
    }

    public String getRegister_date() {
        return register_date;
    }

    public String getavatar_path() {
        return avatar_path;
    }

    public String getUser_sequence() {
        return user_sequence;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<Bike> getBikes() {
        return bikes;
    }
}
