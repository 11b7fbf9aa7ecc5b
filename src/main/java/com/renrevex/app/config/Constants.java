/*
 * Holds app-wide configuration: server addresses, a broadcast action name, sensor limits for
 * accepting or discarding readings, a debug flag and a shared placeholder drawable. httpServerPath
 * is copied from S when this class initializes, while the other addresses are literals fixed here.
 */
package com.renrevex.app.config;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class Constants {
    /**
     * S.httpServerPath is not final, so it is no compile-time constant; this copy is taken once at
     * class initialization and later assignments in S are not seen here.
     */
    public static final String httpServerPath = S.httpServerPath;
    public static String httpRegisterPath = "https://passport.example/";
    public static final String httpDebugServerPath = "http://192.168.31.246:5001/";
    public static final String httpDebugServerSecurePath = "https://devserver.example/";
    public static final String httpServerSecurePath = "https://api.bikeapp.example/";
    public static final String imageServerHost = "http://images.cdn.example/";

    public static final String BROADCAST_ACTION = "com.zenvovia.bletester.service.broadcast";

    //小米账户oauth
    public static final Long MiOauthAppId = 0L;
    public static final String MiOauthRedirectUri = "http://bikeapp.example/login/oauth";

    /**
     * 速度传感器有效的最大值，如果传递的速度值大于此值，则不做任何处理，直接抛弃
     */
    public static final Float validMaxSpeed = 100f;

    /**
     * 踏频传感器传递过来有效的最大值，如果传递的踏频值大于此值，则不做任何处理，直接抛弃
     */
    public static final Float validMaxCadence = 200f;

    /**
     * 传感器测试参数，速度传感器预期最大值，实际中可能会超出较多
     */
    public static final Float maxSpeed = 50f;

    /**
     * 踏频传感器预期最大值，实际中可能会超出较多
     */
    public static final Float maxCrank = 200f;

    /**
     * 是否是调试模式
     */
    public static final boolean isDebugMode = false;

    /**
     * 简单的无任何图层的图像
     */
    public static final Drawable drawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            // Fills the whole canvas red regardless of bounds, and the alpha and color filter
            // setters below do nothing, so neither changes what is drawn.
            canvas.drawColor(Color.RED);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Reports opacity as unknown, so callers get no transparency hint from this drawable.
            return PixelFormat.UNKNOWN;
        }
    };
}
