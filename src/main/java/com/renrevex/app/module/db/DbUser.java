/*
 * Stores the signed-in user's profile and session as one LitePal row. The profile fields mirror
 * the server's user record, token and key are kept with it, and uint_distance holds the unit
 * chosen for showing distances. Every field has a plain getter and setter; nothing is checked or
 * derived here.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

/**
 * The logged-in user stored through LitePal; server_id is the user's id on the server, token and
 * key sign the requests.
 */
public class DbUser extends DataSupport {
    private int server_id;
    private String name;
    private String email;
    /**
     * Birthday and register_date are kept as the strings the caller stored. Nothing here parses
     * them or fixes their format.
     */
    private String birthday;
    /**
     * Sex, weight and height are plain ints, with no unit or range enforced here.
     */
    private int sex;
    private int weight;
    private int height;
    private String register_date;
    private String avatar_path;
    /**
     * Token and key sit in ordinary columns of the same row, so deleting this row removes them
     * too.
     */
    private String token;
    private String key;
    private String user_sequence;
    //距离单位: km / mile
    private String uint_distance;

    public int getServer_id() {
        return server_id;
    }

    public void setServer_id(int server_id) {
        this.server_id = server_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getRegister_date() {
        return register_date;
    }

    public void setRegister_date(String register_date) {
        this.register_date = register_date;
    }

    public String getAvatar_path() {
        return avatar_path;
    }

    public void setAvatar_path(String avatar_path) {
        this.avatar_path = avatar_path;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUser_sequence() {
        return user_sequence;
    }

    public void setUser_sequence(String user_sequence) {
        this.user_sequence = user_sequence;
    }

    /**
     * Returns the raw unit string. Callers compare it with km or mile themselves; any other string
     * is returned unchanged.
     */
    public String getUint_distance() {
        return uint_distance;
    }

    public void setUint_distance(String uint_distance) {
        this.uint_distance = uint_distance;
    }
}
