/*
 * Lays out adapter items in a row and scrolls them by the pixel offset mOffset. A drag changes the
 * offset directly; a fling or scrollToPosition drives an OverScroller, whose runnable copies its
 * position into mOffset on each frame. Every change requests a layout. onMeasure clamps the offset
 * and calls fill(), which gives views to items inside the viewport, recycles the others and
 * records measured widths; onLayout places the active views at their left edge minus the offset.
 * Any adapter change drops all views and widths.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A horizontal strip of an adapter's items, divided by a gap, that is dragged and flung
 * sideways. A tap on an item selects it and tells the OnItemSelectedListener; setSelection only
 * marks the item (selected state). Only the items on screen have views; the others are reused.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter;
	private int mDividerWidth;
	/**
	 * INVALID_POSITION means no item is selected.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	/** Pixels the strip is scrolled by. */
	private int mOffset;
	/** Measured item widths; 0 until an item was measured, when the first measured width stands in. */
	private int[] mWidths = new int[0];
	private int mDefaultWidth;
	/**
	 * Position to attached view, for the items currently in the viewport only.
	 */
	private final SparseArray<View> mActiveViews = new SparseArray<View>();
	/**
	 * Detached views, handed back to the adapter as convertView.
	 */
	private final ArrayList<View> mRecycledViews = new ArrayList<View>();
	private final OverScroller mScroller;
	private final GestureDetector mGestureDetector;

	/**
	 * Any data change discards views and widths, because positions may now refer to different
	 * items.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			reset();
		}

		@Override
		public void onInvalidated()
		{
			reset();
		}
	};

	private final Runnable mScrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns false once the scroll ends, which stops the reposting.
			if (mScroller.computeScrollOffset())
			{
				mOffset = mScroller.getCurrX();
				requestLayout();
				postOnAnimation(this);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// A new touch stops a running fling so the finger holds the strip.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Dragging left gives a positive distanceX and a larger offset; onMeasure clamps
				// an overshoot.
				mOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Velocity is negated because a rightward swipe moves back toward offset 0; the
				// fling stays within 0 to the maximum offset.
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, getMaxOffset(getWidth()), 0, 0);
				postOnAnimation(mScrollRunnable);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Child bounds already include the offset, so the touch x compares to them
				// directly.
				for (int i = 0; i < mActiveViews.size(); i++)
				{
					View child = mActiveViews.valueAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
					{
						int position = mActiveViews.keyAt(i);
						setSelection(position);
						if (getOnItemSelectedListener() != null)
							getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, position,
									mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setDividerWidth(int width)
	{
		mDividerWidth = width;
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataSetObserver);
		reset();
	}

	@Override
	public View getSelectedView()
	{
		// Null when the selected item has no view attached or nothing is selected.
		return mActiveViews.get(mSelectedPosition);
	}

	@Override
	public void setSelection(int position)
	{
		mSelectedPosition = position;
		for (int i = 0; i < mActiveViews.size(); i++)
			mActiveViews.valueAt(i).setSelected(mActiveViews.keyAt(i) == position);
	}

	/**
	 * Scrolls over the duration (ms) until the item is in the middle of the strip, or as near as
	 * the strip's ends allow.
	 */
	public void scrollToPosition(int position, int duration)
	{
		// Example: items 100 wide, divider 10, strip 300: position 5 starts at 550, and the target
		// is 550 - (300 - 100) / 2 = 450.
		int target = getItemLeft(position) - (getWidth() - getItemWidth(position)) / 2;
		// Keeps the target within the scrollable range, so items near the ends cannot be centred.
		target = Math.max(0, Math.min(target, getMaxOffset(getWidth())));
		mScroller.forceFinished(true);
		mScroller.startScroll(mOffset, 0, target - mOffset, 0, duration);
		postOnAnimation(mScrollRunnable);
	}

	@Override
	public void removeAllViewsInLayout()
	{
		super.removeAllViewsInLayout();
		// Keeps the map in step with the removed children.
		mActiveViews.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}

	private void reset()
	{
		removeAllViewsInLayout();
		mRecycledViews.clear();
		// Widths restart at 0, so positions are estimated again from the first item measured.
		mWidths = new int[itemCount()];
		mDefaultWidth = 0;
		requestLayout();
	}

	private int itemCount()
	{
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private int getItemWidth(int position)
	{
		// An unmeasured or out-of-range item takes mDefaultWidth, which is 0 before any item is
		// measured.
		return position >= 0 && position < mWidths.length && mWidths[position] > 0 ? mWidths[position] : mDefaultWidth;
	}

	private int getItemLeft(int position)
	{
		int left = 0;
		// Sums the widths and dividers before the position, so each call costs time linear in the
		// position.
		for (int i = 0; i < position; i++)
			left += getItemWidth(i) + mDividerWidth;
		return left;
	}

	private int getMaxOffset(int width)
	{
		// getItemLeft(count) includes a trailing divider, which is removed. Example: 3 items 100
		// wide, divider 10, inner width 300: 330 - 10 - 300 = 20.
		return Math.max(0, getItemLeft(itemCount()) - mDividerWidth - (width - getPaddingLeft() - getPaddingRight()));
	}

	/**
	 * Gives views to the items on screen and takes them from the others.
	 */
	private void fill(int width, int heightMeasureSpec)
	{
		int count = itemCount();
		// Resizes the width table if the count changed without a reset.
		if (mWidths.length != count)
			mWidths = new int[count];
		int x = 0;
		for (int position = 0; position < count; position++)
		{
			View view = mActiveViews.get(position);
			// An item counts as visible when its span [x, x + width] touches [mOffset, mOffset +
			// width].
			boolean visible = x + getItemWidth(position) >= mOffset && x <= mOffset + width;
			if (visible && view == null)
			{
				// Reuses the most recently recycled view.
				View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
				view = mAdapter.getView(position, convertView, this);
				LayoutParams lp = view.getLayoutParams();
				// Adds the view without requesting another layout, since this runs during
				// onMeasure.
				addViewInLayout(view, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
				view.setSelected(position == mSelectedPosition);
				mActiveViews.put(position, view);
			}
			else if (!visible && view != null)
			{
				removeViewInLayout(view);
				mActiveViews.remove(position);
				mRecycledViews.add(view);
			}
			if (view != null && visible)
			{
				// An unspecified width lets each item take its natural width; the height follows
				// the strip's spec less padding.
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), view.getLayoutParams().height));
				mWidths[position] = view.getMeasuredWidth();
				// The first width measured stands in for every item not measured yet.
				if (mDefaultWidth == 0)
					mDefaultWidth = mWidths[position];
			}
			// x uses the width just measured, so later items in the same pass use updated
			// positions.
			x += getItemWidth(position) + mDividerWidth;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Clamps before fill(), so views are chosen for a valid offset; the limit uses the widths
		// known so far.
		mOffset = Math.max(0, Math.min(mOffset, getMaxOffset(width)));
		if (mAdapter != null)
			fill(width, heightMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++)
			height = Math.max(height, getChildAt(i).getMeasuredHeight());
		height += getPaddingTop() + getPaddingBottom();
		// An exact height wins, and an at-most height caps the tallest child.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		for (int i = 0; i < mActiveViews.size(); i++)
		{
			View child = mActiveViews.valueAt(i);
			// Children sit at their computed left edge, moved by the padding and back by the
			// offset.
			int x = getPaddingLeft() + getItemLeft(mActiveViews.keyAt(i)) - mOffset;
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}
}
