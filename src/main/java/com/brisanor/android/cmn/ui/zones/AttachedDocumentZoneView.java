package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;

/**
 * Zone of a document attached to the page; a tap asks the listener to open it.
 */
public class AttachedDocumentZoneView extends ZoneView {

	public AttachedDocumentZoneView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new AttachedDocumentZoneViewGestureListener();
	}

	class AttachedDocumentZoneViewGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A zone that is not interactive leaves the touch to the page.
			return ((AttachedDocumentVO) getData()).interactive;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (onInteractiveViewtListener instanceof OnAttachedDocumentListener) {
				((OnAttachedDocumentListener) onInteractiveViewtListener).onSelected((AttachedDocumentVO) getData());
			}
			return true;
		}
	}

	public interface OnAttachedDocumentListener extends OnInteractiveViewListener {
		void onSelected(AttachedDocumentVO vo);
	}
}
