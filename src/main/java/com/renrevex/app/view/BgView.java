/*
 * RelativeLayout that fills its background with a two-colour radial gradient, centred at set
 * fractions of its width and height. The shader is rebuilt in refresh, which runs on each size
 * change and in both ratio setters; the setters then invalidate the view.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renrevex.app.R;

public class BgView extends RelativeLayout {
    Paint mPaint;
    /**
     * Only the two-argument constructor reads these from attributes, with a default of 0.5, the
     * centre. The other constructors leave both at 0, which puts the centre at the top-left
     * corner.
     */
    float centerYRatio = 0f;
    float centerXRatio = 0f;

    public BgView(Context context) {
        super(context);
        init();
    }

    public BgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BgView);
        centerYRatio = array.getFloat(R.styleable.BgView_centerYRatio, 0.5f);
        centerXRatio = array.getFloat(R.styleable.BgView_centerXRatio, 0.5f);
        array.recycle();

        init();
    }

    public BgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    void init() {
        // Layouts skip onDraw unless this flag is cleared, so without it the gradient would not
        // show.
        setWillNotDraw(false);
        mPaint = new Paint();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh(w, h);
    }

    private void refresh(int w, int h) {
        // Skipped until the view has a size: before layout the width and height are 0, and a
        // RadialGradient needs a radius above 0.
        if (w > 0 && h > 0) {
            // The radius is the shorter side divided by 1.5, so a 300 by 600 view gets 200; beyond
            // that, CLAMP keeps the darker colour.
            int radius = w > h ? h : w;
            int[] colors = new int[]{Color.parseColor("#484B4D")
                    , Color.parseColor("#1E1E1E")};
            mPaint.setShader(new RadialGradient(w * centerXRatio,
                    h * centerYRatio, radius / 1.5f, colors
                    , null
                    , Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPaint(mPaint);
        super.onDraw(canvas);

    }


    public void setCenterYRatio(float centerYRatio) {
        this.centerYRatio = centerYRatio;
        // This uses the current size, which is 0 before layout, so a ratio set that early takes
        // effect at the first onSizeChanged.
        refresh(getWidth(), getHeight());
        invalidate();
    }

    public void setCenterXRatio(float centerXRatio) {
        this.centerXRatio = centerXRatio;
        refresh(getWidth(), getHeight());
        invalidate();
    }
}
