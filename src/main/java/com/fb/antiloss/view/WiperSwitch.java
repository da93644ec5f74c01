/*
 * A toggle switch drawn from three bitmaps: an on track, an off track and a thumb. The touch
 * handler follows the finger in currentX while sliding. On release it either flips the state (a
 * tap with no move) or snaps to the half under the finger, then notifies the listener. onDraw
 * picks the track and the thumb position from sliding, currentX and checked. The view always
 * measures to the on bitmap's size.
 */
package com.fb.antiloss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fb.antiloss.util.DisplayUtil;
import com.fb.antiloss.util.ImageUtil;
import com.fb.antiloss.util.Logger;
import com.polonordadeste.valuatracker.R;

/**
 * 开关控件。
 *
 */
public class WiperSwitch extends View implements View.OnTouchListener {

	/** 手指按下X坐标 **/
	private float touchDownX;
	/** 当前x坐标 **/
	private float currentX;
	 /**正在The slide滑块.  */ 
    private boolean sliding = false;
    private boolean animating = false;
	private boolean checked = false;
	
	/**
	 * Set on down and cleared by the first move, so on up it tells a tap from a drag.
	 */
	private boolean tapping = false;
	/**开关打开的Bitmap  */ 
	private Bitmap onBitmap;
	private Bitmap offBitmap;
	/**
	 * Decoded from the same drawable as onBitmap; only its width is used, as the midpoint while
	 * sliding.
	 */
	private Bitmap sizeBitmap;
	private Bitmap pointBitmap;
	/**
	 * The inset in pixels that keeps the thumb off the left and top edges.
	 */
	private int edgeOffset;
	private OnChangedListener changedListener;
	private String tag = WiperSwitch.class.getSimpleName();

	public WiperSwitch(Context context) {
		super(context);
		init(context);
	}

	public WiperSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		// The density is truncated: 1.5 gives 1, 3.0 gives 3.
		edgeOffset = (int) DisplayUtil.getDensity(context);
		currentX = edgeOffset;
		Drawable bg_on = getResources().getDrawable(R.drawable.switch_on_bg);
		Drawable bg_off = getResources().getDrawable(R.drawable.switch_off_bg);
		Drawable bg_point = getResources()
				.getDrawable(R.drawable.switch_point_bg);
		sizeBitmap = ImageUtil.drawableToBitmap(bg_on);
		Logger.info(tag,"bg_on 宽度为 :  "+sizeBitmap.getWidth());
		onBitmap = ImageUtil.drawableToBitmap(bg_on);
		offBitmap = ImageUtil.drawableToBitmap(bg_off);
		pointBitmap = ImageUtil.drawableToBitmap(bg_point);
		this.setOnTouchListener(this);
		this.setWillNotDraw(false);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		Logger.info(tag, "---------onDraw-----");
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		if (sliding) {
			// While sliding, the track switches at half the width; with width 101, 101/2 = 50, so
			// currentX 49 shows off and 50 shows on.
			if (currentX < sizeBitmap.getWidth() / 2) {
				canvas.drawBitmap(offBitmap, matrix, paint);// 画出关闭时的背景
			} else {
				canvas.drawBitmap(onBitmap, matrix, paint);// 画出打开时的背景
			}
		} else {
			// At rest, off shows only when currentX equals edgeOffset exactly, as set by
			// setChecked(false) or a release on the left half.
			if (currentX == edgeOffset)
				canvas.drawBitmap(offBitmap, matrix, paint);// 画出退到左边时的背景
			else
				canvas.drawBitmap(onBitmap, matrix, paint);// 画出默认开关打开的背景
		}
		float x = 0;
		if (sliding) {
			Logger.info(tag, "正在滑动------------");
			// The thumb is centred under the finger, and past the track's end it stays at the end.
			if (currentX >= onBitmap.getWidth())
				x = onBitmap.getWidth() - pointBitmap.getWidth() / 2;
			else
				x = currentX - pointBitmap.getWidth() / 2;
		} else {
			Logger.info(tag, "-----停止滑动------------");
			// With width 100, thumb 40 and offset 2, checked gives x = 60, which the clamp below
			// lowers to 58.
			if (checked)
				x = onBitmap.getWidth() - pointBitmap.getWidth();
			else
				x = edgeOffset;
		}
		// 开光右端距离小灰块边缘的距离
		int right_edge = onBitmap.getWidth() - pointBitmap.getWidth()
				- edgeOffset;
		// 边界判断
		if (x < 0) {
			// A negative x snaps to edgeOffset; for example, a finger at 5 with a 40-wide thumb
			// gives -15 and then 2.
			x = edgeOffset;
		} else if (x > right_edge) {
			x = right_edge;
		}
		canvas.drawBitmap(pointBitmap, x, edgeOffset, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so layout parameters cannot resize the switch.
		setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 通知父控件不要拦截touch事件
		getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下事件
			tapping = true;
			// 按下位置在背景之外时不处理
			if (event.getX() > offBitmap.getWidth() || event.getY() > offBitmap.getHeight())
				return false;
			sliding = true;
			touchDownX = event.getX();
			currentX = touchDownX;
			break;
		case MotionEvent.ACTION_MOVE:// 拖动事件
			tapping = false;
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:// 抬起事件
			if (tapping) {
				// A tap leaves sliding true, so the next draw places the thumb from the currentX
				// that setChecked wrote.
				setChecked(!checked);
			}
			else 
			{
				sliding = false;
				// With width 100, thumb 40 and offset 2, a release at x = 50 checks the switch and
				// parks currentX at 58.
				if (event.getX() >= onBitmap.getWidth() / 2) {
					checked = true;
					currentX = onBitmap.getWidth() - pointBitmap.getWidth() - edgeOffset;
				} else {
					checked = false;
					currentX = edgeOffset;
				}
			}
			// The listener fires on every release, tap or drag, even if the state did not change.
			if(changedListener!=null)
			{
				changedListener.onChanged(this, checked);
				Logger.info(tag,"抬起是否为关闭状态: "+checked);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
            // On cancel the switch settles just as on a drag release, whatever tapping holds.
            sliding = false;
            // Like release, cancel settles on the half of the track under the finger.
            if (event.getX() >= onBitmap.getWidth() / 2) {
                checked = true;
                currentX =  (onBitmap.getWidth() - pointBitmap.getWidth() - edgeOffset);
            } else {
            	checked = false;
                currentX =  edgeOffset;
            }

            if (changedListener != null) {
            	Logger.error(tag, "touch事件完成时状态  ："+checked);
                changedListener.onChanged(this, checked);
            }
            break;    
		}
		// Every handled event redraws the switch.
		invalidate();
		return true;
	}
	
	
	
    public void setChecked(boolean on) {  
        if (on) {  
        	// Any currentX other than edgeOffset shows the on track at rest. Unlike a touch, this
        	// call does not notify the listener.
        	currentX  = offBitmap.getWidth() - edgeOffset;
        } else {
        	currentX = edgeOffset;
        }  
        this.checked = on;  
        invalidate();  
    }  
	
    public void setOnChangedListener(OnChangedListener listener) {  
        changedListener = listener;  
    }  
	
	/**
	 * Receives the switch and its state after each completed touch.
	 */
	public interface OnChangedListener
	{
		void onChanged(WiperSwitch switchView,boolean checkState);
	}


}
