/*
 * Holds the login answer's fields as parsed, with getters only. Missing values keep their
 * defaults: false for connected and null for the strings and the user.
 */
package com.renrevex.app.module;

/**
 * The server's answer to a login (Gson): connected is false when no account is linked; token and
 * key sign later requests.
 */
public class LoginUser {
    private boolean connected;
    private String token;
    private String key;
    private User user;

    public boolean isConnected() {
        return connected;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public User getUser() {
        return user;
    }
}
