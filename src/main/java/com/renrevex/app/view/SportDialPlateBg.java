/*
 * Paints a circle filled with a radial gradient as a dial background, coloured by day or night
 * mode and, at night, by gear. setColor builds the gradient and caches it in mRadialGradient, and
 * onDraw only applies that cached shader. onSizeChanged, setDaymode, setGear and
 * onWindowFocusChanged all reach setColor, but only once the view has a size, so the first
 * gradient is built on the first size change.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.renrevex.app.utils.NightModeUtil;

public class SportDialPlateBg extends View {
    Paint mPaint = null;

    RadialGradient mRadialGradient;

    /**
     * Opacity passed to saveLayerAlpha; 255 is fully opaque.
     */
    int alpha = 255;

    int LAYER_FLAGS = Canvas.MATRIX_SAVE_FLAG |
            Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
            Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG;

    /**
     * Circle centre, at 0.4786 of the width and half the height.
     */
    int centerX,centerY;

    int gear;

    public SportDialPlateBg(Context context) {
        super(context);
        init();
    }

    public SportDialPlateBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SportDialPlateBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    boolean isDayMode;
    /**
     * The mode is stored even before layout; the gradient is rebuilt only once width and height
     * are positive.
     */
    void setDaymode(boolean dayMode){
        int w = getWidth();
        int h = getHeight();
        isDayMode = dayMode;
        if(w > 0 && h > 0){
            setColor(w,h);
            postInvalidate();
        }
    }

    /**
     * A gear set before layout is kept and used when onSizeChanged builds the first gradient.
     */
    public void setGear(int gear){
        this.gear = gear;
        int w = getWidth();
        int h = getHeight();
        if(w > 0 && h > 0){
            setColor(w,h);
            postInvalidate();
        }
    }

    void setColor(int w,int h){
        if(!isDayMode) {
            int centerColor, midColor, edgeColor;
            // Gears 3, 2 and 1 have their own colours; any other value, including 0, falls to the
            // last branch.
            if(gear == 3){
                centerColor = Color.parseColor("#0D4864");
                midColor = Color.parseColor("#1E1E1E");
                edgeColor = Color.parseColor("#1E1E1E");
            }else if(gear == 2){
                centerColor = Color.parseColor("#165A47");
                midColor =  Color.parseColor("#1E1E1E");
                edgeColor = Color.parseColor("#1E1E1E");
            }else if(gear == 1){
                centerColor = Color.parseColor("#443713");
                midColor = Color.parseColor("#1E1E1D");
                edgeColor = Color.parseColor("#1E1E1D");
            }else{
                centerColor = Color.parseColor("#5D280B");
                midColor = Color.parseColor("#1A1414");
                edgeColor = Color.parseColor("#1A1414");
            }
            int radio = w > h ? w : h;
            // Radius is 4/3 of the larger side and the stops end at 0.5, so the edge colour is
            // reached at 2/3 of that side and CLAMP holds it beyond; for 900 x 600 the radius is
            // 1200, the mid stop sits at 412.5 and the edge colour starts at 600.
            mRadialGradient = new RadialGradient(w / 2, h / 2, radio/1.5f*2,
                    new int[]{centerColor, midColor,edgeColor},
                    new float[]{0,0.34375f,0.5f}, Shader.TileMode.CLAMP);
        }else{
            // Day mode sizes the gradient from the width alone, holding the centre colour out to
            // about 0.117 of the radius.
            mRadialGradient = new RadialGradient(w / 2, h / 2, w/1.5f*2,
                    new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"),Color.parseColor("#DFE4EA"),Color.parseColor("#DFE4EA")},
                    new float[]{0,0.1171875f,0.34375f,0.5f}, Shader.TileMode.CLAMP);
        }
    }

    private void init() {
        mPaint = new Paint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = (int)(w * 0.4786f);
        centerY = h/2;
        setDaymode(NightModeUtil.isDayMode());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing goes into an offscreen layer that restore composites back with that alpha.
        canvas.saveLayerAlpha(0,0,canvas.getWidth(),canvas.getHeight(), alpha, LAYER_FLAGS);
        mPaint.setShader(mRadialGradient);
        // The shader is positioned in canvas coordinates, so the gradient stays centred on the
        // view middle while this circle, of radius 4/3 of the width, covers the view.
        canvas.drawCircle(centerX,centerY,canvas.getWidth()/1.5f*2,mPaint);
        canvas.restore();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-reads the mode, so a change made while the window was hidden
        // recolours the dial.
        if(hasFocus){
            if(NightModeUtil.isDayMode() != isDayMode){
                setDaymode(NightModeUtil.isDayMode());
            }
        }
    }
}
