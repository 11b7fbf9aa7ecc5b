/*
 * A custom View that stacks six Plate layers and draws them in list order, so the background is
 * painted first and the main data readout last. Setters forward data to the matching layers.
 * Battery, calorie and day mode go straight through, while speed and gear are animated over 500 ms
 * on a decelerating curve, with each frame requesting a redraw. onSizeChanged fixes the centre and
 * hands it to every layer before the layers lay themselves out. While onStartAnim is set, onDraw
 * draws all layers through a camera-tilted canvas.
 */
package com.renrevex.app.view.sportdialplate;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renrevex.app.biz.UserBiz;

import java.util.ArrayList;
import java.util.List;

public class SportDialPlate extends View {
	private Context context;
	Bg bg;
	Battery battery;
	LabelInfo labelinfo;
	List<Plate> plates = new ArrayList<Plate>();
	DialDataView mDialDataView;
	WorkOutDataView mWorkOutDataView;
	/**
	 * The last settled gear; aimGear holds the target of the running animation.
	 */
	int gear = 0;
	int aimGear;
	ValueAnimator gearAnim;
	GearView mGearView;
	boolean daymode;
	ValueAnimator startSpeedAnim;
	float startAnimProcess;
	ValueAnimator startValueAnim;
	private boolean onStartAnim;
	int centerX;

	int centerY;
	ValueAnimator DataAnim;
	/**
	 * The speed value currently shown; each new speed animation starts from it.
	 */
	float currentData;

	public SportDialPlate(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SportDialPlate(Context context) {
		super(context);
		init(context);
	}

	public SportDialPlate(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setDaymode(boolean daymode) {
		this.daymode = daymode;
		for (Plate plate : plates) {
			plate.setDaymode(daymode);
		}
	}

	public void setBattery(int battery) {
		this.battery.setBattery(battery);
		this.labelinfo.setBattery(battery);
		// postInvalidate may be called off the UI thread.
		postInvalidate();
	}

	public void setCalorie(int calorie) {
		// Unlike setBattery, this requests no redraw, so the new figure appears on the next one.
		this.mWorkOutDataView.setCalorie(calorie);
	}

	public void setCrank(float crankRatio) {
	}

	public void setSpeed(float speed) {
		setMainData(speed);
	}

	public void setMainData(float speed) {
		if (DataAnim != null) {
			DataAnim.cancel();
		}
		// currentData is updated every frame, so a new value starts from whatever is on screen
		// even in mid-animation.
		DataAnim = ValueAnimator.ofFloat(currentData, speed);
		DataAnim.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				currentData = (Float) animation.getAnimatedValue();

				// The unit is re-read from the current user on every frame. "mile" gives mi/h, and
				// any other value or null gives km/h.
				if (UserBiz.getCurrentUser().getUint_distance() != null
						&& UserBiz.getCurrentUser().getUint_distance()
								.equals("mile")) {
					mDialDataView.setUnit("mi/h");
				} else {
					mDialDataView.setUnit("km/h");
				}
				mDialDataView.setData(currentData);
                postInvalidate();
			}
		});
		
		DataAnim.setInterpolator(new DecelerateInterpolator());
		DataAnim.setDuration(500);
		DataAnim.start();
	}

	public void setGear(int gear) {
		// The animation runs from the gear on screen to the target, a running one being cancelled
		// first. this.gear changes only when it finishes.
		this.aimGear = gear;
		float from = gearAnim != null && gearAnim.isRunning() ? (Float) gearAnim.getAnimatedValue() : this.gear;
		if (gearAnim != null) {
			gearAnim.cancel();
		}
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(from,
				this.aimGear);
		gearAnim = valueAnimator;
		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float frac = animation.getAnimatedFraction();
				float cGear = (float) animation.getAnimatedValue();

				// On the last frame the plates get the settled integer gear. Before that, they
				// receive the interpolated gear value through setAnimatedFraction, not a 0 to 1
				// fraction.
				if (frac >= 1) {
					SportDialPlate.this.gear = aimGear;
					for (Plate plate : plates) {
						plate.setGear(SportDialPlate.this.gear);
					}
				} else {
					for (Plate plate : plates) {
						plate.setAnimatedFraction(cGear);
					}
				}
				postInvalidate();
			}
		});
		valueAnimator.setInterpolator(new DecelerateInterpolator());
		valueAnimator.setDuration(500);
		valueAnimator.start();
	}

	public int getGear() {
		return this.gear;
	}

	private void init(Context context) {
		this.context = context;
		this.bg = new Bg();
		this.battery = new Battery();
		this.mGearView = new GearView();
		this.labelinfo = new LabelInfo(this.context);
		this.mWorkOutDataView = new WorkOutDataView(getContext());
		this.mDialDataView = new DialDataView(getContext());
		// List order is draw order, so later plates paint over earlier ones.
		plates.add(bg);
		plates.add(battery);
		plates.add(mGearView);
		plates.add(labelinfo);
		plates.add(mWorkOutDataView);
		plates.add(mDialDataView);
	}
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The centre sits at half the width in portrait and at 0.4786 of it otherwise. For
		// example, a 1000 px wide landscape view gets centerX 478.
		double centerXratio = bg.isPortrait() ? 0.5D : 0.4786f;
		centerX = (int) (w * centerXratio);
		centerY = h / 2;
		for (Plate plate : plates) {
			// The centre must be set first, because plates build their geometry from it in
			// onSizeChanged.
			plate.setCenter(centerX, centerY);
			plate.onSizeChanged(w, h, oldw, oldh);
			// Passes the current gear so that each layer starts in the state matching it.
			plate.setAnimatedFraction(gear);
		}
	}

	float startAnimAngle = 30;
	private Matrix mMatrix = new Matrix();
	private Camera mCamera = new Camera();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (onStartAnim) {
			canvas.save();
			rotateCanvas(canvas, startAnimAngle);
			for (Plate plate : plates) {
				plate.onDraw(canvas);
			}
			canvas.restore();
		} else {
			for (Plate plate : plates) {
				plate.onDraw(canvas);
			}
		}
	}

	private void rotateCanvas(Canvas canvas, float angle) {
		mMatrix.reset();
		mCamera.save();
		// Moves the scene away from the camera by height*angle²/1800 as the angle grows. At 30
		// degrees this is half the view's height.
		float translateZ = getHeight() * (0.00055555555f * angle * angle);
		mCamera.translate(0, 0, translateZ);
		mCamera.rotateX(0);
		mCamera.rotateY(angle);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		// The pre- and post-translations make the rotation pivot about the view's centre instead
		// of its top-left corner.
		mMatrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
		mMatrix.postTranslate(getWidth() / 2, getHeight() / 2);
		canvas.concat(mMatrix);
	}

}
