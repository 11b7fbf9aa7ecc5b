/*
 * Holds small UI helpers that need no Context argument and rely on the context HelperUtil saved.
 */
package com.selrerix.helper;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Tool {

	/**
	 * 用HelperUtil保存的Context弹出Toast,可在任意线程调用
	 */
	public static void toast(final String msg) {
		if (HelperUtil.sContext == null || msg == null) {
			return;
		}
		// Toasts must be shown on the main thread, so calls from other threads are posted to it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(HelperUtil.sContext, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(HelperUtil.sContext, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 选中(selected)时为selected颜色,其他状态为normal颜色
	 *
	 * @param normal   颜色字符串,如 "#4A4A4A"
	 * @param selected 颜色字符串,如 "#E72020"
	 */
	public static ColorStateList createColorStateList(String normal, String selected) {
		// The selected entry comes first because ColorStateList uses the first matching entry, and
		// the empty set matches every state. parseColor throws on a malformed string.
		int[][] states = new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} };
		int[] colors = new int[] { Color.parseColor(selected), Color.parseColor(normal) };
		return new ColorStateList(states, colors);
	}
}
