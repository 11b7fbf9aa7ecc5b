/*
 * Holds stateless helpers for reading manifest meta-data, formatting a metre count for display,
 * and checking connectivity through the app's context.
 */
package com.renrevex.app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.renrevex.app.APP;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SystemUtils {

    /**
     * 读取AndroidManifest里application节点的meta-data,不存在时返回null
     */
    public static String getMetadataValue(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // Values are returned through toString, so numeric or boolean meta-data also comes
                // back as text.
                Object value = metaData.get(key);
                if (value != null) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the stack trace is printed and the method falls through
            // to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 距离的友好显示:不足1000米为整数米,如"850米";否则为保留一位小数的公里,如"12.3公里".
     * 数字部分不含分组符号,小数点总是'.',去掉单位("米"一个字,"公里"两个字)后可直接解析为数字.
     *
     * @param metres 距离,单位米
     */
    public static String getFriendlyLength(int metres) {
        if (metres < 1000) {
            return metres + "米";
        }
        // Uses scale 1 with HALF_UP. 12345 gives 12.345, which rounds to 12.3. 1950 gives 1.95,
        // which rounds to 2.0, and toPlainString keeps the trailing zero, giving 2.0公里.
        BigDecimal km = new BigDecimal(metres).divide(new BigDecimal(1000), 1, RoundingMode.HALF_UP);
        return km.toPlainString() + "公里";
    }

    /**
     * 当前是否有已连接的网络
     */
    public static boolean networkStatusOK() {
        Context context = APP.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing context, a missing manager and no active network all count as offline.
        return info != null && info.isConnected();
    }
}
