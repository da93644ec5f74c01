/*
 * Clips an ImageView's drawable to a shape that subclasses supply. onDraw draws the drawable into
 * an offscreen layer the size of the view, then draws the subclass mask over it with DST_IN, so
 * only drawable pixels under opaque mask pixels survive. The mask is built lazily on the first
 * draw and then cached, and the paint is created once and reused.
 */
package com.fb.antiloss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * 遮罩ImageView基类
 *
 */
public abstract class MaskedImageView extends ImageView {
	
	/**
	 * DST_IN keeps the destination (the drawable) and scales its alpha by the source (the mask)
	 * alpha, ignoring the mask's colour.
	 */
	private static final Xfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	
	/**
	 * Rebuilt only when null or recycled, so it keeps the size the view had when it was first
	 * created.
	 */
	private Bitmap cachedMask;
	
	private Paint paint;
	
	public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskedImageView(Context context) {
		super(context);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // With no drawable, the view only logs and draws nothing.
        if (drawable == null) {
            Log.e("TEST","drawable == null");
        }else{
            // The count before the layer, so a failed draw can still drop the layer it saved.
            int saveCount = canvas.getSaveCount();
            try {
                if (this.paint == null) {
                    this.paint = new Paint();
                    this.paint.setFilterBitmap(false);
                    this.paint.setXfermode(maskXfermode);
                }
                // The layer isolates the compositing, so DST_IN cuts only this view's pixels and
                // not what the canvas already holds beneath; restoring the layer merges the result
                // back.
                int layerSaveCount = canvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                // Bounds are reset to the full view size on every frame, so the drawable is
                // stretched to the view and the ImageView scale type has no effect here.
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(canvas);
                // The mask must come after the drawable, because DST_IN acts on whatever is
                // already in the layer.
                if (this.cachedMask == null || this.cachedMask.isRecycled()) {
                    this.cachedMask = createMask();
                }
                canvas.drawBitmap(this.cachedMask, 0.0F, 0.0F, this.paint);
                canvas.restoreToCount(layerSaveCount);
            } catch (Exception e) {
                // Any exception during drawing is swallowed, so that frame draws nothing from this
                // view; the canvas is restored to its state before the layer.
                canvas.restoreToCount(saveCount);
            }
        }
    }
	
	/**
	 * 生成mask的bitmap
	 * 
	 * @return Bitmap
	 */
    public abstract Bitmap createMask();
}
