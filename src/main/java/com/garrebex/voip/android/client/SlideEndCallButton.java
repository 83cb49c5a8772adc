/*
 * Slide-to-end-call control built on a seek bar. A drag must start on the thumb, and releasing
 * above progress 95 ends the call. Releasing lower snaps the thumb back and restores the title
 * that dragging cleared. `setThumb` and `setTitleView` must both have been called before touches
 * arrive, since the touch and title code use what they store.
 */
package com.garrebex.voip.android.client;

import app.dialer.ActionCallback;
import app.dialer.CallControl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

public class SlideEndCallButton extends SeekBar 
	implements CallControl {
	/**
	 * Kept for the touch-down hit test, since only a touch that starts on the thumb may begin a
	 * slide.
	 */
	private Drawable thumbDrawable;
	private TextView titleView;
	
	private ActionCallback endCallListener;
	private CharSequence title;
	/**
	 * Tracks whether the title text is showing, so `hideTitle` clears it only once per drag.
	 */
	private boolean titleShown;

	private void hideTitle() {
		if (titleShown) {
			titleView.setText(null);
		}
		titleShown = false;
	}

	private void notifyEndCall() {
		if (endCallListener != null) {
			endCallListener.onEndCall();
		}
	}

	private void showTitle() {
		titleView.setText(title);
		titleShown = true;
	}

	@Override
	public void endCall() {
		setProgress(100);
		notifyEndCall();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning false on a touch-down outside the thumb rejects the gesture, so the view
			// gets none of its later events.
			if (!thumbDrawable.getBounds().contains((int)event.getX(), (int)event.getY())) {
				return false;
			} else {
				super.onTouchEvent(event);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// For example, releasing at 96 jumps to 100 and ends the call, while releasing at 95
			// resets to 0 and shows the title again.
			if (getProgress() > 95) {
				setProgress(100);
				notifyEndCall();
			} else {
				setProgress(0);
				showTitle();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			hideTitle();
			super.onTouchEvent(event);
		} else {
			super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void setOnEndCallListener(ActionCallback listener) {
		endCallListener = listener;		
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		thumbDrawable = thumb;
		// Zero offset keeps the thumb's drawn position consistent with the bounds tested on
		// touch-down.
		setThumbOffset(0);
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
		// The view's current text is remembered as the title to restore after a failed slide.
		title = titleView.getText();
		titleShown = true;
	}

	public SlideEndCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideEndCallButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
