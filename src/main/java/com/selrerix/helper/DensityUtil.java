/*
 * Both converters read the display metrics fresh on each call, so a change such as rotation is
 * picked up.
 */
package com.selrerix.helper;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 尺寸换算,用HelperUtil保存的Context的屏幕参数(未初始化时用系统的)
 */
public class DensityUtil {
	/** 设计稿宽度(px),getUISize按它等比缩放 */
	private static final float UI_DESIGN_WIDTH = 1080f;

	private static DisplayMetrics getMetrics() {
		if (HelperUtil.sContext != null) {
			return HelperUtil.sContext.getResources().getDisplayMetrics();
		}
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * dp转px,四舍五入
	 */
	public static int dip2px(float dpValue) {
		// Adding 0.5 before the cast rounds positive values. For example, 10dp at density 2.75 is
		// 27.5, which becomes 28.
		return (int) (dpValue * getMetrics().density + 0.5f);
	}

	/**
	 * 设计稿(竖屏宽1080px)上的尺寸换算成当前屏幕的px:按竖屏宽度等比缩放.
	 * 例如宽720的屏幕上 getUISize(36) = 24. 非零的尺寸至少为1px.
	 */
	public static int getUISize(float designPx) {
		DisplayMetrics dm = getMetrics();
		// Taking the shorter side gives the same result in landscape: a 1920x1080 screen scales by
		// 1080.
		int portraitWidth = Math.min(dm.widthPixels, dm.heightPixels);
		int size = Math.round(designPx * portraitWidth / UI_DESIGN_WIDTH);
		if (size == 0 && designPx > 0) {
			size = 1;
		}
		return size;
	}
}
