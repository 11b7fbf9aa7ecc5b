/*
 * Declares the Retrofit login endpoints, which return a LoginUser.
 */
package com.renrevex.app.http;

import com.renrevex.app.module.LoginUser;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserService {
    /**
     * The leading "/" makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL. getInfo's path is relative to the base URL.
     */
    @FormUrlEncoded
    @POST("/user/login")
    Call<LoginUser> login(@FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST("user/login/ticket")
    Call<LoginUser> getInfo(@Field("id") String id, @Field("ticket") String ticket);
}
