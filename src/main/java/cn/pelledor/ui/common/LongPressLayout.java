/*
 * Linear layout that detects clicks itself: on finger-up it measures how long the press lasted and
 * posts either a long click or a normal click on itself after a short delay.
 */
package cn.pelledor.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.Calendar;

public class LongPressLayout extends LinearLayout {

	/**
	 * Fixed pixel distance a finger may drift before the touch counts as a move.
	 */
	private static final int TOUCH_SLOP = 20;
	private int mLastMotionX, mLastMotionY;
	private boolean isMoved;
	private long last = 0;

	public LongPressLayout(Context context) {
		super(context);
	}

	public LongPressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public LongPressLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Never calls super, so child views get no touch events, and always returns true so the whole
	 * gesture stays here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			isMoved = false;
			last = Calendar.getInstance().getTimeInMillis();
			removeCallbacks(mLongPressRunnable);
			removeCallbacks(mSinglePressRunnable);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isMoved) {
				if (Math.abs(mLastMotionX - x) > TOUCH_SLOP
						|| Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
					isMoved = true;
					removeCallbacks(mLongPressRunnable);
					removeCallbacks(mSinglePressRunnable);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			long current = Calendar.getInstance().getTimeInMillis();
			// With a 500 ms long-press timeout the cut-off is 300 ms and the long click is posted
			// 10 ms later; with a 64 ms pressed duration a short tap posts after 1 ms, since the
			// division is integer.
			if (current - last >= ViewConfiguration.getLongPressTimeout()*3/5) {//长按
				LongPressLayout.this.postDelayed(mLongPressRunnable,ViewConfiguration.getLongPressTimeout()/50);
			}else{
				// 点击
				LongPressLayout.this.postDelayed(mSinglePressRunnable,ViewConfiguration.getPressedStateDuration()/50);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			LongPressLayout.this.performLongClick();
		}
	};

	private Runnable mSinglePressRunnable = new Runnable() {
		@Override
		public void run() {
			LongPressLayout.this.performClick();
		}
	};
}
