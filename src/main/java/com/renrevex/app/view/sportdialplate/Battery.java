/*
 * Draws a battery gauge as stacked stroked arcs on the 86° span from 137° to 223°, plus a
 * triangular arrow. setBattery sets the sweep of the two fill arcs. setAnimatedFraction resizes
 * each arc's ring and rebuilds the arrow from per-gear tables. setDaymode picks colors, and onDraw
 * paints background, fill, mask and finally the arrow, rotated to the end of the fill. Until
 * setAnimatedFraction has run, the arrow path is empty.
 */
package com.renrevex.app.view.sportdialplate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.selrerix.helper.view.CTArc;

/**
 * 电量表
 */
public class Battery extends  Plate {
    /**
     * Each color pair is indexed 0 for night and 1 for day, matching how setDaymode reads them.
     */
    int[] batteryBgColor = {Color.parseColor("#4DCACED1"), Color.parseColor("#26000000")};
    int[] batteryBottomColor = { Color.parseColor("#C6C1BF"), Color.parseColor("#757c80")};
    int[] batteryTopColor = { Color.parseColor("#FFFFFF"), Color.parseColor("#757c80")};
    int[] batteryTopMaskColor = { Color.parseColor("#0DFFFFFF"), Color.parseColor("#1AFFFFFF")};
    int[] arrowColor = { Color.parseColor("#FFFFFF"), Color.parseColor("#80000000")};
    /**
     * Distance from the center to the arrow tip, one entry per gear, picked through getValueByGear
     * with the animated gear value.
     */
    float[] batteryIndicaterX = { 514, 455, 426,320,320 };// 电池箭头
    /**
     * Scaled once when the field is initialized; all four arcs share this outer edge.
     */
    float outRadius = getUISize(577); // 外半径
    float[] topInnerRadiuses = { 567, 546.5f, 540,503,503 }; // 剩余电量弧
    float[] bottomInnerRadiuses = { 540, 489, 455.5f,356.5f,356.5f		 }; // 底部弧内半径

    CTArc mCTBatteryBg;
    CTArc mCTBatteryBottom;
    CTArc mCTBatteryTop;
    CTArc mCTBatteryTopMask;
    Paint batteryIndicaterPaint;
    Path batteryIndicaterPath;
    /**
     * Degrees of fill, 0 to 86 for 0 to 100 percent; zero makes onDraw skip both fill arcs.
     */
    float batterySweepAngle =0;
    public Battery() {
        init();
    }

    /**
     * All four arcs start at 137°. Background and mask span the full 86°, while the fill arcs
     * start at 43° until setBattery replaces it.
     */
    void init() {
        batteryIndicaterPath = new Path();
        mCTBatteryBg = new CTArc();
        mCTBatteryBg.circlePaint.setStyle(Paint.Style.STROKE);
        mCTBatteryBg.setStartAngle(137);
        mCTBatteryBg.setSweepAngle(86);

        mCTBatteryTop = new CTArc();
        mCTBatteryTop.circlePaint.setStyle(Paint.Style.STROKE);
        mCTBatteryTop.setStartAngle(137);
        mCTBatteryTop.setSweepAngle(43);

        mCTBatteryBottom = new CTArc();
        mCTBatteryBottom.circlePaint.setStyle(Paint.Style.STROKE);
        mCTBatteryBottom.setStartAngle(137);
        mCTBatteryBottom.setSweepAngle(43);

        mCTBatteryTopMask = new CTArc();
        mCTBatteryTopMask.circlePaint.setStyle(Paint.Style.STROKE);
        mCTBatteryTopMask.setStartAngle(137);
        mCTBatteryTopMask.setSweepAngle(86);

        batteryIndicaterPaint = new Paint();
        batteryIndicaterPaint.setAntiAlias(true);
        batteryIndicaterPaint.setColor(Color.WHITE);

    }

    public void setBattery(int battery) {
        // Maps a percentage onto the 86° span, e.g. 50 gives 86*50/100 = 43°. Only the fill arcs
        // change; background and mask keep their full sweep.
        batterySweepAngle = 86*battery/ 100.0f;
        mCTBatteryBottom.setSweepAngle(batterySweepAngle);
        mCTBatteryTop.setSweepAngle(batterySweepAngle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Re-applies the colors of the current mode on each resize.
        setDaymode(daymode);
    }
    @Override
    void setDaymode(boolean daymode) {
        super.setDaymode(daymode);
        // Index 1 is taken when daymode is true, index 0 otherwise.
        mCTBatteryBg.circlePaint.setColor(daymode ? batteryBgColor[1] : batteryBgColor[0]);
        mCTBatteryTop.circlePaint.setColor(daymode ? batteryTopColor[1] : batteryTopColor[0]);
        mCTBatteryBottom.circlePaint.setColor(daymode ? batteryBottomColor[1] : batteryBottomColor[0]);
        mCTBatteryTopMask.circlePaint.setColor(daymode ? batteryTopMaskColor[1] : batteryTopMaskColor[0]);
        batteryIndicaterPaint.setColor(arrowColor[daymode?1:0]);
    }


    @Override
    public void setAnimatedFraction(float fraction) {

        // Background and bottom fill share the bottom inner radius, and mask and top fill share
        // the top one, so each pair covers the same ring.
        mCTBatteryBg.setRectF(centerX, centerY,
                getValueByGear(bottomInnerRadiuses, fraction),
                outRadius);
        mCTBatteryTopMask.setRectF(centerX, centerY,
                getValueByGear(topInnerRadiuses, fraction),
                outRadius);
        mCTBatteryBottom.setRectF(centerX, centerY,
                getValueByGear(bottomInnerRadiuses, fraction),
                outRadius);
        mCTBatteryTop.setRectF(centerX, centerY,
                getValueByGear(topInnerRadiuses, fraction),
                outRadius);
        // Builds a triangle around the origin with its tip at x = -ax, which is the 180°
        // direction. Its base lies 27 units toward the center and is 39 units tall; onDraw moves
        // it to the center.
        batteryIndicaterPath.reset();
        float batteryIndicaterax = getValueByGear(batteryIndicaterX, fraction);
        batteryIndicaterPath.moveTo(0- batteryIndicaterax, 0);
        batteryIndicaterPath.lineTo(0- batteryIndicaterax + getUISize(27), 0- getUISize(19.5f));
        batteryIndicaterPath.lineTo(0- batteryIndicaterax + getUISize(27),0+ getUISize(19.5f));
        batteryIndicaterPath.close();
    }
    @Override
    void setGear(int gear) {
        super.setGear(gear);
    }

    @Override
    public void onDraw(Canvas canvas) {
        mCTBatteryBg.onDraw(canvas);
        // With zero battery the fill arcs are not drawn at all, so only background and mask show.
        if (batterySweepAngle > 0) {
            mCTBatteryBottom.onDraw(canvas);
            mCTBatteryTop.onDraw(canvas);
        }
        mCTBatteryTopMask.onDraw(canvas);

        canvas.save();
        canvas.translate(centerX, centerY);
        // The rotation tracks the end of the fill: the tip at 180° turned by sweep-43 lands at
        // 137° for 0% (sweep 0) and at 223° for 100% (sweep 86).
        canvas.rotate(batterySweepAngle - 43);
        canvas.drawPath(batteryIndicaterPath, batteryIndicaterPaint);
        canvas.restore();
    }

    @Override
    void setCenter(int centerX, int centerY) {
        super.setCenter(centerX, centerY);
    }
}
