/*
 * Builds one page view from the page data of the current orientation: configure adds the images
 * (decoded in the background) and then the zones in zOrder, and every child carries a frame in
 * page coordinates. onMeasure turns the page frame into one scale and a centring offset, and
 * onLayout places each framed child with them. Children stay in three layers: images first, search
 * marks next, zones on top. clear undoes configure (observer, decodes, zones, views), so the view
 * can be configured again with another page.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackNotify;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.ui.zones.WebZoneView;
import com.brisanor.android.cmn.ui.zones.ZoneView;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

/**
 * One page: its images and zone views from the page data of the current orientation
 * (ZonesStore), laid out in page coordinates scaled to fit the view and centred. The page is the
 * exclusive-playback monitor of its zones. Observing its PageVO, it marks the words of the page's
 * full-text search hit. A tap on the page (not on a zone that takes it) posts PageSingleTapEvent.
 */
public class PageView extends FrameLayout implements IExclusivePlaybackMonitor, Observer
{
	/** Colour of a marked search hit: the hit colour of the search list, see-through. */
	private static final int HIGHLIGHT_COLOR = 0x66a50107;

	/**
	 * Observed while configured; null after clear, which showTextSearchResult checks.
	 */
	private PageVO mPageVO;
	/**
	 * Its frameVO sets the scale; when it is null, page coordinates are used as pixels.
	 */
	private PageDataVO mPageData;
	/**
	 * Its size is the child index where new images and marks are inserted, which keeps the images
	 * at the bottom.
	 */
	private final ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	/**
	 * Kept only so clear can stop the decodes still pending.
	 */
	private final ArrayList<BitmapDecodingTask> mDecodingTasks = new ArrayList<BitmapDecodingTask>();
	private final ArrayList<ZoneView> mZones = new ArrayList<ZoneView>();
	/**
	 * Rebuilt from scratch on each showTextSearchResult.
	 */
	private final ArrayList<View> mHighlights = new ArrayList<View>();
	/**
	 * Listeners of exclusive playback, with no duplicates.
	 */
	private final ArrayList<IExclusivePlaybackNotify> mNotifies = new ArrayList<IExclusivePlaybackNotify>();
	private final GestureDetector mGestureDetector;

	/**
	 * Set in onMeasure and read in onLayout: a page point x maps to mOffsetX + x * mScale.
	 */
	private float mScale;
	private float mOffsetX;
	private float mOffsetY;

	public PageView(Context context)
	{
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true on down lets the detector see the rest of the gesture, so it can
				// confirm a single tap.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Posted only once the detector is sure the tap is not the start of a double tap.
				EventBus.getDefault().post(new PageSingleTapEvent(e, PageView.this));
				return true;
			}
		});
	}

	/**
	 * Zones are made with this view's context, the reader, which is their listener; they are
	 * added in zOrder, each registered with this monitor before it is configured.
	 */
	public void configure(PageVO pageVO)
	{
		mPageVO = pageVO;
		// Portrait and landscape have separate page data, so the orientation at configure time
		// chooses which one is shown.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mPageData = ZonesStore.getInstance().getPageData(pageVO, landscape);

		if (mPageData != null && mPageData.images != null)
		{
			for (ImageVO imageVO : mPageData.images)
				addImage(imageVO);
		}

		if (mPageData != null && mPageData.zones != null)
		{
			// The sort works on a copy, so the store's list keeps its order.
			ArrayList<PageElementVO> zones = new ArrayList<PageElementVO>(mPageData.zones);
			Collections.sort(zones, new Comparator<PageElementVO>()
			{
				@Override
				public int compare(PageElementVO a, PageElementVO b)
				{
					// Ascending zOrder; Collections.sort is stable, so zones with equal zOrder
					// keep their data order, and later zones draw above earlier ones.
					return a.zOrder < b.zOrder ? -1 : (a.zOrder == b.zOrder ? 0 : 1);
				}
			});
			for (PageElementVO vo : zones)
			{
				ZoneView zone = instantiateZone(vo);
				// A zone of an unknown type, or one without a frame, gets no view at all.
				if (zone != null && vo.getFrameVO() != null)
				{
					// The monitor is set before configure, so a zone can already use it while it
					// configures.
					zone.setExclusivePlaybackMonitor(this);
					zone.configure(vo, vo.getFrameVO());
					addView(zone, new PageLayoutParams(vo.getFrameVO()));
					mZones.add(zone);
				}
			}
		}

		// Observing starts only after the page is built, so a later search hit redraws the marks
		// over complete content.
		pageVO.addObserver(this);
		// Marks a hit already set on the page before it was configured.
		showTextSearchResult();
	}

	protected ZoneView instantiateZone(PageElementVO vo)
	{
		Context context = getContext();
		if (vo instanceof SoundVO)
			return new SoundZoneView(context);
		if (vo instanceof VideoVO)
			return new VideoZoneView(context);
		if (vo instanceof WebViewVO)
			return new WebZoneView(context);
		if (vo instanceof ScrollViewVO)
			return new ScrollZoneView(context);
		if (vo instanceof GalleryVO)
			return new GalleryZoneView(context);
		if (vo instanceof ImageSequenceVO)
			return new ImageSequenceZoneView(context);
		if (vo instanceof PageLinkVO)
			return new PageLinkZoneView(context);
		if (vo instanceof HyperLinkVO)
			return new HyperlinkZoneView(context);
		if (vo instanceof AttachedDocumentVO)
			return new AttachedDocumentZoneView(context);
		// Any other element type is left off the page.
		return null;
	}

	/**
	 * Images go below the search marks and the zones; each is decoded off the UI thread, no
	 * larger than the screen.
	 */
	protected void addImage(ImageVO imageVO)
	{
		// An image without a source adds no view.
		if (imageVO.src == null)
			return;
		final ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Without a frame, the image spans its own size from the page origin, e.g. 768x1024
		// becomes the frame (0, 0, 768, 1024).
		FrameVO frame = imageVO.frameVO != null ? imageVO.frameVO : new FrameVO(0, 0, imageVO.width, imageVO.height);
		// Inserting at the image count puts this image above the earlier images but below all
		// marks and zones.
		addView(imageView, mImageViews.size(), new PageLayoutParams(frame));
		mImageViews.add(imageView);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapDecodingTask task = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener()
		{
			@Override
			public void onComplete(Bitmap bitmap)
			{
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onError(Exception e)
			{
			}
		}, new Point(dm.widthPixels, dm.heightPixels));
		mDecodingTasks.add(task);
		task.execute(imageVO.src);
	}

	/**
	 * Told by the PageVO when a search hit is set on it.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		showTextSearchResult();
	}

	/**
	 * Marks the words of the hit's block that match the searched words (the last one as a
	 * prefix), as the search database places them on the page.
	 */
	protected void showTextSearchResult()
	{
		// Old marks go first, so repeated updates never stack marks.
		for (View v : mHighlights)
			removeView(v);
		mHighlights.clear();

		TextSearchAdapter.TextSearchResultVO result = mPageVO == null ? null : mPageVO.getTextSearchLastResultVO();
		String query = TextSearchManager.getInstance().getLastSearchString();
		// With no hit or a blank query, the page is left without marks.
		if (result == null || query == null || query.trim().length() == 0)
			return;

		ArrayList<Integer> blockIds = new ArrayList<Integer>();
		blockIds.add(result.result.block);
		// Only the words of the hit's own block are fetched, matched against the trimmed query.
		Cursor cursor = TextSearchManager.getInstance().query(TextSearchContract.QueryType.WORDS_BY_BLOCK_IDS,
				blockIds, query.trim());
		if (cursor == null)
			return;
		try
		{
			while (cursor.moveToNext())
			{
				// Word boxes are in page coordinates, the same space as the frames, so they scale
				// and move with the page.
				float left = cursor.getFloat(cursor.getColumnIndexOrThrow(TextSearchContract.WordEntry.COL_LEFT));
				float top = cursor.getFloat(cursor.getColumnIndexOrThrow(TextSearchContract.WordEntry.COL_TOP));
				float right = cursor.getFloat(cursor.getColumnIndexOrThrow(TextSearchContract.WordEntry.COL_RIGHT));
				float bottom = cursor.getFloat(cursor.getColumnIndexOrThrow(TextSearchContract.WordEntry.COL_BOTTOM));
				View highlight = new View(getContext());
				highlight.setBackgroundColor(HIGHLIGHT_COLOR);
				// Index mImageViews.size() keeps each mark above the images and below the zones.
				addView(highlight, mImageViews.size(), new PageLayoutParams(new RectF(left, top, right, bottom)));
				mHighlights.add(highlight);
			}
		}
		finally
		{
			// The cursor is closed even when a column lookup throws.
			cursor.close();
		}
	}

	public void onPause()
	{
		for (ZoneView zone : mZones)
			zone.onPause();
	}

	public void onResume()
	{
		for (ZoneView zone : mZones)
			zone.onResume();
	}

	/**
	 * Releases the zones, images and decodes so the view can be configured with another page.
	 */
	public void clear()
	{
		if (mPageVO != null)
		{
			// Stops observing, so a later hit on that page no longer touches this view.
			mPageVO.deleteObserver(this);
			mPageVO = null;
		}
		for (BitmapDecodingTask task : mDecodingTasks)
			task.cancelDecode();
		mDecodingTasks.clear();
		for (ZoneView zone : mZones)
			zone.clear();
		mZones.clear();
		for (ImageView imageView : mImageViews)
			imageView.setImageBitmap(null);
		mImageViews.clear();
		mHighlights.clear();
		mNotifies.clear();
		// Also removes the marks, which is why mHighlights only needs clearing.
		removeAllViews();
		mPageData = null;
	}

	// Exclusive playback: every registered zone hears of it, the zone that started it too.
	@Override
	public void registerNotify(IExclusivePlaybackNotify notify)
	{
		// A zone registered twice still hears each notice once.
		if (!mNotifies.contains(notify))
			mNotifies.add(notify);
	}

	@Override
	public void unregisterNotify(IExclusivePlaybackNotify notify)
	{
		mNotifies.remove(notify);
	}

	@Override
	public void notifyExclusivePlaybackStart(ZoneView host)
	{
		// Iterates over a copy, so a listener that registers or unregisters during the call cannot
		// break the loop.
		for (IExclusivePlaybackNotify notify : new ArrayList<IExclusivePlaybackNotify>(mNotifies))
			notify.onExclusivePlaybackStart(host);
	}

	@Override
	public void notifyExclusivePlaybackStop(ZoneView host)
	{
		for (IExclusivePlaybackNotify notify : new ArrayList<IExclusivePlaybackNotify>(mNotifies))
			notify.onExclusivePlaybackStop(host);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only touches that no zone took get here; the result is the detector's, which is true on
		// down.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The page always takes the full size of both specs, whatever their mode.
		setMeasuredDimension(width, height);

		FrameVO page = mPageData == null ? null : mPageData.frameVO;
		if (page != null && page.width > 0 && page.height > 0)
		{
			// Fit and centre: for a 1080x1920 view and a 768x1024 page, scale = min(1.406, 1.875)
			// = 1.40625, offsetX = 0 and offsetY = (1920 - 1440) / 2 = 240.
			mScale = Math.min((float) width / page.width, (float) height / page.height);
			mOffsetX = (width - page.width * mScale) / 2;
			mOffsetY = (height - page.height * mScale) / 2;
		}
		else
		{
			// With no page frame, or a zero-sized one, there is no scaling and no offset.
			mScale = 1;
			mOffsetX = 0;
			mOffsetY = 0;
		}

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof PageLayoutParams)
			{
				RectF frame = ((PageLayoutParams) child.getLayoutParams()).frame;
				// Each framed child is measured exactly at its scaled size, e.g. a 100-wide frame
				// becomes round(140.625) = 141 pixels.
				child.measure(MeasureSpec.makeMeasureSpec(Math.round(frame.width() * mScale), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.round(frame.height() * mScale), MeasureSpec.EXACTLY));
			}
			else
			{
				// Children without a page frame are measured as in a plain FrameLayout.
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof PageLayoutParams)
			{
				RectF frame = ((PageLayoutParams) child.getLayoutParams()).frame;
				// With the numbers above, a frame at (100, 200) lands at l = round(140.625) = 141
				// and t = round(240 + 281.25) = 521.
				int l = Math.round(mOffsetX + frame.left * mScale);
				int t = Math.round(mOffsetY + frame.top * mScale);
				child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
			}
			else
			{
				// Children without a page frame sit at the top-left corner.
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	/**
	 * A child's frame in page coordinates.
	 */
	static class PageLayoutParams extends FrameLayout.LayoutParams
	{
		/**
		 * Left, top, right and bottom of the child on the page.
		 */
		final RectF frame;

		PageLayoutParams(FrameVO frameVO)
		{
			// Turns x, y, width and height into edges, e.g. (10, 20, 30, 40) becomes (10, 20, 40,
			// 60).
			this(new RectF(frameVO.x, frameVO.y, frameVO.x + frameVO.width, frameVO.y + frameVO.height));
		}

		PageLayoutParams(RectF frame)
		{
			// The MATCH_PARENT sizes are never used for these children, because onMeasure and
			// onLayout use the frame instead.
			super(MATCH_PARENT, MATCH_PARENT);
			this.frame = frame;
		}
	}
}
