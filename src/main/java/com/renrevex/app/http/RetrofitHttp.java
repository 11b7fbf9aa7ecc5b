/*
 * Builds Retrofit service proxies for the main server, plus one for a separate registration base
 * URL. Every call creates a new Retrofit instance. getStringService, getJSONService and
 * getJSONRxService attach genericClient, whose interceptor adds the current user's token headers
 * to each request. getService and getRegister use Retrofit's default client without those headers,
 * and they use Gson and IrConverterFactory respectively. Only getJSONRxService registers the
 * RxJava adapter, which service methods returning Observable require.
 */
package com.renrevex.app.http;

import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.config.Constants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHttp {
    /**
     * 没有头请求
     */
    public static <T> T getService(Class<T> pService) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Constants.httpServerPath)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(pService);
    }

    /**
     * 没有头请求
     */
    public static <T> T getRegister(Class<T> pService) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Constants.httpRegisterPath)
                .addConverterFactory(IrConverterFactory.create())
                .build();
        return retrofit.create(pService);
    }

    /**
     * 带头的请求
     */
    public static <T> T getStringService(Class<T> pService) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Constants.httpServerPath)
                .client(genericClient())
                .addConverterFactory(StringConverterFactory.create())
                .build();
        return retrofit.create(pService);
    }

    /**
     * 带头的请求
     */
    public static <T> T getJSONService(Class<T> pService) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Constants.httpServerPath)
                .client(genericClient())
                .addConverterFactory(JSONConverterFactory.create())
                .build();
        return retrofit.create(pService);
    }

    /**
     * 带头的请求 (RxJava)
     */
    public static <T> T getJSONRxService(Class<T> pService) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Constants.httpServerPath)
                .client(genericClient())
                .addConverterFactory(JSONConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(pService);
    }

    /**
     * The interceptor reads UserBiz.getCurrentUser() when each request is made, not when the
     * client is built. A login that happens after the service is created is therefore picked up.
     * The same token is sent under two header names.
     */
    public static OkHttpClient genericClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request()
                                .newBuilder()
                                .addHeader("X-USER-TOKEN", UserBiz.getCurrentUser().getToken())
                                .addHeader("X-IR-USER-TOKEN", UserBiz.getCurrentUser().getToken())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
    }
}
