package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;

/**
 * Zone whose only gesture is a tap, which onTapped() hands to the listener; a zone that is not
 * interactive leaves the touch to the page.
 */
abstract class TapZoneView extends ZoneView {

	public TapZoneView(Context context) {
		super(context);
	}

	/** Tells the listener of the tap. */
	protected abstract void onTapped();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new TapGestureListener();
	}

	class TapGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return ((PageElementVO) getData()).interactive;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onTapped();
			return true;
		}
	}
}
