/*
 * Draws the calorie figure and its unit text as one layer to the left of the dial centre. The
 * figure is padded to three digits and capped at 999. Its opacity and leftward shift follow the
 * value passed to setAnimatedFraction: fully shown at 0, fading and sliding left as the value
 * rises, and hidden from 0.9 on. Day mode switches both texts between the two colours in each
 * colour array.
 */
package com.renrevex.app.view.sportdialplate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.selrerix.helper.view.CTText;

public class WorkOutDataView extends Plate {
	private static final int LAYER_FLAGS = Canvas.ALL_SAVE_FLAG;
	CTText mCalorieText;
	CTText mCalorieUnitText;
	Paint mPaintLine;
	int alpha = 255;
	int[] textDataColor = { Color.parseColor("#FFFFFF"),
			Color.parseColor("#CC000000") };
	int[] unitColor = { Color.parseColor("#A1A1A1"),
			Color.parseColor("#80000000") };
	Context mContext;

	float transientX = 0;

	public WorkOutDataView(Context context) {
		mContext = context;
		mCalorieText = new CTText();
		mCalorieText.setTextSize(getUISize(81f));
		mCalorieText.setAlign(CTText.Position.LEFTBOTTOM);
		mCalorieText.setText("000");
		// daymode is still false here, so the night colour is used until setDaymode is called.
		mCalorieText.setColor(textDataColor[daymode ? 1 : 0]);
		Typeface mFont = Typeface.createFromAsset(context.getAssets(),
				"font/DIN Alternate Bold.ttf");

		mCalorieText.setTypeface(mFont);
		mCalorieText.invalidateTextPaintAndMeasurements();

		mCalorieUnitText = new CTText();
		mCalorieUnitText.setTextSize(getUISize(48f));
		mCalorieUnitText.setAlign(CTText.Position.LEFTBOTTOM);
		mCalorieUnitText.setText("kal");
		mCalorieUnitText.setColor(Color.parseColor("#A1A1A1"));
		mCalorieUnitText.setTypeface(mFont);
		mCalorieUnitText.invalidateTextPaintAndMeasurements();

		mPaintLine = new Paint();
		mPaintLine.setColor(Color.parseColor("#C1C2C6"));
		mPaintLine.setStrokeWidth(getUISize(2f));
	}

	@Override
	void setDaymode(boolean daymode) {
		super.setDaymode(daymode);
		mCalorieText.setColor(textDataColor[daymode ? 1 : 0]);
		mCalorieUnitText.setColor(unitColor[daymode ? 1 : 0]);
	}

	@Override
	public void setAnimatedFraction(float animatedFraction) {
		// For example, 0.5 gives alpha 127 and a shift of half of getUISize(50). Values of 0.9 or
		// more hide the layer and leave transientX at its last value.
		if (animatedFraction >= 0.9f) {
			alpha = 0;
		} else {
			transientX = animatedFraction * getUISize(50);
			alpha = (int) ((1 - animatedFraction) * 255);
		}
	}

	public void setCalorie(int calorie) {
		// 7 gives "007", 42 gives "042" and 1500 gives "999".
		if (calorie >= 1000) {
			mCalorieText.setText("999");
		} else if (calorie >= 100) {
			mCalorieText.setText(calorie + "");
		} else if (calorie >= 10) {
			mCalorieText.setText("0" + calorie);
		} else {
			mCalorieText.setText("00" + calorie);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The figure and its unit fade and slide together while the dial animates.
		canvas.saveLayerAlpha(0, 0, centerX * 2, centerY * 2, alpha, LAYER_FLAGS);
		// The translation comes after saveLayerAlpha, so the single restore undoes both the layer
		// and the shift.
		canvas.translate(-transientX, 0);
		mCalorieText.onDraw(canvas);
		mCalorieUnitText.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both texts share a baseline getUISize(40) below the centre. The unit starts further
		// right, at 279 rather than 400 size units left of the centre.
		mCalorieText.setPoint(centerX - getUISize(400), centerY
				+ getUISize(40));
		mCalorieUnitText.setPoint(centerX - getUISize(279),
				centerY + getUISize(40) );
	}
}
