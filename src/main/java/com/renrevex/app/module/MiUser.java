/*
 * Holds the token, its absolute expiry time and the profile fields filled in by the OAuth flow.
 */
package com.renrevex.app.module;

public class MiUser {
    public String accessToken;
    public String macKey;
    public String macAlgorithm;
    public long expiresTime;
    public String openId;
    public String nickname;
    public String miid;
    public String avator;
}
