package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.GalleryPage;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;

/**
 * Zone that pages through its images in place (a swipe). A tap asks the listener to open the
 * gallery full screen at the image shown; a pinch out asks it to zoom the zone, a pinch in
 * (zoomed) to zoom it back. Zoomed, the images are shown whole; in place they fill the zone.
 */
public class GalleryZoneView extends ZoneView implements ZoomManager.IZoom {

	private static final ImageView.ScaleType ZONE_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
	private static final ImageView.ScaleType ZOOMED_SCALE_TYPE = ImageView.ScaleType.FIT_CENTER;

	protected ViewPager mViewPager;
	protected GalleryAdapter mAdapter;
	protected ScaleGestureDetector mScaleGestureDetector;
	protected ZoomManager.Zoomer mZoomer;
	private boolean isAnimation = false;

	public GalleryZoneView(Context context) {
		super(context);
	}

	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		GalleryVO vo = (GalleryVO) data;

		mAdapter = new GalleryAdapter(getContext(), vo.frameVO, vo.images);
		mAdapter.setItemScaleType(ZONE_SCALE_TYPE);
		mViewPager = new ViewPager(getContext());
		mViewPager.setAdapter(mAdapter);
		// Below the icon.
		addView(mViewPager, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
	}

	@Override
	public void clear() {
		super.clear();
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			removeView(mViewPager);
			mViewPager = null;
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		mScaleGestureDetector = null;
		if (mZoomer != null) {
			mZoomer.clear();
			mZoomer = null;
		}
	}

	/**
	 * The zone sees every touch (taps and pinches) before its pager does; during a pinch the
	 * page is kept from taking the gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		gestureDetectorOnTouchEvent(event);
		if (mScaleGestureDetector != null) {
			mScaleGestureDetector.onTouchEvent(event);
			if (event.getPointerCount() > 1) {
				requestParentDisallowInterceptTouchEvent(true);
			}
		}
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected int getDoubleIconResources() {
		return R.drawable.swipe_horizontal_icon_double;
	}

	@Override
	protected int getNormalIconResources() {
		return R.drawable.swipe_horizontal_icon;
	}

	@Override
	protected void layoutIcon(int width, int height) {
		super.layoutIcon(width, height);
		if (mIconView != null) {
			mIconView.setX(width - mIconSize.x);
			mIconView.setY(height - mIconSize.y);
		}
	}

	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new GalleryZoneViewGestureListener();
	}

	class GalleryZoneViewGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mZoomer == null && getData() != null && ((GalleryVO) getData()).interactive
					&& onInteractiveViewListener instanceof OnInteractiveGalleryViewListener) {
				((GalleryVO) getData()).currentIndex = mViewPager.getCurrentItem();
				((OnInteractiveGalleryViewListener) onInteractiveViewListener).onSelected((GalleryVO) getData());
				return true;
			}
			return false;
		}
	}

	class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// As the video zone: out of 0.95..1.05 only, in when normal and out when zoomed.
			boolean zoom = mZoomer == null ? detector.getScaleFactor() > 1.05f : detector.getScaleFactor() < 0.95f;
			if (zoom && !isAnimation && onInteractiveViewListener instanceof OnInteractiveGalleryViewListener) {
				((OnInteractiveGalleryViewListener) onInteractiveViewListener).onZoom((GalleryVO) getData(),
						GalleryZoneView.this);
				return true;
			}
			return false;
		}
	}

	// ZOOM
	public void setZoomer(ZoomManager.Zoomer zoomer) {
		mZoomer = zoomer;
	}

	public ZoomManager.Zoomer getZoomer() {
		return mZoomer;
	}

	public void onZoomStart(int type) {
		isAnimation = true;
	}

	/**
	 * State 1 (zoomed) shows the images whole, state 2 fills the zone with them again.
	 */
	public void onZoomEnd(int state) {
		isAnimation = false;
		ImageView.ScaleType scaleType = state == 1 ? ZOOMED_SCALE_TYPE : ZONE_SCALE_TYPE;
		if (mAdapter != null) {
			mAdapter.setItemScaleType(scaleType);
		}
		if (mViewPager != null) {
			for (int i = 0; i < mViewPager.getChildCount(); i++) {
				View page = mViewPager.getChildAt(i);
				if (page instanceof GalleryPage) {
					((GalleryPage) page).updateImageScaleType(scaleType);
				}
			}
		}
	}

	public void onZoomProgress(int state, float progress) {
	}

	public View getTouchDelegateView() {
		return null;
	}

	public interface OnInteractiveGalleryViewListener extends OnInteractiveViewListener {
		void onSelected(GalleryVO vo);

		void onZoom(GalleryVO vo, ZoomManager.IZoom zoomable);
	}
}
