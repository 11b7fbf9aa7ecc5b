// Stand-in for the customised zxing Android capture screen (a fork, not served); the camera is a device, so frames are handed in by the host through onCameraFrame(Bitmap) and decoded with zxing core.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Lays out getLayoutId() and decodes camera frames. A frame is decoded only while the screen is
 * resumed and scanning; after a code is found scanning pauses until restartPreviewAfterDelay.
 */
public abstract class CaptureActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MultiFormatReader reader = new MultiFormatReader();
	private ViewfinderView viewfinderView;
	private boolean resumed;
	private volatile boolean scanning = true;

	private final Runnable restartPreview = new Runnable() {
		@Override
		public void run() {
			scanning = true;
			if (viewfinderView != null)
				viewfinderView.invalidate();
		}
	};

	protected abstract int getLayoutId();

	protected abstract ViewfinderView findViewFinderView();

	/** The camera preview surface; no camera draws on it here. */
	protected abstract SurfaceView findPreviewView();

	/** Called on the main thread with the decoded code and the frame it came from. */
	protected abstract void onScaned(Result rawResult, Bitmap barcodeBitmap);

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(getLayoutId());
		viewfinderView = findViewFinderView();

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// SCAN_MODE=QR_CODE_MODE limits decoding to QR codes, as the zxing intents do.
		if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE")))
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(restartPreview);
		super.onDestroy();
	}

	/**
	 * Host-side hook: one camera frame (already upright). Returns true when a code was found; the
	 * result then goes to onScaned on the main thread and scanning pauses.
	 * Frames arriving while paused or not resumed are dropped.
	 */
	public boolean onCameraFrame(Bitmap frame) {
		// The zxing Android app's CaptureActivity opens the camera itself and decodes preview
		// frames on its own decode thread; here decoding runs on whatever thread calls this
		// method, and nothing is scanned until the host calls it.
		if (frame == null || !resumed || !scanning)
			return false;
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		final Result result;
		synchronized (reader) {
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(width, height, pixels))));
			} catch (ReaderException e) {
				return false;
			} finally {
				reader.reset();
			}
		}
		scanning = false;
		final Bitmap barcode = frame;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			onScaned(result, barcode);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed())
						onScaned(result, barcode);
				}
			});
		}
		return true;
	}

	/** Resumes decoding frames after delayMS. */
	public void restartPreviewAfterDelay(long delayMS) {
		// In zxing this restarts the camera preview through its handler; here it only lets
		// onCameraFrame decode again.
		handler.removeCallbacks(restartPreview);
		handler.postDelayed(restartPreview, delayMS);
	}
}
