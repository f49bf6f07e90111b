package com.brisanor.android.cmn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * Zooms one view (a zone that is an IZoom) from its place on the page to this view's full size
 * and back: the view is moved into this view for the time it is zoomed, growing from its place
 * (and shrinking back to it). Zoom type and state 1 is zoomed (full size), 2 is normal.
 */
public class ZoomManager extends FrameLayout
{
	private static final int ZOOMED = 1;
	private static final int NORMAL = 2;
	/**
	 * Length of each zoom animation, in milliseconds.
	 */
	private static final long DURATION = 300;

	/**
	 * A view that can be zoomed: it keeps its Zoomer while zoomed and hears of the zoom.
	 */
	public interface IZoom
	{
		Zoomer getZoomer();

		void setZoomer(Zoomer zoomer);

		void onZoomStart(int type);

		void onZoomEnd(int state);

		void onZoomProgress(int state, float progress);

		/** The view that takes the touches while zoomed, or null for the zoomed view itself. */
		View getTouchDelegateView();
	}

	/**
	 * Where a zoomed view came from, and its running animation.
	 */
	public static class Zoomer
	{
		private View mView;
		private ViewGroup mParent;
		private int mIndex;
		private ViewGroup.LayoutParams mLayoutParams;
		private int[] mLocation = new int[2];
		private int mWidth;
		private int mHeight;
		private ValueAnimator mAnimator;

		Zoomer(View view)
		{
			mView = view;
			// Needs the view to be in a ViewGroup; zoomIn checks that before making one.
			mParent = (ViewGroup) view.getParent();
			mIndex = mParent.indexOfChild(view);
			mLayoutParams = view.getLayoutParams();
			// Taken while the view is still on the page. This place and size are where the zoom
			// starts and where it shrinks back to.
			view.getLocationInWindow(mLocation);
			mWidth = view.getWidth();
			mHeight = view.getHeight();
		}

		public void clear()
		{
			if (mAnimator != null)
			{
				mAnimator.removeAllListeners();
				mAnimator.cancel();
				mAnimator = null;
			}
			mView = null;
			mParent = null;
			mLayoutParams = null;
		}
	}

	private IZoom mZoomView;

	public ZoomManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isZoomed()
	{
		return mZoomView != null;
	}

	public IZoom getZoomView()
	{
		return mZoomView;
	}

	public void zoomIn(final IZoom zoom)
	{
		// Only one view is zoomed at a time. A view that already has a Zoomer, or that has no
		// parent, is ignored.
		if (mZoomView != null || zoom.getZoomer() != null || ((View) zoom).getParent() == null)
			return;
		final Zoomer zoomer = new Zoomer((View) zoom);
		mZoomView = zoom;
		zoom.setZoomer(zoomer);
		setVisibility(VISIBLE);
		zoom.onZoomStart(ZOOMED);

		// The view leaves its page; restore puts it back at its old index with its old layout
		// params.
		zoomer.mParent.removeView(zoomer.mView);
		addView(zoomer.mView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		animate(zoom, zoomer, ZOOMED, 0, 1, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				zoomer.mAnimator = null;
				zoom.onZoomEnd(ZOOMED);
			}
		});
	}

	public void zoomOut(final IZoom zoom)
	{
		final Zoomer zoomer = zoom.getZoomer();
		// A zoom out is ignored while any animation of this view runs, the zoom in included.
		if (zoomer == null || zoomer.mAnimator != null)
			return;
		zoom.onZoomStart(NORMAL);
		animate(zoom, zoomer, NORMAL, 1, 0, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				zoomer.mAnimator = null;
				restore(zoom, zoomer);
				zoom.onZoomEnd(NORMAL);
			}
		});
	}

	/**
	 * Progress 0 is the view at its place on the page, 1 the view at this view's full size.
	 */
	private void animate(final IZoom zoom, final Zoomer zoomer, final int state, float from, float to,
			Animator.AnimatorListener listener)
	{
		zoomer.mAnimator = ValueAnimator.ofFloat(from, to);
		zoomer.mAnimator.setDuration(DURATION);
		zoomer.mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float progress = (Float) animation.getAnimatedValue();
				int[] location = new int[2];
				getLocationInWindow(location);
				View view = zoomer.mView;
				// Stands in 1 for a zero size, so nothing is divided by zero before this view is
				// laid out.
				float width = getWidth() > 0 ? getWidth() : 1;
				float height = getHeight() > 0 ? getHeight() : 1;
				view.setPivotX(0);
				view.setPivotY(0);
				// A view 300 wide zooming into 1200 starts at scale 0.25, is at 0.25 + 0.75 x 0.5
				// = 0.625 halfway, and reaches 1 at the end.
				view.setScaleX(zoomer.mWidth / width + (1 - zoomer.mWidth / width) * progress);
				view.setScaleY(zoomer.mHeight / height + (1 - zoomer.mHeight / height) * progress);
				// With the pivot at the top-left, this moves that corner from its old window place
				// to this view's. An offset of 400 is 200 halfway and 0 at the end.
				view.setTranslationX((zoomer.mLocation[0] - location[0]) * (1 - progress));
				view.setTranslationY((zoomer.mLocation[1] - location[1]) * (1 - progress));
				zoom.onZoomProgress(state, progress);
			}
		});
		zoomer.mAnimator.addListener(listener);
		zoomer.mAnimator.start();
	}

	/**
	 * Puts the view back in its place on the page.
	 */
	private void restore(IZoom zoom, Zoomer zoomer)
	{
		View view = zoomer.mView;
		removeView(view);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setTranslationX(0);
		view.setTranslationY(0);
		// The index is clamped, because the page may hold fewer children than when the view left
		// it.
		zoomer.mParent.addView(view, Math.min(zoomer.mIndex, zoomer.mParent.getChildCount()), zoomer.mLayoutParams);
		mZoomView = null;
		zoom.setZoomer(null);
		zoomer.clear();
		setVisibility(GONE);
	}

	public void onPause()
	{
		if (mZoomView instanceof ZoneView)
			((ZoneView) mZoomView).onPause();
	}

	public void onResume()
	{
		if (mZoomView instanceof ZoneView)
			((ZoneView) mZoomView).onResume();
	}

	/**
	 * Puts a zoomed view back on its page at once.
	 */
	public void clear()
	{
		if (mZoomView != null && mZoomView.getZoomer() != null)
		{
			Zoomer zoomer = mZoomView.getZoomer();
			if (zoomer.mAnimator != null)
			{
				// The listeners are removed before cancel, so the cancel does not run the end
				// listener and restore a second time.
				zoomer.mAnimator.removeAllListeners();
				zoomer.mAnimator.cancel();
				zoomer.mAnimator = null;
			}
			restore(mZoomView, zoomer);
		}
		// Reset even when the view had no Zoomer.
		mZoomView = null;
	}

	/**
	 * While zoomed, touches go to the zoomed view's touch delegate when it has one; while
	 * animating, nothing takes them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every touch is swallowed while the zoom animates.
		if (mZoomView != null && mZoomView.getZoomer() != null && mZoomView.getZoomer().mAnimator != null)
			return true;
		if (mZoomView != null && mZoomView.getTouchDelegateView() != null)
			return mZoomView.getTouchDelegateView().dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
