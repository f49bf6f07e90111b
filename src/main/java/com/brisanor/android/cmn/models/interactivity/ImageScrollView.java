/*
 * Shows a scroll zone's image and lets the user drag it without passing the content's edges.
 * configure() resets the view, reads the entry as a ScrollViewVO and starts a decode of its
 * content image sized for the screen; when the decode completes, the bitmap is stored and the view
 * redraws. updateContentRect() derives the content's pixel size from the zone's frame and content
 * size each time it is needed. The scroll-range overrides use that size, so every move through
 * scrollTo is clamped, whether it comes from a drag, a resize or a direction change.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

/**
 * The content of a scroll zone: the ScrollViewVO's image, drawn at its content size (scaled like
 * the zone's frame) and moved by dragging along the allowed directions, never past its edges.
 */
public class ImageScrollView extends View {

	/**
	 * Bit flags combined in mScrollDirection, so 3 lets both axes move.
	 */
	private static final int HORIZONTAL = 1;
	private static final int VERTICAL = 2;

	protected ScrollViewVO mData;
	protected Bitmap mBitmap;
	protected BitmapDecodingTask mDecodingTask;
	protected int mScrollDirection;
	protected GestureDetector mGestureDetector;
	private final Rect mContentRect = new Rect();

	public ImageScrollView(Context context) {
		super(context);
		// onDown must return true, or the detector gets no further events and onScroll never
		// fires.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous position minus the current one, so dragging left
				// scrolls right. A disabled axis gets 0, and scrollBy ends in the clamping
				// scrollTo.
				scrollBy((mScrollDirection & HORIZONTAL) != 0 ? (int) distanceX : 0,
						(mScrollDirection & VERTICAL) != 0 ? (int) distanceY : 0);
				return true;
			}
		});
	}

	public void configure(IEntry data) {
		clear();
		// The cast throws ClassCastException for any entry that is not a ScrollViewVO.
		mData = (ScrollViewVO) data;
		if (mData.contentVO != null && mData.contentVO.src != null) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mDecodingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
				@Override
				public void onComplete(Bitmap bitmap) {
					mBitmap = bitmap;
					invalidate();
				}

				@Override
				public void onError(Exception e) {
				}
			}, new Point(dm.widthPixels, dm.heightPixels));
			mDecodingTask.execute(mData.contentVO.src);
		}
		requestLayout();
	}

	/** Bits: 1 = horizontal, 2 = vertical. */
	public void setScrollDirection(int bits) {
		mScrollDirection = bits;
		// Re-clamps the current offset for the new ranges; turning vertical off makes the vertical
		// range equal the height, so scrollY drops to 0.
		scrollTo(getScrollX(), getScrollY());
	}

	public void clear() {
		if (mDecodingTask != null) {
			mDecodingTask.cancelDecode();
			mDecodingTask = null;
		}
		mBitmap = null;
		mData = null;
		// With mData null the content size falls back to the view size, so the clamp yields (0,
		// 0).
		scrollTo(0, 0);
	}

	/** The content size in pixels: the content size in page units scaled as the frame is. */
	protected void updateContentRect() {
		int w = getWidth();
		int h = getHeight();
		if (mData != null && mData.contentSizeVO != null && mData.frameVO != null
				&& mData.frameVO.width > 0 && mData.frameVO.height > 0) {
			// Example: view width 600, frame width 300 and content width 900 give 900 * 600 / 300
			// = 1800 px. Math.max keeps the content at least as large as the view.
			w = Math.max(w, Math.round(mData.contentSizeVO.width * (float) getWidth() / mData.frameVO.width));
			h = Math.max(h, Math.round(mData.contentSizeVO.height * (float) getHeight() / mData.frameVO.height));
		}
		mContentRect.set(0, 0, w, h);
	}

	@Override
	public void scrollTo(int x, int y) {
		// The ranges are never smaller than the view, so the maximum offset is 0 or more.
		int maxX = computeHorizontalScrollRange() - getWidth();
		int maxY = computeVerticalScrollRange() - getHeight();
		super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}

	/** The ranges it scrolls through, by which the pager leaves it a drag it can still take. */
	@Override
	protected int computeHorizontalScrollRange() {
		updateContentRect();
		// A disabled axis reports the view width, which makes its maximum offset 0.
		return (mScrollDirection & HORIZONTAL) != 0 ? mContentRect.width() : getWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		updateContentRect();
		return (mScrollDirection & VERTICAL) != 0 ? mContentRect.height() : getHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The scaled content size follows the view size, so the offset is re-clamped.
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			updateContentRect();
			// The bitmap is stretched into the content rectangle at the origin; the canvas is
			// already shifted by the scroll offset.
			canvas.drawBitmap(mBitmap, null, mContentRect, null);
		}
	}
}
