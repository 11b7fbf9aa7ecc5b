/*
 * Produces a frosted-glass image of a view. blurBg draws the view, with the window background
 * under it, into a bitmap shrunk by scale. boxBlur then blurs that bitmap in place, and the bitmap
 * is set on the target. boxBlur runs blurLines twice per direction. Each call averages rows and
 * writes them transposed, so the next call works on columns.
 */
package com.selrerix.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 毛玻璃背景:把一个View缩小绘制到Bitmap,模糊后设置到ImageView上
 */
public class BlurTool {

	/**
	 * @param activity 取窗口背景,垫在source下面(source本身透明时不至于模糊成透明)
	 * @param source   被模糊的View,须已完成布局
	 * @param target   显示模糊结果的ImageView
	 * @param scale    缩小倍数(>=1),越大越快越模糊
	 * @param radius   模糊半径(缩小后的像素)
	 */
	public static void blurBg(Activity activity, View source, ImageView target, int scale, int radius) {
		if (source == null || target == null) {
			return;
		}
		if (scale < 1) {
			scale = 1;
		}
		// Integer division drops the remainder, so a 1080x1920 view at scale 4 gives a 270x480
		// bitmap.
		int width = source.getWidth() / scale;
		int height = source.getHeight() / scale;
		if (width <= 0 || height <= 0) {
			return;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scaling the canvas lets the background and the view draw at full size while landing on
		// the smaller bitmap.
		canvas.scale(1f / scale, 1f / scale);
		if (activity != null && activity.getWindow() != null) {
			Drawable windowBg = activity.getWindow().getDecorView().getBackground();
			if (windowBg != null) {
				windowBg.setBounds(0, 0, source.getWidth(), source.getHeight());
				windowBg.draw(canvas);
			}
		}
		source.draw(canvas);

		boxBlur(bitmap, radius);
		target.setImageBitmap(bitmap);
	}

	/**
	 * 横竖各做两遍盒式模糊,效果接近高斯模糊
	 */
	static void boxBlur(Bitmap bitmap, int radius) {
		if (radius < 1) {
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			blurLines(pixels, tmp, w, h, radius);
			// The first call writes tmp as a transposed image h pixels wide. The second call
			// averages its rows, which are the original columns, and transposes back, so pixels is
			// upright again after each pass.
			blurLines(tmp, pixels, h, w, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * 对src的每一行做滑动窗口平均,结果转置写入dst(dst的宽为h),两次调用即完成横竖两个方向
	 */
	private static void blurLines(int[] src, int[] dst, int w, int h, int radius) {
		int div = radius * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -radius; i <= radius; i++) {
				// Fills the window for x=0. Edge pixels repeat through clamp, so with radius 2 the
				// window holds indices 0,0,0,1,2 and div is 5.
				int c = src[row + clamp(i, w)];
				sa += c >>> 24;
				sr += (c >> 16) & 0xff;
				sg += (c >> 8) & 0xff;
				sb += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Writes the average, then slides the window by adding pixel x+radius+1 and
				// removing pixel x-radius. Integer division truncates each channel.
				dst[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				int in = src[row + clamp(x + radius + 1, w)];
				int out = src[row + clamp(x - radius, w)];
				sa += (in >>> 24) - (out >>> 24);
				sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				sb += (in & 0xff) - (out & 0xff);
			}
		}
	}

	private static int clamp(int i, int max) {
		return i < 0 ? 0 : (i >= max ? max - 1 : i);
	}
}
