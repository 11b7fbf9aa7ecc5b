/*
 * Base for the dial's layers: it holds the centre, gear, day mode and animation value that the
 * owning view pushes in, and gives subclasses orientation-aware sizing.
 */
package com.renrevex.app.view.sportdialplate;

import android.content.res.Configuration;

import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.view.Painter;
import com.renrevex.app.APP;

public abstract class Plate implements Painter {
	int centerX;
	int centerY;
	float animatedFraction = 1;
	int gear = 1;
	boolean daymode = false;

	public Plate() {

	}

	public void setAnimatedFraction(float animatedFraction) {
		this.animatedFraction = animatedFraction;
	}

	/**
	 * Takes size/3 through DensityUtil.dip2px, scales the result by 0.78 in portrait or 0.90
	 * otherwise, and truncates it to int.
	 */
	public int getUISize(float size) {
		float scale = isPortrait() ? 0.78f : 0.90f;
		return (int) (DensityUtil.dip2px(size / 3.0f) * scale);
	}

	public boolean isPortrait() {
		// Without an app context, portrait is assumed.
		if (APP.getAppContext() == null) {
			return true;
		} else {
			return APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? true
					: false;
		}
	}

	void setGear(int gear) {
		this.gear = gear;
	}

	void setDaymode(boolean daymode) {
		this.daymode = daymode;
	}

	void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	/**
	 * Interpolates linearly between neighbouring entries, then sizes the result. Values {10,20,40}
	 * at gear 1.5 give 20+(40-20)*0.5=30, that is getUISize(30). values needs an entry after index
	 * (int)gear.
	 */
	public float getValueByGear(float[] values, float gear) {
		int bottomIndex = (int) gear;
		float plusValue = (values[bottomIndex + 1] - values[bottomIndex])
				* (gear - bottomIndex);
		return getUISize(values[bottomIndex] + plusValue);
	}

}
