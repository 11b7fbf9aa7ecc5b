/*
 * Draws one arc through the Painter callbacks. Callers style circlePaint, set the angles and the
 * bounds, then call onDraw each frame.
 */
package com.selrerix.helper.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 以圆心和半径定位的一段圆弧,角度单位为度,0度在3点钟方向,顺时针为正
 */
public class CTArc implements Painter {
	/** 画弧用的画笔,调用者直接设置颜色、样式和线宽 */
	public Paint circlePaint;
	/**
	 * Starts empty, so nothing is drawn until setRectF has been called.
	 */
	private RectF rectF = new RectF();
	private float startAngle = 0;
	private float sweepAngle = 360;

	public CTArc() {
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}

	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
	}

	/**
	 * 圆心(centerX,centerY),半径radius(描边时为线的中心)
	 */
	public void setRectF(float centerX, float centerY, float radius) {
		rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	/**
	 * 内外半径之间的环形弧:半径取两者中间,线宽设为两者之差
	 */
	public void setRectF(float centerX, float centerY, float innerRadius, float outerRadius) {
		setRectF(centerX, centerY, (innerRadius + outerRadius) / 2);
		// The stroke width only takes effect with a stroke paint style. For inner 40 and outer 60,
		// the centre line has radius 50 and width 20, so the ring covers 40 to 60.
		circlePaint.setStrokeWidth(Math.abs(outerRadius - innerRadius));
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (rectF.isEmpty() || sweepAngle == 0) {
			return;
		}
		canvas.drawArc(rectF, startAngle, sweepAngle, false, circlePaint);
	}
}
