/*
 * Animates a blue rectangle on a red background that swings about the Y axis from 45 to 0 degrees
 * while sliding from a quarter of the width back to the left edge. startAnim drives angle and per
 * from one ValueAnimator. On each frame, onDraw translates by per and rotates by angle through
 * rotateCanvas. onDraw2 draws the same rotation without the slide.
 */
package com.renrevex.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TestView extends View {
    Paint paint = new Paint();

    float angle = 45;
    float per = 0;

    Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();

    ValueAnimator speedAnim;

    public TestView(Context context) {
        super(context);
    }

    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnim(){
        // Cancelling first stops an earlier run from writing angle and per alongside the new one.
        if(speedAnim != null){
            speedAnim.cancel();
        }
        speedAnim = ValueAnimator.ofFloat(45,0);
        speedAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float)animation.getAnimatedValue();
                // per is the animation fraction, rising from 0 to 1 as angle falls from 45 to 0.
                per = animation.getAnimatedFraction();
                postInvalidate();
            }
        });
        speedAnim.setDuration(2000);
        speedAnim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.RED);

        canvas.save();
        // Offset is width × (0.25 - 0.25 × per): a quarter of the width at the start, an eighth at
        // per 0.5, and 0 at the end.
        canvas.translate(canvas.getWidth()*((-0.25f)*per + 0.25f),0);
        rotateCanvas(canvas);
        paint.setColor(Color.BLUE);
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);
        canvas.restore();
    }

    protected void onDraw2(Canvas canvas) {
        canvas.drawColor(Color.RED);

        canvas.save();
        rotateCanvas(canvas);
        paint.setColor(Color.BLUE);
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);
        canvas.restore();
    }

    private void rotateCanvas(Canvas canvas) {
        mMatrix.reset();

        // Saving and restoring the camera means each frame starts from an unrotated camera.
        mCamera.save();
        mCamera.rotateX(0);
        mCamera.rotateY(angle);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        // Moving the vertical middle to y = 0 before the rotation and back afterwards makes the
        // turn pivot on the midpoint of the left edge instead of the top-left corner.
        mMatrix.preTranslate(0, -getHeight() / 2);
        mMatrix.postTranslate(0, getHeight() / 2);
        canvas.concat(mMatrix);
    }
}
