/*
 * Shows a scrollable image area that fills the zone, configured from a ScrollViewVO. configure()
 * adds an ImageScrollView the first time, or reuses the one already added, and sizes it from the
 * frame. It also sets the scroll direction and a touch listener that feeds each touch to the
 * zone's gesture detector. The actual layout is deferred: addScrollView() raises a flag that the
 * next onLayout() consumes. A confirmed single tap hands the ScrollViewVO to a listener that
 * implements OnScrollViewElementListener, and the swipe icon picked by scroll direction sits in
 * the bottom-right corner.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.interactivity.ImageScrollView;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class ScrollZoneView extends ZoneView {

	protected ImageScrollView mImageScrollView;

	/**
	 * Set by addScrollView() and cleared after one onLayout() pass, so the scroll view is laid out
	 * to the zone's size once per configure rather than on every layout.
	 */
	private boolean mNeedLayoutScrollView;

	public ScrollZoneView(Context context) {
		super(context);
	}

	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		addScrollView();
	}

	@Override
	public void clear() {
		super.clear();
		if (mImageScrollView != null) {
			mImageScrollView.clear();
			// clear() keeps the scroll view for reuse by addScrollView(), so only its listener,
			// which refers to this zone, is detached here.
			mImageScrollView.setOnTouchListener(null);
		}
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new InteractiveScrollViewGestureListener();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mImageScrollView != null) {
			// The child is measured with the zone's own specs, so it gets the same constraints as
			// the zone.
			mImageScrollView.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Sizes are relative to the zone itself; for example left 100 and right 400 give w 300.
		final int w = right - left;
		final int h = bottom - top;
		if (mNeedLayoutScrollView) {
			layoutImageScrollView(w, h);
			mNeedLayoutScrollView = false;
		}
	}

	protected void layoutImageScrollView(int w, int h) {
		if (mImageScrollView != null) {
			mImageScrollView.layout(0, 0, w, h);
		}
	}

	protected void addScrollView() {
		ScrollViewVO vo = (ScrollViewVO) getData();
		// The size comes from the frame in the data, not from the zone's measured size.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vo.frameVO.width, vo.frameVO.height);
		if (mImageScrollView == null) {
			mImageScrollView = new ImageScrollView(getContext());
			// Inserted at index 0, so any other child of the zone draws above it.
			addView(mImageScrollView, 0, lp);
		} else {
			mImageScrollView.setLayoutParams(lp);
		}
		mImageScrollView.configure(getData());
		mImageScrollView.setScrollDirection(getScrollDirection());
		// The zone's gestures see the content's touches first; the content still scrolls with them.
		mImageScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetectorOnTouchEvent(event);
				// Returning false leaves the event unconsumed, so the scroll view still handles it
				// after the detector has seen it.
				return false;
			}
		});
		// The flag must be set before requestLayout() so the pass it triggers places the scroll
		// view.
		mNeedLayoutScrollView = true;
		requestLayout();
	}

	// Bit flags: 1 = horizontal, 2 = vertical
	protected int getScrollDirection() {
		ScrollViewVO vo = (ScrollViewVO) getData();
		// Both directions give 1 | 2 = 3, neither gives 0.
		int scrollDir = 0;
		if (vo.scrollsHorizontally) {
			scrollDir |= 1;
		}
		if (vo.scrollsVertically) {
			scrollDir |= 2;
		}
		return scrollDir;
	}

	@Override
	protected int getDoubleIconResources() {
		// Horizontal wins when both flags are set; neither flag gives the generic swipe icon.
		return ((ScrollViewVO) getData()).scrollsHorizontally ? R.drawable.swipe_horizontal_icon_double
				: ((ScrollViewVO) getData()).scrollsVertically ? R.drawable.swipe_vertical_icon_double
						: R.drawable.swipe_icon_double;
	}

	@Override
	protected int getNormalIconResources() {
		return ((ScrollViewVO) getData()).scrollsHorizontally ? R.drawable.swipe_horizontal_icon
				: ((ScrollViewVO) getData()).scrollsVertically ? R.drawable.swipe_vertical_icon
						: R.drawable.swipe_icon;
	}

	@Override
	protected void layoutIcon(int w, int h) {
		super.layoutIcon(w, h);

		if (mIconView != null) {
			// Puts the icon in the bottom-right corner: w 300 with a 48-pixel icon gives x 252.
			mIconView.setX(w - mIconSize.x);
			mIconView.setY(h - mIconSize.y);
		}
	}

	/**
	 * Reports taps only to listeners of the scroll-specific type; other listeners get nothing.
	 */
	class InteractiveScrollViewGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (onInteractiveViewListener != null) {
				if (onInteractiveViewListener instanceof OnScrollViewElementListener) {
					((OnScrollViewElementListener) onInteractiveViewListener)
							.onSelected((ScrollViewVO) getData());
				}
			}
			// The tap is reported as unconsumed even after a listener is notified.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Callback through which the zone's listener receives the tapped scroll area's data.
	 */
	public interface OnScrollViewElementListener extends OnInteractiveViewListener {
		void onSelected(ScrollViewVO vo);
	}
}
