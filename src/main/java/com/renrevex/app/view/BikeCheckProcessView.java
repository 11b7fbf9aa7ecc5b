/*
 * Self-test progress view. It draws a centred label with the self_testing string and the current
 * percent, plus a thin bar along the bottom whose filled part grows with percent. setPercent
 * stores the value and requests a redraw, and onDraw rebuilds the label text on every draw.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.view.CTText;
import com.renrevex.app.R;

public class BikeCheckProcessView extends View {

    int lineWidth;
    Paint mLinePaint;
    CTText ctText;
    /**
     * Expected from 0 to 100; the value is used as is for both the label and the bar width.
     */
    int percent = 0;
    int processColor = Color.parseColor("#A8A8A8");
    int processBgColor = Color.parseColor("#4f5051");

    public BikeCheckProcessView(Context context) {
        super(context);
        init();
    }

    public BikeCheckProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BikeCheckProcessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPercent(int p) {
        percent = p;
        // postInvalidate is used instead of invalidate, so the percent can also be set from a
        // thread other than the UI thread.
        postInvalidate();
    }

    void init() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#4f5051"));
        mLinePaint.setStrokeWidth(DensityUtil.getUISize(4));
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Same value as the stroke width; onDraw uses it as the bar's offset from the bottom edge.
        lineWidth = DensityUtil.getUISize(4);

        ctText = new CTText();
        ctText.setTextSize(DensityUtil.getUISize(36));
        ctText.setColor(Color.WHITE);
        ctText.setAlign(CTText.Position.CENTER);

    }

    /**
     * 在尺寸发生变化的时候需要调用的方法
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Moves the label's anchor to the view's centre on each size change and refreshes its
        // measurements.
        ctText.setPoint(w / 2, h / 2);
        ctText.invalidateTextPaintAndMeasurements();
    }

    /**
     * 画自己的内容
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ctText.setText(getContext().getString(R.string.self_testing) + percent + "%");
        ctText.onDraw(canvas);

        mLinePaint.setColor(processBgColor);
        // The stroke is lineWidth thick and centred on y = height - lineWidth, so the bar spans
        // from 1.5 to 0.5 line widths above the bottom edge.
        canvas.drawLine(0, canvas.getHeight() - lineWidth, canvas.getWidth(),
                canvas.getHeight() - lineWidth, mLinePaint);

        mLinePaint.setColor(processColor);
        // The filled part is drawn in processColor over the grey track; on a 400-pixel-wide
        // canvas, percent 25 ends at x = 100.
        canvas.drawLine(0, canvas.getHeight() - lineWidth
                , canvas.getWidth() * percent / 100f,
                canvas.getHeight() - lineWidth, mLinePaint);

    }


}
