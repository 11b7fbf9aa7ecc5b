/*
 * Draws one line of text through the Painter callbacks. The setters change the text and paint.
 * onDraw re-measures, turns the anchor point and alignment into a left edge and a baseline, and
 * then draws.
 */
package com.selrerix.helper.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * 在画布上某一点按对齐方式绘制一行文字
 */
public class CTText implements Painter {

	public enum Position {
		/** 点在文字的正中 */
		CENTER,
		/** 点在文字顶边的中点 */
		CENTERTOP,
		/** 点在文字左下角(基线) */
		LEFTBOTTOM
	}

	private TextPaint textPaint;
	private String text = "";
	private Position align = Position.CENTER;
	private int x, y;
	private float textWidth;
	private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

	public CTText() {
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		// Left alignment makes drawText start at drawX, so onDraw centres the text itself by
		// subtracting half the measured width.
		textPaint.setTextAlign(Paint.Align.LEFT);
	}

	public void setAlign(Position align) {
		this.align = align;
	}

	public void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
	}

	public void setColor(int color) {
		textPaint.setColor(color);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	public void setPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * 按当前的字号、字体和文字重新量取宽度和字体度量
	 */
	public void invalidateTextPaintAndMeasurements() {
		textWidth = textPaint.measureText(text);
		textPaint.getFontMetrics(fontMetrics);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidateTextPaintAndMeasurements();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 文字和字号可能在上次量取后改变,画之前重新量
		invalidateTextPaintAndMeasurements();
		float drawX;
		float baseline;
		switch (align) {
		case CENTERTOP:
			drawX = x - textWidth / 2;
			// Ascent is negative, so an ascent of -30 puts the baseline 30px below y and the top
			// of the text on y.
			baseline = y - fontMetrics.ascent;
			break;
		case LEFTBOTTOM:
			drawX = x;
			baseline = y;
			break;
		case CENTER:
		default:
			drawX = x - textWidth / 2;
			// With ascent -30 and descent 8, the baseline is y+11, which puts the middle of the
			// glyph box on y.
			baseline = y - (fontMetrics.ascent + fontMetrics.descent) / 2;
			break;
		}
		canvas.drawText(text, drawX, baseline, textPaint);
	}
}
