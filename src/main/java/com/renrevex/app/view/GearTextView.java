/*
 * TextView for a gear label that sets its own colour by selection state each time it draws. A
 * selected label uses the colour from android:textColor, and an unselected one uses a grey chosen
 * by daymode. When the label is selected and daymode is false, a half-transparent radial glow in
 * the text colour is painted behind the text first.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrevex.app.R;

public class GearTextView extends TextView {
    RectF ovalShadow;
    /**
     * Replaced by the android:textColor attribute when one is given; red otherwise.
     */
    int selectColor = Color.RED;
    int defaultColor = Color.parseColor("#959393");
    int defaultDayColor = Color.parseColor("#555156");
    Paint paintShdaow = new Paint();
    boolean daymode = true;

    public GearTextView(Context context) {
        super(context);
        init(null);
    }

    public GearTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GearTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        if (attrs != null) {
            // Reads android:textColor through the TextAppearance styleable and keeps it as the
            // selected colour.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextAppearance);
            selectColor = typedArray.getColor(R.styleable.TextAppearance_android_textColor, Color.RED);
            typedArray.recycle();
        }
    }

    /**
     * 在尺寸发生变化的时候需要调用的方法
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ovalShadow = getRectF(w / 2f, h / 2f, w / 2f, w / 4f);
        // The glow uses whatever text colour is current at this size change and fades to
        // transparent.
        int[] colors = new int[]{getTextColors().getDefaultColor(), 0};
        // With stops at 0 and 0.5, the colour fades out at half the radius, w/4 from the centre,
        // and CLAMP keeps everything beyond that transparent. The centre uses integer halves, so a
        // 101-pixel width puts it at x = 50.
        paintShdaow.setShader(new RadialGradient(w / 2, h / 2, w / 2f, colors
                , new float[]{0f, 0.5f}, Shader.TileMode.CLAMP));
    }


    private RectF getRectF(float centerX, float centerY, float xRadius, float yRadius) {
        return new RectF(centerX - xRadius, centerY - yRadius, centerX + xRadius, centerY + yRadius);
    }

    /**
     * 此方法传入是否选择的boolean变量。 true代表当前项被选择, false是没有选择
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Forces a redraw, because the new colour is only applied in onDraw.
        postInvalidate();
    }

    /**
     * 画自己的内容
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 通过判断当前是否是选择
        if (isSelected()) {
            // The text colour is set here on every draw, before super.onDraw paints the text with
            // it.
            setTextColor(selectColor);
            if (!daymode) {
                // The glow is drawn into an offscreen layer at alpha 128 of 255, about half
                // opacity, and restore blends that layer onto the canvas.
                canvas.saveLayerAlpha(0, 0, canvas.getWidth(),
                        canvas.getHeight(), 128, LAYER_FLAGS);
                canvas.drawPaint(paintShdaow);
                canvas.restore();
            }
        } else {
            setTextColor(daymode ? defaultDayColor : defaultColor);//如果没有选择的颜色
        }
        // The text is drawn last, over the glow.
        super.onDraw(canvas);
    }


    /**
     * Save flags for the glow layer in onDraw; as an instance field, this value is set during
     * construction, before any draw.
     */
    int LAYER_FLAGS = Canvas.MATRIX_SAVE_FLAG |
            Canvas.CLIP_SAVE_FLAG |
            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
            Canvas.CLIP_TO_LAYER_SAVE_FLAG;

}
