package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.PageLinkVO;

/**
 * Zone that links to another page of the publication; a tap asks the listener to go there.
 */
public class PageLinkZoneView extends ZoneView {

	public PageLinkZoneView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new PageLinkZoneViewGestureListener();
	}

	class PageLinkZoneViewGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A zone that is not interactive leaves the touch to the page.
			return ((PageLinkVO) getData()).interactive;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (onInteractiveViewtListener instanceof OnPageLinkListener) {
				((OnPageLinkListener) onInteractiveViewtListener).onPageLinkSelected((PageLinkVO) getData());
			}
			return true;
		}
	}

	public interface OnPageLinkListener extends OnInteractiveViewListener {
		void onPageLinkSelected(PageLinkVO vo);
	}
}
