package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;

/**
 * Zone that links to a web address; a tap asks the listener to open it.
 */
public class HyperlinkZoneView extends ZoneView {

	public HyperlinkZoneView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new HyperlinkZoneViewGestureListener();
	}

	class HyperlinkZoneViewGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A zone that is not interactive leaves the touch to the page.
			return ((HyperLinkVO) getData()).interactive;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (onInteractiveViewtListener instanceof OnHyperLinkListener) {
				((OnHyperLinkListener) onInteractiveViewtListener).onSelected((HyperLinkVO) getData());
			}
			return true;
		}
	}

	public interface OnHyperLinkListener extends OnInteractiveViewListener {
		void onSelected(HyperLinkVO vo);
	}
}
