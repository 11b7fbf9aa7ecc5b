/*
 * Draws the gear indicator: a chevron marker and an arc on the right-hand 86° span, both moved by
 * the animated gear value. setAnimatedFraction turns that value into the marker rotation and a
 * negative arc sweep. onSizeChanged builds the marker path and the arc rect, and onDraw paints
 * both.
 */
package com.renrevex.app.view.sportdialplate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.selrerix.helper.view.CTArc;

/**
 * 挡位显示
 */
public class GearView extends  Plate{
    int[] arrowColor = { Color.parseColor("#FFFFFF"), Color.parseColor("#767B81")};
    int[] arcColor = { Color.WHITE, Color.parseColor("#757c80")};
    Path mPathAssistance;
    Paint mAssistancePaint;
    CTArc mCTArc;
    float markerAngle ;
    float sweepAngle;
    public GearView() {
        // setDaymode does nothing here, so the night colors at index 0 stay fixed.
        daymode = false;
        mPathAssistance = new Path();
        mAssistancePaint = new Paint();
        mAssistancePaint.setAntiAlias(true);
        mAssistancePaint.setStyle(Paint.Style.STROKE);
        mAssistancePaint.setStrokeWidth(getUISize(4));
        mAssistancePaint.setColor(arrowColor[daymode?1:0]);

        mCTArc = new CTArc();
        mCTArc.circlePaint.setColor(arcColor[daymode?1:0]);
        mCTArc.circlePaint.setStyle(Paint.Style.STROKE);
        mCTArc.circlePaint.setStrokeWidth(getUISize(1));
        markerAngle = 1;
    }

    @Override
    public void setGear(int gear) { }
    @Override
    public void setDaymode(boolean daymode) { }


    @Override
    public void setAnimatedFraction(float fraction) {

        // Each gear step is about 86/3°. Gear 0 puts the marker at 43°, and gear 3 puts it near
        // -43°, which is 317°.
        markerAngle = 43-28.66f*fraction;
        // 档位弧过度动画
        sweepAngle = fraction * -86.0f / 3.0f;
    }
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX,centerY);
        canvas.rotate(markerAngle);
        canvas.drawPath(mPathAssistance,mAssistancePaint);
        canvas.restore();

        // Overrides the constructor's stroke width on every draw.
        mCTArc.circlePaint.setStrokeWidth(getUISize(5));
        mCTArc.setStartAngle(43);
        // A negative sweep draws counterclockwise from 43°; gear 3 gives -86° and so reaches 317°.
        mCTArc.setSweepAngle(sweepAngle);
        mCTArc.onDraw(canvas);
    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPathAssistance.reset();
        // Chevron on the positive x axis with its tip at 556 units, open toward the center; the
        // rotation in onDraw places it on the dial.
        mPathAssistance.moveTo(getUISize(537),getUISize(19.5f));
        mPathAssistance.lineTo(getUISize(556), 0);
        mPathAssistance.lineTo(getUISize(537),-getUISize(19.5f));
        mCTArc.setRectF(centerX,centerY,getUISize(576));
    }
}
