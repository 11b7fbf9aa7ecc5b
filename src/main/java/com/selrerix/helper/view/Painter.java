/*
 * Drawing callbacks mirroring the signatures of View's onSizeChanged and onDraw.
 */
package com.selrerix.helper.view;

import android.graphics.Canvas;

public interface Painter {
	void onSizeChanged(int w, int h, int oldw, int oldh);

	void onDraw(Canvas canvas);
}
