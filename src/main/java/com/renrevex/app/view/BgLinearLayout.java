/*
 * LinearLayout that paints a centred radial gradient of six greys under its children, light at the
 * centre and near black at the edge. The gradient is rebuilt on each size change to fit the new
 * bounds.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BgLinearLayout extends LinearLayout {
    Paint mPaint;

    public BgLinearLayout(Context context) {
        super(context);
        init();
    }

    public BgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BgLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    void init() {
        // A LinearLayout skips onDraw by default, and without this call the gradient would never
        // be painted.
        setWillNotDraw(false);
        mPaint = new Paint();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] colors = new int[]{Color.parseColor("#4A4C4F"), Color.parseColor("#3F4143"), Color.parseColor("#2F3031"),
                Color.parseColor("#262627"), Color.parseColor("#202021"), Color.parseColor("#171717")};
        // The radius is half the width. With null positions the six colours are spread evenly, and
        // CLAMP fills everything beyond the radius with the last colour, so a tall view is darkest
        // at top and bottom.
        mPaint.setShader(new RadialGradient(w / 2f,
                h / 2f, w / 2f, colors
                , null
                , Shader.TileMode.CLAMP));

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient is drawn first, so super.onDraw and the children paint over it.
        canvas.drawPaint(mPaint);
        super.onDraw(canvas);

    }
}
