/*
 * Crops a bitmap into a circle for Picasso, with an optional gray ring drawn on top. transform
 * passes the source to getCircleBm along with the frame flag chosen at construction. key combines
 * aimSize and the frame flag, so Picasso caches framed and unframed results of different sizes
 * separately. aimSize feeds only the cache key and never the drawing. The source bitmap is always
 * recycled before a result is returned.
 */
package com.renrevex.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;
import com.renrevex.app.APP;
import com.renrevex.app.R;

public class AvatorTransform implements Transformation {
    Matrix matrix;
    boolean withFrame = true;
    private final int aimSize;

    public AvatorTransform(int aimSize) {
        this.aimSize = aimSize;
        matrix = new Matrix();
    }


    public AvatorTransform(int aimSize, boolean withFrame) {
        this.withFrame = withFrame;
        this.aimSize = aimSize;
        matrix = new Matrix();
    }

    @Override
    public Bitmap transform(Bitmap oBm) {
        return getCircleBm(oBm, withFrame);
    }

    @Override
    public String key() {
        // Example: aimSize 96 with the frame gives "circle96frame", and without it gives
        // "circle96".
        return "circle" + aimSize + (withFrame ? "frame" : "");
    }


    public Bitmap getCircleBm(Bitmap bm, boolean hasBorder) {

        if (bm == null || bm.getConfig() == null) {
            // fall back to the app logo when the source bitmap is unusable
            Bitmap logo = BitmapFactory.decodeResource(APP.getAppContext().getResources(), R.drawable.logo_qicycle);
            if (bm != null) {
                bm.recycle();
            }
            return logo;
        }

        // The output is a square whose side is the shorter edge. The clamped shader starts at the
        // origin, so a 200x300 source gives a 200x200 circle cut from its top 200 rows.
        int size = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, bm.getConfig());
        Canvas c = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        if (hasBorder) {
            // With a stroke 2 wide centred on radius r-1, the ring covers r-2 to r and stays
            // inside the bitmap edge.
            float inset = 1;
            c.drawCircle(r, r, r - inset, paint);
            paint.setColor(Color.parseColor("#79797b"));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(null);
            c.drawCircle(r, r, r - inset, paint);
        } else {
            c.drawCircle(r, r, r, paint);
        }
        // Picasso requires the input to be recycled when a transformation returns a different
        // bitmap.
        bm.recycle();

        return result;
    }

}
