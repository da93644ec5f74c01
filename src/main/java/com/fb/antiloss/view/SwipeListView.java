package com.fb.antiloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可左滑显示右侧删除区的列表。
 *
 * Each row is a horizontal layout whose left part fills the row and whose right part, as wide as
 * getRightViewWidth, sits beside it off-screen. Dragging a row to the left scrolls the row view to
 * show the right part; on release it snaps open past half the width, shut otherwise. A touch
 * outside the open right part closes it and is used up by that. Only a horizontal drag beyond the
 * touch slop is taken from the rows, so taps still reach the item click and the right part's own
 * click listener.
 */
public class SwipeListView extends ListView {

	/** 右侧区域宽度 (80dp) **/
	private int rightViewWidth;
	private int touchSlop;
	private float downX;
	private float downY;
	/** 手指按下的行 **/
	private View touchedRow;
	/** 当前打开的行 **/
	private View openedRow;
	/** 手指按下时该行已滑开的距离 **/
	private int downScrollX;
	private boolean swiping = false;
	/** 本次触摸只用来关闭打开的行 **/
	private boolean closingTouch = false;

	public SwipeListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Converts 80dp to pixels, rounded: density 2.0 gives 160, and 1.5 gives 120.
		rightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/**
	 * Left margin for a row's right part; it starts right where the full-width left part ends.
	 */
	public int getLeftMargin() {
		return 0;
	}

	/**
	 * 关闭滑开的行。
	 */
	public void hideRightView(View row, int width) {
		row.scrollTo(Math.max(0, row.getScrollX() - width), 0);
		if (row == openedRow) {
			openedRow = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			closingTouch = false;
			int position = pointToPosition((int) downX, (int) downY);
			// pointToPosition gives an adapter position and getChildAt takes a child index; for
			// example, position 12 with 10 first visible is child 2.
			touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			downScrollX = touchedRow == null ? 0 : touchedRow.getScrollX();
			// A row the list has dropped (e.g. its adapter set again after a delete) is no longer open.
			if (openedRow != null && openedRow.getParent() != this) {
				openedRow = null;
			}
			// A touch anywhere but on the open right part closes it.
			if (openedRow != null && (touchedRow != openedRow || downX < getWidth() - rightViewWidth)) {
				hideRightView(openedRow, rightViewWidth);
				closingTouch = true;
				// Intercepting sends the rest of the gesture to onTouchEvent, where closingTouch
				// uses it up until up or cancel.
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isHorizontalDrag(ev)) {
				swiping = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (closingTouch) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				closingTouch = false;
			}
			return true;
		}
		// Checked here too: when no row took the down, moves come straight here without
		// onInterceptTouchEvent.
		if (action == MotionEvent.ACTION_MOVE && !swiping && isHorizontalDrag(ev)) {
			swiping = true;
			// The list saw the down: cancel its pending tap and press.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			// For example, an open row (160) dragged 60 px to the right gives 100; the result is
			// clamped to 0..rightViewWidth.
			int x = downScrollX + (int) (downX - ev.getX());
			touchedRow.scrollTo(Math.max(0, Math.min(rightViewWidth, x)), 0);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			// More than half opens the row: with width 160 it opens at 81 and shuts at 80.
			if (touchedRow.getScrollX() > rightViewWidth / 2) {
				touchedRow.scrollTo(rightViewWidth, 0);
				openedRow = touchedRow;
			} else {
				hideRightView(touchedRow, rightViewWidth);
			}
		}
		return true;
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		return touchedRow != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}
}
