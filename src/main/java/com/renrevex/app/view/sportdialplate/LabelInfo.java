/*
 * Draws the fixed text around the dial: two assist labels, a "100%" mark, the battery label and
 * the battery percentage, each laid along an arc of one circle around the plate's centre. The
 * owning view sets the centre and then calls onSizeChanged, which builds that circle's bounds.
 * onDraw reuses one Path and one Paint, resetting them before each piece of text. setBattery only
 * formats the percentage string that the next onDraw shows, and daymode picks which textPathColor
 * entry colours the label and number text.
 */
package com.renrevex.app.view.sportdialplate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.renrevex.app.R;

public class LabelInfo extends Plate {
	private Context context;
	int battery;
	String batteryLabel;
	String lowAssistLabel;
	String highAssistLabel;
	String batteryLevel = "电池 50%";
	String batteryRemain = "";
	Paint pathTextPaint;

	Path mPathText;
	RectF mPathTextRectF;
	private Typeface numberTypeface;

	/**
	 * Index 0 is used at night and index 1 in day mode.
	 */
	int[] textPathColor = { Color.parseColor("#FFFFFF"),
			Color.parseColor("#515252") };

	public LabelInfo(Context context) {
		this.context = context;
		pathTextPaint = new Paint();
		mPathText = new Path();
		setBattery(0);
		batteryLabel = context.getString(R.string.battery);
		highAssistLabel = context.getString(R.string.highAssist);
		lowAssistLabel = context.getString(R.string.lowAssist);
		numberTypeface = Typeface.createFromAsset(context.getAssets(),
				"font/MIUI-Normal.ttf");
	}

	@Override
	public void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public void setBattery(int battery) {
		this.battery = battery;
		batteryLevel = "";
		// Pads single digits, so 5 gives "05%", 42 gives "42%" and 100 gives "100%".
		batteryRemain = (battery < 10 ? ("0" + battery) : battery) + "%";
	}

	@Override
	public void setDaymode(boolean daymode) {
		this.daymode = daymode;
	}

	@Override
	public void setGear(int gear) {
		this.gear = gear;
	}

	@Override
	public void onDraw(Canvas canvas) {
		mPathText.reset();
		// Resetting the paint also drops the number typeface set at the end of the previous frame,
		// so the labels go back to the default face.
		pathTextPaint.reset();
		mPathText.addArc(mPathTextRectF, 317, 90);
		pathTextPaint.setColor(Color.parseColor("#33FFFFFF"));
		pathTextPaint.setTextSize(getUISize(33f));
		canvas.drawTextOnPath(highAssistLabel, mPathText, 0, -getUISize(20f),
				pathTextPaint);
		mPathText.reset();
		pathTextPaint.setColor(daymode ? textPathColor[1] : textPathColor[0]);
		// A negative sweep runs the path the other way, which reverses the direction the text is
		// laid along.
		mPathText.addArc(mPathTextRectF, 43, -90);
		canvas.drawTextOnPath(lowAssistLabel, mPathText, 0, getUISize(40f),
				pathTextPaint);
		mPathText.reset();
		pathTextPaint.setTextSize(getUISize(36f));
		pathTextPaint.setColor(Color.parseColor("#31FFFFFF"));
		mPathText.addArc(mPathTextRectF, 214, 90);
		canvas.drawTextOnPath("100%", mPathText, 0, -getUISize(10f),
				pathTextPaint);
		// Shifts both the battery label and its number by one degree for each character beyond
		// two. For example, a four-character label starts both arcs two degrees further on.
		float offset = (batteryLabel.length() - 2) * 1;
		mPathText.reset();
		pathTextPaint.setColor(daymode ? textPathColor[1] : textPathColor[0]);
		pathTextPaint.setTextSize(getUISize(36f));
		mPathText.addArc(mPathTextRectF, 145 + offset, -90);
		canvas.drawTextOnPath(batteryLabel, mPathText, 0, getUISize(40f),
				pathTextPaint);
		mPathText.reset();
		pathTextPaint.setTextSize(getUISize(38f));
		// The typeface is set last, so only the percentage uses it.
		pathTextPaint.setTypeface(numberTypeface);
		mPathText.addArc(mPathTextRectF, 152 + offset, -90);
		canvas.drawTextOnPath(batteryRemain, mPathText, 0, getUISize(40f),
				pathTextPaint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mPathText.reset();
		// The radius is getUISize(580) and is built around centerX and centerY, so setCenter must
		// run first. onDraw relies on this rectangle existing.
		int size_pathTextRectF = getUISize(580f);
		mPathTextRectF = new RectF(centerX - size_pathTextRectF, centerY
				- size_pathTextRectF, centerX + size_pathTextRectF, centerY
				+ size_pathTextRectF);
		mPathText.addArc(mPathTextRectF, 317, 90);
	}

}
