/*
 * Paints the dial background: a dashed 270° track, the inner and outer ring outlines and fixed
 * edge arcs. setAnimatedFraction linearly interpolates the track radius and stroke and both ring
 * radii between neighbouring entries of the per-gear tables. onDraw paints them through drawBg,
 * inside a translucent layer in night mode. One CTArc is reconfigured several times per draw to
 * paint every arc except the track.
 */
package com.renrevex.app.view.sportdialplate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.selrerix.helper.view.CTArc;

public class Bg extends Plate {
    CTArc mSpeedBgArc;
    CTArc mCTArc;
    /**
     * Pixel sizes produced by setAnimatedFraction; innerCircleRadius also gets a start value in
     * the constructor.
     */
    int outerCircleRadius, bgArcRadius,innerCircleRadius,bgArcStrokeWidth;

    /**
     * Flags passed to saveLayerAlpha in onDraw.
     */
    int LAYER_FLAGS = Canvas.MATRIX_SAVE_FLAG |
            Canvas.CLIP_SAVE_FLAG |
            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
            Canvas.CLIP_TO_LAYER_SAVE_FLAG;
    float newGear;
    /**
     * These fields hide the inherited center fields of the same name; setCenter fills them and
     * every arc in this class reads them.
     */
    int centerX, centerY;
    /**
     * Five entries per table, one per gear. setAnimatedFraction reads index gear and gear+1, so
     * the gear value must stay below 4.
     */
    float[] innerRadius = {312, 354, 378, 356.5f, 356.5f };
    // 外圈半径
    float[] outerRadius = {489, 489, 455.5f, 503, 503};
    // 弧线宽度
    float[] bgArcStrokes = {128, 89, 50, 97,97};
    // 底部虚线弧半径
    float[] bgArcRadiuses = {400, 420,415.75f, 428, 428};

    public Bg() {
        mSpeedBgArc = new CTArc();
        mSpeedBgArc.setStartAngle(225);
        mSpeedBgArc.setSweepAngle(270);
        mSpeedBgArc.circlePaint.setColor(Color.parseColor("#BABBBE"));
        mSpeedBgArc.circlePaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 3 on and 5 off, repeated with phase 1, makes the track a dashed stroke.
        mSpeedBgArc.circlePaint.setPathEffect(new DashPathEffect(new float[]{3,5,3,5},1));

        mCTArc = new CTArc();
        mCTArc.circlePaint.setColor(Color.parseColor("#4DD5D9DC"));
        mCTArc.circlePaint.setStyle(Paint.Style.STROKE);
        mCTArc.circlePaint.setStrokeWidth(getUISize(1));
        mCTArc.setSweepAngle(90);

        // Start value, so the inner circle has a radius before the first animation step.
        innerCircleRadius = getUISize(354.0f);
    }

    @Override
    public void setAnimatedFraction(float newGear) {
        // Splits the value into a table index and a 0..1 fraction. Example 1.5: radius 420 +
        // (415.75-420)*0.5 = 417.875 and stroke 89 + (50-89)*0.5 = 69.5, both then passed through
        // getUISize.
        int gear = (int) newGear;
        this.newGear =newGear;
        float minbgArcRadius = bgArcRadiuses[gear];
        float diffbgArcRadius = bgArcRadiuses[gear + 1]
                - bgArcRadiuses[gear];
        bgArcRadius = getUISize(minbgArcRadius
                + diffbgArcRadius * (newGear - gear));
        float minbgArcStrokeWidth = bgArcStrokes[gear];
        float diffbgArcStrokeWidth = bgArcStrokes[gear + 1]
                - bgArcStrokes[gear];
        bgArcStrokeWidth = getUISize(minbgArcStrokeWidth
                + diffbgArcStrokeWidth * (newGear - gear));
        // Only the dashed track is sized here; the other arcs get their rect inside drawBg.
        mSpeedBgArc.setRectF(centerX,centerY,bgArcRadius);
        mSpeedBgArc.circlePaint.setStrokeWidth(bgArcStrokeWidth);

        float minInnerRadius = innerRadius[gear];
        float diffInnerRadius = innerRadius[gear + 1]
                - innerRadius[gear];
        innerCircleRadius = getUISize(minInnerRadius
                + diffInnerRadius * (newGear - gear));

        float minOuterRadius = outerRadius[gear];
        float diffOuterRadius = outerRadius[gear + 1]
                - outerRadius[gear];
        outerCircleRadius = getUISize(minOuterRadius
                + diffOuterRadius * (newGear - gear));
    }
    @Override
    public void setDaymode(boolean daymode) {
        // Only records the flag; onDraw reads it on every frame.
        this.daymode = daymode;
    }
    @Override
    public void setGear(int gear) {
        super.setGear(gear);
    }
    @Override
    public void setCenter(int centerX, int centerY) {
        // super.setCenter is not called, so only this class's own center fields are set.
        this.centerX  = centerX;
        this.centerY  = centerY;
    }
    @Override
    public void onDraw(Canvas canvas) {
        // Night mode draws into an offscreen layer covering 0..2*center at alpha 102 of 255, about
        // 40%, so all background arcs fade together. The two restores pop the layer and then the
        // earlier save.
        if(!daymode) {
            canvas.save();
            canvas.saveLayerAlpha(0,0,centerX*2,centerY*2,102, LAYER_FLAGS);
            drawBg(canvas);
            canvas.restore();
            canvas.restore();
        } else {
            drawBg(canvas);
        }
    }
    /**
     * The order of arcs below matters. Each draw reuses mCTArc, and stroke, color, rect and angles
     * carry over from the previous arc unless they are set again.
     */
    void drawBg(Canvas canvas) {
        mSpeedBgArc.onDraw(canvas);


        // Two thin 90° arcs at radius 576, starting at 225° and 45°, covering the top and bottom
        // quarters.
        mCTArc.circlePaint.setStrokeWidth(getUISize(3));
        mCTArc.circlePaint.setColor(Color.parseColor("#33FFFFFF"));
        mCTArc.setRectF(centerX,centerY,getUISize(576));
        mCTArc.setSweepAngle(90);
        mCTArc.setStartAngle(225);
        mCTArc.onDraw(canvas);

        mCTArc.setStartAngle(45);
        mCTArc.onDraw(canvas);
        // A thicker 86° arc from 317° to 43° on the right-hand side.
        mCTArc.circlePaint.setStrokeWidth(getUISize(5));
        mCTArc.circlePaint.setColor(Color.parseColor("#C1C2C6"));
        mCTArc.setStartAngle(317);
        mCTArc.setSweepAngle(86);
        mCTArc.onDraw(canvas);

        // The outer ring follows the 270° track span, while the inner ring below is a full 360°
        // circle.
        mCTArc.setRectF(centerX,centerY,outerCircleRadius);
        mCTArc.circlePaint.setColor(Color.parseColor("#4DFFFFFF"));
        mCTArc.circlePaint.setStrokeWidth(getUISize(3));
        mCTArc.setStartAngle(225);
        mCTArc.setSweepAngle(270);
        mCTArc.onDraw(canvas);

        mCTArc.setRectF(centerX,centerY,innerCircleRadius);
        mCTArc.circlePaint.setColor(Color.parseColor("#4DFFFFFF"));
        mCTArc.circlePaint.setStrokeWidth(getUISize(2));
        mCTArc.setStartAngle(225);
        mCTArc.setSweepAngle(360);
        mCTArc.onDraw(canvas);


    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Re-applies the current gear on resize through the inherited setGear.
        setGear(gear);
    }
}
