/*
 * Switches server addresses per environment and fixes the log location and default locale. The
 * address fields are mutable statics that can be reassigned at runtime, while the log paths and
 * image host are fixed once the class initializes.
 */
package com.renrevex.app.config;

import android.os.Environment;

import java.util.Locale;

/**
 * 用于各个环境更改服务器地址的开关
 */
public class S {
    /**
     * Resolved once at class load from the external storage root; LOG_FILEPATH is built on it.
     */
    public static final String LOG_DICTIONARY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QiCYCLE/logs";
    public static final String LOG_FILEPATH = LOG_DICTIONARY + "/log.txt";

    public static Locale language = Locale.CHINA;

    public static final boolean isDebugMode = false;
    /**
     * 对应本地开发环境,http协议
     */
    public static String httpDebugServerPath = "http://192.168.31.189:5001/";

    /**
     * 对应本地开发环境,https协议
     */
    public static String httpDebugServerSecurePath = "https://devserver.example/";
    /**
     * 对应生产环境http协议
     */
    public static String httpServerPath = "http://api.bikeapp.example/";

    /**
     * 对应生产环境https协议
     */
    public static String httpServerSecurePath = "https://api.bikeapp.example/";

    /**
     * 对应图片加载环境
     */
    public static final String imageServerHost = "http://image.devserver.example/";
}
