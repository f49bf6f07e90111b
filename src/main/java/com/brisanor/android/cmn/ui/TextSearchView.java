package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.fulltextsearch.TextSearchSnippetAsyncTask;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.stores.PublicationStore;

/**
 * The panel of full-text search results: the blocks that have the searched words, each with its
 * page and a snippet (TextSearchManager, then TextSearchSnippetAsyncTask off the UI thread). A
 * tap on a result hands it on, with its list position and query, to the listener.
 */
public class TextSearchView extends FrameLayout
{
	public interface OnTextSearchListViewListener
	{
		void onTextSearchViewHide();

		void onTextSearchViewShow();

		void onTextSearchItemResult(TextSearchAdapter.TextSearchResultVO result);
	}

	private final ListView mListView;
	private final TextSearchAdapter mAdapter;
	private OnTextSearchListViewListener mListener;
	/** The query whose results the list shows or will show. */
	private String mQuery;
	private SnippetListener mPendingSearch;
	private boolean mHiding;

	public TextSearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mListView = new ListView(context);
		mAdapter = new TextSearchAdapter(context, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows whose tag is null are ignored.
				TextSearchAdapter.TextSearchResultVO result = (TextSearchAdapter.TextSearchResultVO) view.getTag();
				if (result != null && mListener != null)
				{
					result.setPosition(position);
					result.setQuery(mQuery);
					mListener.onTextSearchItemResult(result);
				}
			}
		});
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setPublicationStore(PublicationStore publicationStore)
	{
		mAdapter.setPages(publicationStore.getPages());
	}

	public void setTextSearchView(OnTextSearchListViewListener listener)
	{
		mListener = listener;
	}

	public ListView getListView()
	{
		return mListView;
	}

	/**
	 * Lists the results of the query. An empty query, or the query the list already shows, keeps
	 * the list as it is.
	 */
	public void search(String query)
	{
		// The query is compared untrimmed, so "a " after "a" is searched again.
		if (query == null || query.trim().length() == 0 || query.equals(mQuery))
			return;
		mQuery = query;
		// Replacing the pending search makes an earlier one that is still running find itself
		// stale in onResult.
		mPendingSearch = new SnippetListener(TextSearchManager.getInstance().search(getContext(), query));
		new TextSearchSnippetAsyncTask(mPendingSearch).execute(mPendingSearch.blocks);
	}

	/**
	 * Puts a search's snippets in the list, unless a newer search was started meanwhile.
	 */
	private class SnippetListener implements TextSearchSnippetAsyncTask.TextSearchSnippetAsyncTaskListener
	{
		final Cursor blocks;

		SnippetListener(Cursor blocks)
		{
			this.blocks = blocks;
		}

		@Override
		public void onResult(Cursor cursor)
		{
			// The blocks cursor is closed whether or not this search is still the newest.
			if (blocks != null)
				blocks.close();
			// Only the newest search fills the list; the snippets of a stale one are closed
			// unused.
			if (mPendingSearch == this)
			{
				mPendingSearch = null;
				mAdapter.changeCursor(cursor);
			}
			else if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Shows the panel; the listener hears of it only when it was hidden.
	 */
	public void show()
	{
		// A show during a fade-out does nothing, because the panel is still VISIBLE until the fade
		// ends.
		if (getVisibility() != VISIBLE)
		{
			setVisibility(VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			animation.setAnimationListener(new AnimationEnd(false, false));
			startAnimation(animation);
			if (mListener != null)
				mListener.onTextSearchViewShow();
		}
	}

	/**
	 * Hides the panel when it is shown. searchTextAgain is set when the search itself was closed
	 * (not the panels around it): the next query is searched again even when it is the same, and
	 * the listener hears onTextSearchViewHide once the panel has gone.
	 */
	public void hide(boolean withoutAnimation, boolean searchTextAgain)
	{
		// The query is forgotten even when the panel is already hidden or fading out.
		if (searchTextAgain)
			mQuery = null;
		// A second hide while fading out is ignored, along with its flags.
		if (getVisibility() != VISIBLE || mHiding)
			return;
		if (withoutAnimation)
		{
			setVisibility(GONE);
			if (searchTextAgain && mListener != null)
				mListener.onTextSearchViewHide();
		}
		else
		{
			// Until the fade ends, the panel stays VISIBLE while mHiding blocks another hide.
			mHiding = true;
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			animation.setAnimationListener(new AnimationEnd(true, searchTextAgain));
			startAnimation(animation);
		}
	}

	/**
	 * The animation is taken off the panel when it ends, so an idle panel has none; a hide ends
	 * with the panel gone (and, when asked, the listener told).
	 */
	private class AnimationEnd implements Animation.AnimationListener
	{
		private final boolean mHide;
		private final boolean mNotifyHide;

		AnimationEnd(boolean hide, boolean notifyHide)
		{
			mHide = hide;
			mNotifyHide = notifyHide;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(final Animation animation)
		{
			if (mHide)
			{
				mHiding = false;
				setVisibility(GONE);
			}
			// The animation is cleared on a later pass, and only if the panel still runs this one,
			// so a newer animation is kept.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (getAnimation() == animation)
						clearAnimation();
				}
			});
			// The listener is told after the panel is gone.
			if (mNotifyHide && mListener != null)
				mListener.onTextSearchViewHide();
		}
	}
}
