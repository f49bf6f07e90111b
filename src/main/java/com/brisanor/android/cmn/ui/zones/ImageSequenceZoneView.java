package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.ZoomManager;

/**
 * Zone of an image sequence (a turn or a flip book). On stage it shows the sequence in place,
 * from its initial image, and a drag along its direction steps through the images (a drag over
 * the zone's length goes once through them; a continuous sequence wraps round); a pinch zooms
 * it as the video zone does. Off stage a tap asks the listener to open it full screen.
 */
public class ImageSequenceZoneView extends ZoneView implements ZoomManager.IZoom {

	protected ImageView mImageView;
	protected int mIndex;
	protected ScaleGestureDetector mScaleGestureDetector;
	protected ZoomManager.Zoomer mZoomer;
	private boolean isAnimation = false;
	private float mDragDistance;

	public ImageSequenceZoneView(Context context) {
		super(context);
	}

	protected ImageSequenceVO getSequenceData() {
		return (ImageSequenceVO) getData();
	}

	protected boolean isVertical() {
		return "vertical".equalsIgnoreCase(getSequenceData().direction);
	}

	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		ImageSequenceVO vo = (ImageSequenceVO) data;
		if (vo.onStage && vo.images != null && !vo.images.isEmpty()) {
			mImageView = new ImageView(getContext());
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Below the icon.
			addView(mImageView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
			showImage(vo.initialIndex);
		}
	}

	@Override
	public void clear() {
		if (mImageView != null) {
			mImageView.setImageBitmap(null);
			removeView(mImageView);
			mImageView = null;
		}
		mScaleGestureDetector = null;
		if (mZoomer != null) {
			mZoomer.clear();
			mZoomer = null;
		}
		super.clear();
	}

	/**
	 * Shows the image at the index, wrapped round for a continuous sequence and kept inside it
	 * otherwise.
	 */
	protected void showImage(int index) {
		int count = getSequenceData().images.size();
		mIndex = getSequenceData().continuous ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = mSampleRate;
		Bitmap bitmap = BitmapFactory.decodeFile(getSequenceData().images.get(mIndex).src, opts);
		mImageView.setImageBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScaleGestureDetector != null) {
			mScaleGestureDetector.onTouchEvent(event);
		}
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected int getDoubleIconResources() {
		return isVertical() ? R.drawable.swipe_vertical_icon_double : R.drawable.swipe_horizontal_icon_double;
	}

	@Override
	protected int getNormalIconResources() {
		return isVertical() ? R.drawable.swipe_vertical_icon : R.drawable.swipe_horizontal_icon;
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
		return new ImageSequenceGestureListener();
	}

	class ImageSequenceGestureListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mDragDistance = 0;
			return getSequenceData().interactive;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mImageView == null && onInteractiveViewListener instanceof OnImageSequenceListener) {
				((OnImageSequenceListener) onInteractiveViewListener).onSelected(getSequenceData());
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mImageView == null || isAnimation || e2.getPointerCount() > 1) {
				return false;
			}
			requestParentDisallowInterceptTouchEvent(true);
			int length = isVertical() ? getHeight() : getWidth();
			float step = Math.max(1f, (float) length / getSequenceData().images.size());
			mDragDistance += isVertical() ? distanceY : distanceX;
			while (Math.abs(mDragDistance) >= step) {
				int direction = mDragDistance > 0 ? 1 : -1;
				mDragDistance -= direction * step;
				showImage(mIndex + direction);
			}
			return true;
		}
	}

	class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean zoom = mZoomer == null ? detector.getScaleFactor() > 1.05f : detector.getScaleFactor() < 0.95f;
			if (zoom && !isAnimation && onInteractiveViewListener instanceof OnImageSequenceListener) {
				requestParentDisallowInterceptTouchEvent(true);
				((OnImageSequenceListener) onInteractiveViewListener).onZoom(getSequenceData(), ImageSequenceZoneView.this);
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

	public void onZoomEnd(int state) {
		isAnimation = false;
	}

	public void onZoomProgress(int state, float progress) {
	}

	public View getTouchDelegateView() {
		return null;
	}

	public interface OnImageSequenceListener extends OnInteractiveViewListener {
		void onSelected(ImageSequenceVO vo);

		void onZoom(ImageSequenceVO vo, ZoomManager.IZoom zoomable);
	}
}
