/*
 * Keeps app flags in a preferences file of its own, app_parameters, so its keys never collide with
 * the default preferences that SPUtils uses. Each call fetches the preferences through APP's
 * context.
 */
package com.renrevex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrevex.app.APP;

/**
 * 应用自己的参数存储(独立的SharedPreferences文件),用APP的Context
 */
public class SPParUtils {
    private static final String SP_NAME = "app_parameters";

    private static SharedPreferences getSp() {
        return APP.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 不存在时返回false
     */
    public static boolean getBooleanDefalse(String key) {
        return getSp().getBoolean(key, false);
    }

    public static void saveBoolean(String key, boolean value) {
        // commit writes synchronously, and its boolean result is ignored.
        getSp().edit().putBoolean(key, value).commit();
    }
}
