/*
 * Supplies a circular mask for the masked image base class: createMask paints an anti-aliased oval
 * that fills the view's current width and height into a new ARGB bitmap, and the base class keeps
 * only the image pixels under that oval.
 */
package com.fb.antiloss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * 圆形ImageView
 */
public class CircularImage extends MaskedImageView {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMask() {
        int w = getWidth();
        int h = getHeight();

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Only the mask's alpha matters under the base class's DST_IN mode, so the green colour
        // never shows.
        paint.setColor(Color.GREEN);
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        return bm;
    }

}
