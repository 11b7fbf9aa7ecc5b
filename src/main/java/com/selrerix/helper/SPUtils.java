/*
 * Reads and writes flags in the default preferences of HelperUtil's context, so
 * HelperUtil.initialize must have run before the first call.
 */
package com.selrerix.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 基于HelperUtil保存的Context的默认SharedPreferences
 */
public class SPUtils {

	private static SharedPreferences getSp() {
		return PreferenceManager.getDefaultSharedPreferences(HelperUtil.sContext);
	}

	/**
	 * 不存在时返回false
	 */
	public static boolean getBooleanDefalse(String key) {
		return getSp().getBoolean(key, false);
	}

	public static void saveBoolean(String key, boolean value) {
		// commit writes synchronously.
		getSp().edit().putBoolean(key, value).commit();
	}
}
