/*
 * Runs the reader screen for one publication. Each onStart calls init, which reads the publication
 * path from the launching intent and loads it into a new PublicationStore. init also points
 * TextSearchManager and ZonesStore at that same path and wires up the page pager, topics list,
 * text search view, overlay and bottom navigation bar. Page changes from the pager, the thumbs,
 * categories and topics lists, page links, the cover button and search results are routed through
 * PublicationStore.setCurrentPage, and onChangeCurrentPage moves the lists and the pager to a new
 * current page. Taps, back presses and search dismissal toggle the chrome through animations whose
 * listeners build and tear down the thumbs and categories lists. Zone callbacks open other
 * activities or zoom a view, and clear releases everything when the activity is destroyed.
 */
package com.brisanor.android.cmn;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.adapters.CategoriesAdapter;
import com.brisanor.android.cmn.adapters.PagesAdapter;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.adapters.ThumbsAdapter;
import com.brisanor.android.cmn.adapters.TopicsAdapter;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.stores.PublicationStore;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.CategoriesListView;
import com.brisanor.android.cmn.ui.MViewPager;
import com.brisanor.android.cmn.ui.TextSearchView;
import com.brisanor.android.cmn.ui.ThumbsListView;
import com.brisanor.android.cmn.ui.TopicsListView;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * init registers this activity as the listener of the publication store, the pager and the text
 * search view. The zone listener interfaces deliver callbacks from any view that holds this
 * activity as its listener.
 */
public class ReaderActivity extends ActionBarActivity implements
        ImageSequenceZoneView.OnImageSequenceListener,
        PublicationStore.OnPublicationListener,
        AttachedDocumentZoneView.OnAttachedDocumentListener,
        PageLinkZoneView.OnPageLinkListener,
        VideoZoneView.OnVideoZoneViewListener,
        MViewPager.OnViewPagerListener, HyperlinkZoneView.OnHyperLinkListener,
        ScrollZoneView.OnScrollViewElementListener,
        GalleryZoneView.OnInteractiveGalleryViewListener,
        TextSearchView.OnTextSearchListViewListener {

    /**
     * The key of the intent extra that holds the publication path. When the extra is absent,
     * obtainPublicationPath returns null, and init passes that null on to FileManager,
     * TextSearchManager and ZonesStore.
     */
    public static final String EXTRA_PUBLICATION_PATH = "extra_publication_path";

    protected MViewPager mViewPagerView;
    protected RelativeLayout mOverlay;
    protected LinearLayout mHorizontalNavigationGroup;
    protected LinearLayout mBottomBarFromHorizontalNavigationGroup;

    protected ImageButton mCoverButton;
    protected ImageButton mContentButton;
    protected ImageView mArrow;
    protected ThumbsListView mThumbsListView;
    protected CategoriesListView mCategoriesListView;
    /**
     * Holds the android.R.id.content frame once init has run. The invisible category views are
     * attached to it, and clear sets it back to null after removing them.
     */
    protected FrameLayout rootLayout = null;
    /**
     * Holds the invisible category title views built by populateCategoryView. Each one sits in
     * rootLayout and is also handed to the CategoriesAdapter created in addCategoriesList.
     */
    protected List<View> mFakeCategoriesListView;

    protected TopicsListView mTopicsListView;
    protected MenuItem mTopicsMenuItem;

    /**
     * The chrome state as tracked by switchHorizontalNavigationVisibility alone. Direct show and
     * hide calls do not update it, and init resets it to false while it hides everything.
     */
    protected boolean isHorizontalNavigationVisible;
    protected Menu mMenu;

    protected PublicationStore mPublicationStore;
    protected ZoomManager mZoomManager;

    protected boolean mFirstShow = true;
    /**
     * Set to true by init. It makes the first onChangeCurrentPage after a start move the pager at
     * once, with no delayed thread.
     */
    protected boolean isFirstRun = true;

    private TextSearchView mTextSearchView;
    private SearchView mSearchView;
    private MenuItem mSearchViewMenuItem;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader_activity_menu, menu);
        // The menu references are kept so that later calls can change item visibility.
        // refreshActionBar runs here and again from showActionBar, because the menu and the store
        // come into being on separate paths; each step checks for null until both exist.
        mMenu = menu;
        mTopicsMenuItem = menu.findItem(R.id.action_topics);
        mSearchViewMenuItem = menu.findItem(R.id.action_search);
        refreshActionBar();
        return true;
    }

    /**
     * Shows or hides the topics item depending on whether the publication has topics. It then sets
     * up the search item when text search is supported and hides it when not. The topics branch
     * runs first because activateTopics makes every menu item visible, so the search decision that
     * follows overrides that for the search item.
     */
    protected void refreshActionBar() {
        if (mPublicationStore != null && mPublicationStore.isPublication()) {

            if (mPublicationStore.getPublicationVO().topics == null) {
                deactivateTopics();
            } else {
                activateTopics();
            }

            if (mSearchViewMenuItem != null) {
                if (TextSearchManager.getInstance().isTextSearchSupported()) {
                    // mSearchView is only ever assigned here. It stays null when text search is
                    // unsupported, and every other use of it checks for null.
                    mSearchView = (SearchView) mSearchViewMenuItem.getActionView();
                    setupSearchView(mSearchView);
                } else {
                    mSearchViewMenuItem.setVisible(false);
                }
            }

            if (mSearchView != null) {
                updateLayoutParamsOnSearchView();

                // The placeholder string is looked up by name in the app package. getIdentifier
                // returns 0 when no such resource exists, and getString(0) then throws.
                int resId = getResources().getIdentifier(
                        "Reader_Search_InputPlaceholder", "string",
                        getPackageName());
                mSearchView.setQueryHint(getResources().getString(resId));

                // The listeners are attached again on every refresh. This is harmless because each
                // setter replaces the previous listener.
                mSearchView
                        .setOnSearchClickListener(searchView_onSearchClickListener);
                mSearchView.setOnCloseListener(searchView_onCloseListener);
                mSearchView
                        .setOnQueryTextListener(searchView_onQueryTextListener);

                mSearchViewMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Restyles the search and close icons by walking fixed child indices of the support
     * SearchView's internal view tree. The casts to LinearLayout and ImageView depend on that
     * tree; a different tree would make them fail.
     */
    private void setupSearchView(SearchView searchView) {

        LinearLayout searchViewLayout = (LinearLayout) mSearchView
                .getChildAt(0);
        if (searchViewLayout != null) {
            ImageView searchIcon = (ImageView) searchViewLayout.getChildAt(1);
            if (searchIcon != null) {
                searchIcon.setAlpha(0.5f);

                // If the ic_search drawable is missing, the identifier is 0, so the icon keeps its
                // default image and only the reduced alpha applies.
                int resourceId = this.getResources().getIdentifier(
                        "ic_search", "drawable", getPackageName());
                if (resourceId > 0) {
                    searchIcon.setImageResource(resourceId);
                }
            }
        }

        LinearLayout collapsableLayout = (LinearLayout) searchViewLayout
                .getChildAt(2);
        if (collapsableLayout != null) {
            LinearLayout closeLayout = (LinearLayout) collapsableLayout
                    .getChildAt(1);
            if (closeLayout != null) {
                ImageView closeIcon = (ImageView) closeLayout.getChildAt(1);
                if (closeIcon != null) {
                    closeIcon.setAlpha(0.5f);

                    closeIcon.setImageResource(R.drawable.ic_search_close);
                }
            }
        }
    }

    /**
     * Hides the topics item and removes its click listener, so a stale item cannot open topics for
     * a publication that has none.
     */
    protected void deactivateTopics() {
        if (mTopicsMenuItem != null) {
            mTopicsMenuItem.setVisible(false);
            mTopicsMenuItem.setOnMenuItemClickListener(null);
        }
    }

    /**
     * showMenuItems makes every item visible first. Callers that need some items hidden must hide
     * them after this returns.
     */
    protected void activateTopics() {
        showMenuItems();

        if (mTopicsMenuItem != null) {
            mTopicsMenuItem.setVisible(true);
            mTopicsMenuItem
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showTopics();
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back while any chrome is showing (topics, navigation, the text search panel or
        // the search field) toggles the chrome instead of leaving. Only with the chrome hidden
        // does back go on to readerFinish.
        if (mTopicsListView.getVisibility() == View.VISIBLE
                || mHorizontalNavigationGroup.getVisibility() == View.VISIBLE
                || mTextSearchView.getVisibility() == View.VISIBLE
                || (mSearchView != null && mSearchView.isShown()))
            switchHorizontalNavigationVisibility();
        else
            readerFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean result = true;
        // The home/up item behaves like back with the chrome hidden: it zooms out first if a view
        // is zoomed, and otherwise finishes.
        switch (item.getItemId()) {
            case android.R.id.home:
                readerFinish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * When ZoomManager reports a zoom, this only zooms out the zoomed view and hides the status
     * bar again; the activity stays open. A second call finishes it.
     */
    protected void readerFinish() {
        if (mZoomManager != null && mZoomManager.isZoomed()) {
            ZoomManager.IZoom zoomableView = mZoomManager.getZoomView();
            if (zoomableView != null) {
                mZoomManager.zoomOut(zoomableView);
                WindowAppearanceUtil.hideStatusBar(this);
            }
        } else {
            this.finish();
        }
    }

    /**
     * Requires onCreateOptionsMenu to have run, since mMenu is used without a null check. The zoom
     * handlers call this before zooming in.
     */
    protected void hideMenuItems() {
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    protected void showMenuItems() {
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the pager and the zoom helper when they exist, then notifies the
        // application and sound-scope singletons.
        if (mViewPagerView != null)
            mViewPagerView.onPause();

        if (mZoomManager != null)
            mZoomManager.onPause();

        ApplicationManager.getInstance().activityPaused();
        SoundScopeManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A GONE bottom bar means the chrome was hidden, so the status bar is hidden again on
        // return; otherwise it is left as the system restores it.
        if (mHorizontalNavigationGroup != null
                && mBottomBarFromHorizontalNavigationGroup.getVisibility() == View.GONE)
            WindowAppearanceUtil.hideStatusBar(this);

        if (mViewPagerView != null)
            mViewPagerView.onResume();

        if (mZoomManager != null)
            mZoomManager.onResume();

        ApplicationManager.getInstance().activityResumed();
        SoundScopeManager.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // clear runs before super.onDestroy, so views and stores are released while the activity
        // is still fully set up.
        clear();
        super.onDestroy();
    }

    /**
     * Tears down in a set order. First the delayed pager thread is stopped, so it cannot post to a
     * pager that is being cleared. Then the zoom helper, zones, pager adapter and store are
     * released. After that the navigation lists, the invisible category views, search, EventBus
     * and sound scope go. Each field is nulled after release, so a repeated call skips what is
     * already gone.
     */
    protected void clear() {
        if (viewPagerThread != null) {
            viewPagerThread.interrupt();
            viewPagerThread = null;
        }

        if (mZoomManager != null) {
            mZoomManager.clear();
            mZoomManager = null;
        }

        ZonesStore.getInstance().clear();

        if (mViewPagerView != null) {
            mViewPagerView.removeAllViews();
            // The pager adapter is cleared after the pager's child views are removed, and the
            // pager reference is dropped afterwards.
            PagesAdapter pagesAdapter = (PagesAdapter) mViewPagerView
                    .getAdapter();
            if (pagesAdapter != null)
                pagesAdapter.clear();
            mViewPagerView = null;
        }

        if (mPublicationStore != null) {
            mPublicationStore.clear();
            mPublicationStore = null;
        }

        if (mArrow != null)
            removeArrow();

        if (mThumbsListView != null)
            removeThumbsList();

        if (mCategoriesListView != null)
            removeCategoriesList();

        // The topics view comes from the layout, so it is only unconfigured and dereferenced here,
        // not removed from its parent.
        if (mTopicsListView != null) {
            mTopicsListView.setOnItemSelectedListener(null);
            topicsListUnconfigureData();
            mTopicsListView = null;
        }

        // The category views were added straight to the content frame, so each one is removed from
        // there if still attached before the list is dropped.
        if (mFakeCategoriesListView != null) {
            for (View v : mFakeCategoriesListView) {
                if (this.rootLayout != null
                        && rootLayout.indexOfChild(v) != -1) {
                    rootLayout.removeView(v);
                }
            }
            mFakeCategoriesListView.clear();
            mFakeCategoriesListView = null;

            if (this.rootLayout != null)
                this.rootLayout = null;
        }

        TextSearchManager.getInstance().onDestroy();
        // Matches the guarded register in init. Registration therefore lasts from the first start
        // until destroy, not just while the activity is started.
        EventBus.getDefault().unregister(this);
        SoundScopeManager.getInstance().clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the layout is set here. All wiring happens in init, called from onStart, so it is
        // redone whenever the activity becomes visible again.
        setContentView(R.layout.reader_activity_layout);
    }

    /**
     * Rebuilds the reader state on every start. It creates a fresh store from the intent's path,
     * builds the category views and the pager adapter when a publication loaded, hooks up the
     * topics, search, navigation, overlay and zoom views from the layout, and finally hides
     * search, topics and chrome without animation.
     */
    protected void init() {

        // init runs on every onStart while unregistering only happens in clear, so the check keeps
        // the same subscriber from being registered a second time.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        ApplicationManager.getInstance().setCurrentActivity(this);


        // A new store replaces any earlier one on each start; the old store is not cleared here.
        mPublicationStore = new PublicationStore();

        //prepare publication
        mPublicationStore.setOnPublicationListener(this);
        String publicationPath = obtainPublicationPath();
        mPublicationStore.setPublicationVO(FileManager.obtainPublicationVO(publicationPath));

        //init reader search manager

        TextSearchManager.getInstance().setPublicationPath(publicationPath);

        //init zones store
        ZonesStore.getInstance().init(publicationPath);

        // This must be set before createCategoriesViewList, which adds views to it.
        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        // category's list
        if (mPublicationStore.isPublication()) {
            // Category views and the pager adapter are only created when the store holds a
            // publication. Without one, the pager has no adapter, and getPageVOFromPosition must
            // not be reached.
            createCategoriesViewList(mPublicationStore.getPublicationVO().categories);
        }

        mViewPagerView = (MViewPager) findViewById(R.id.viewPager);
        mViewPagerView.setOnPageChangeListener(viewPager_pageChangeListener);
        mViewPagerView.setOnViewPagerListener(this);
        if (mPublicationStore.isPublication()) {
            mViewPagerView.setAdapter(new PagesAdapter(this, mPublicationStore.getPages()));
        }

        // The topics list is filled straight away when the publication has topics.
        // hideTopics(true) at the end of init then hides it again at once.
        mTopicsListView = (TopicsListView) findViewById(R.id.topicsListView);

        if (mPublicationStore.isPublication() && mPublicationStore.getPublicationVO().topics != null)
            addTopicsList();

        mTopicsListView.setOnItemClickListener(topicsListView_itemClickListener);

        // The text search view is found by an id resolved by name. It needs the store and this
        // activity as its listener before any search can run.
        int resId = getResources().getIdentifier("textSearchView", "id",
                getPackageName());
        mTextSearchView = (TextSearchView) findViewById(resId);
        mTextSearchView.setPublicationStore(mPublicationStore);
        mTextSearchView.setTextSearchView(this);
        updateLayoutParamsOnTextSearchView();

        mHorizontalNavigationGroup = (LinearLayout) findViewById(R.id.horizontalNavigationGroup);
        // The chrome starts hidden, and the hideActionBar(true) call below puts the views into
        // that state to match the flag.
        isHorizontalNavigationVisible = false;

        mCoverButton = (ImageButton) findViewById(R.id.coverImageButton);
        mCoverButton.setOnClickListener(coverImageButton_onClickListener);

        mContentButton = (ImageButton) findViewById(R.id.contentImageButton);
        mContentButton.setOnClickListener(contentsButton_onClickListener);

        mBottomBarFromHorizontalNavigationGroup = (LinearLayout) findViewById(R.id.botomBarFromHorizontalNavigationGroup);

        mOverlay = (RelativeLayout) findViewById(R.id.overlay);
        mOverlay.setOnClickListener(overlay_clickListener);
        // The overlay starts invisible. Its fade-in listener makes it visible and its fade-out
        // listener makes it invisible again.
        mOverlay.setVisibility(View.INVISIBLE);

        mZoomManager = (ZoomManager) findViewById(R.id.zoomHelperView);

        // Reset so that the first page change after this start sets the pager position directly.
        isFirstRun = true;

        // Everything is hidden without animation where the method allows it. hideActionBar still
        // runs its overlay fade-out, but the bottom bar and navigation group go GONE straight
        // away.
        hideSearch(true, false);
        hideTopics(true);
        hideActionBar(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationManager.getInstance().setCurrentActivity(this);
        ApplicationManager.getInstance().keepScreenOn(true);

        // onStart both marks this as the current activity and keeps the screen on before the
        // reader is wired up.
        init();
    }

    /**
     * Called on every init, which runs from onStart, so the list is rebuilt each time the activity
     * restarts; the views of the earlier list are removed from the root frame first.
     */
    protected void createCategoriesViewList(List<IEntry> categories) {
        if (mFakeCategoriesListView != null) {
            for (View v : mFakeCategoriesListView) {
                rootLayout.removeView(v);
            }
        }
        mFakeCategoriesListView = new ArrayList<View>();

        // Each entry becomes one invisible title view. The list therefore keeps the same order and
        // size as categories, which the CategoriesAdapter receives alongside it.
        for (IEntry v : categories) {
            mFakeCategoriesListView.add(populateCategoryView(v));
        }
    }

    /**
     * Requires every entry to be a CategoryVO with a non-null title, since the casts and the
     * length() call fail otherwise. The title is written back to the entry unchanged whether it is
     * empty or not.
     */
    protected View populateCategoryView(IEntry v) {
        ((CategoryVO) v).title = ((CategoryVO) v).title.length() != 0 ? ((CategoryVO) v).title
                : "";
        String currTitle = ((CategoryVO) v).title;

        View categoryView = View.inflate(this, R.layout.category_layout, null);
        TextView categoryTitle = (TextView) categoryView;
        categoryTitle.setText(currTitle);
        categoryView.setClickable(false);
        // The view is invisible and not clickable but still laid out with wrap-content size in the
        // root frame. It is never shown as a control.
        categoryView.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(categoryView, lp);
        return categoryView;
    }

    /**
     * Builds the thumbs list once per show, only if none exists, and selects the current page by
     * its position.
     */
    protected void addThumbsList() {
        if (mPublicationStore != null && mPublicationStore.isPublication()
                && mPublicationStore.getPages() != null
                && mThumbsListView == null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mThumbsListView = new ThumbsListView(this, null);

            mThumbsListView.setDividerWidth(getResources()
                    .getDimensionPixelSize(R.dimen.thumbs_list_divider_size));
            mThumbsListView.setLayoutParams(lp);
            // The list is added last to the navigation group, after the categories list and the
            // arrow that the show listener adds first, so it sits at the bottom of that vertical
            // group.
            mThumbsListView.setSelected(true);
            mThumbsListView
                    .setOnItemSelectedListener(thumbsListView_itemSelectedListener);
            mHorizontalNavigationGroup.addView(mThumbsListView);

            ThumbsAdapter ta = new ThumbsAdapter(this.getApplicationContext(),
                    mPublicationStore.getPages());
            mThumbsListView.setAdapter(ta);

            PageVO page = mPublicationStore.getCurrentPage();
            if (page != null) {
                // The selection uses the store's position index. This matches the adapter because
                // the adapter is built from the same getPages() list.
                mThumbsListView.setSelection(mPublicationStore.getCurrentPagePosition());
            }
            ta.notifyDataSetChanged();
            mThumbsListView.requestLayout();
            mThumbsListView.invalidate();
        }
    }

    /**
     * Drops the adapter and listener before removing the view. A later addThumbsList sees null and
     * builds a fresh list.
     */
    protected void removeThumbsList() {
        if (mThumbsListView != null) {
            mThumbsListView.removeAllViewsInLayout();
            mThumbsListView.setAdapter(null);
            mThumbsListView.setOnItemSelectedListener(null);
            mHorizontalNavigationGroup.removeView(mThumbsListView);
            mThumbsListView = null;
        }
    }

    /**
     * Reuses the adapter already on the topics view when there is one, so repeated shows keep one
     * adapter. The top margin is updated first so that the list opens below the status bar and
     * action bar.
     */
    protected void addTopicsList() {

        if (mPublicationStore != null && mPublicationStore.isPublication()
                && mPublicationStore.getPublicationVO().topics != null) {

            updateLayoutParamsOnTopicsList();
            TopicsAdapter ta = (TopicsAdapter) mTopicsListView.getAdapter();
            if (ta == null)
                ta = new TopicsAdapter(this,
                        mPublicationStore.getPublicationVO().topics);

            mTopicsListView.setAdapter(ta);
            ta.notifyDataSetChanged();

            mTopicsListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The status bar and action bar heights can differ after a rotation, so the margins and
        // the search width are recomputed. The keyboard is hidden before the configuration is
        // applied.
        updateLayoutParamsOnTextSearchView();
        updateLayoutParamsOnTopicsList();
        updateLayoutParamsOnSearchView();
        hideKeyboard();
        super.onConfigurationChanged(newConfig);
    }

    protected void updateLayoutParamsOnTopicsList() {
        if (mTopicsListView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTopicsListView
                    .getLayoutParams();
            // For example, a 72-pixel status bar and a 168-pixel action bar give a top margin of
            // 240. The params are only rewritten when the value changed.
            int marginTop = getStatusBarHeight() + getActionBarHeight();
            if (lp != null && lp.topMargin != marginTop) {
                lp.setMargins(0, marginTop, 0, 0);
            }
        }
    }

    protected void updateLayoutParamsOnTextSearchView() {
        if (mTextSearchView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTextSearchView
                    .getLayoutParams();
            int topMargin = getStatusBarHeight() + getActionBarHeight();
            if (lp != null && lp.topMargin != topMargin) {
                lp.setMargins(0, topMargin, 0, 0);
            }
        }
    }

    protected void updateLayoutParamsOnSearchView() {
        if (mSearchView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSearchView
                    .getLayoutParams();
            if (lp != null) {
                // While the flag is set, large layouts use a fixed width from resources, and other
                // layouts fill the screen minus a left offset. When it is cleared, the field goes
                // back to MATCH_PARENT.
                if (isSearchViewCollapsed) {
                    if (isLargeLayout()) {
                        int resId = getResources().getIdentifier(
                                "text_search_view_width", "dimen",
                                getPackageName());
                        int width = getResources().getDimensionPixelSize(resId);
                        if (lp != null && lp.width != width) {
                            lp.width = width;
                        }

                    } else if (mTextSearchView != null) {
                        int resId = getResources().getIdentifier(
                                "text_search_view_left_offset", "dimen",
                                getPackageName());
                        int leftOffset = getResources()
                                .getDimensionPixelSize(resId);
                        // For example, a 1080-pixel-wide display with a 200-pixel offset gives the
                        // search field a width of 880.
                        lp.width = getResources().getDisplayMetrics().widthPixels
                                - leftOffset;
                    }
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }
    }

    /**
     * Must run after addCategoriesList, because it reads mCategoriesListView. When the publication
     * has no categories, that list is collapsed to height 0 and the arrow gets padding on both top
     * and bottom instead of only the bottom.
     */
    protected void addArrow() {
        if (mArrow == null) {
            mArrow = new ImageView(this);
            mArrow.setImageResource(R.drawable.arrow);
            int paddingArrow = this.getResources().getDimensionPixelSize(
                    R.dimen.horizontal_navigation_arrow_padding);
            mArrow.setPadding(0, 0, 0, paddingArrow);

            if (mPublicationStore.isPublication()
                    && !mPublicationStore.getPublicationVO().isCategories()) {
                if (mCategoriesListView.getLayoutParams() != null)
                    mCategoriesListView.getLayoutParams().height = 0;
                mArrow.setPadding(0, paddingArrow, 0, paddingArrow);

            }
            mHorizontalNavigationGroup.addView(mArrow);
        }
    }

    protected void removeArrow() {
        if (mArrow != null) {
            mArrow.setImageBitmap(null);
            mHorizontalNavigationGroup.removeView(mArrow);
            mArrow = null;
        }
    }

    /**
     * Builds the categories list at most once per show. It is guarded by the same store and pages
     * checks as the thumbs list, and by mCategoriesListView being null.
     */
    protected void addCategoriesList() {
        if (mPublicationStore != null && mPublicationStore.isPublication()
                && mPublicationStore.getPages() != null
                && mCategoriesListView == null) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            mCategoriesListView = new CategoriesListView(this, null);

            mCategoriesListView.setLayoutParams(lp);
            mCategoriesListView.setDividerWidth(getResources()
                    .getDimensionPixelSize(R.dimen.categories_list_divider_size));

            mCategoriesListView.setSelected(true);
            mCategoriesListView
                    .setOnItemSelectedListener(categoriesListView_itemSelectedListener);
            mHorizontalNavigationGroup.addView(mCategoriesListView);

            // The adapter receives both the category entries and the invisible views from
            // mFakeCategoriesListView built for them in init.
            CategoriesAdapter ca = new CategoriesAdapter(this,
                    mPublicationStore.getPublicationVO().categories,
                    mFakeCategoriesListView);

            mCategoriesListView.setAdapter(ca);
            PageVO page = mPublicationStore.getCurrentPage();
            if (page != null) {
                // The selection is the index of the first category that contains the current page.
                // That index is -1 when no category holds it.
                mCategoriesListView.setSelection(getCategoryVOIndexViaPageVO(page));
            }
            ca.notifyDataSetChanged();

            mCategoriesListView.requestLayout();
            mCategoriesListView.invalidate();
        }
    }

    /**
     * Expects the list to carry a CategoriesAdapter, since the adapter is cleared without a null
     * check. The adapter, listener and view are then detached so a later show can rebuild the
     * list.
     */
    protected void removeCategoriesList() {
        if (mCategoriesListView != null) {
            mCategoriesListView.removeAllViewsInLayout();
            CategoriesAdapter ca = (CategoriesAdapter) mCategoriesListView
                    .getAdapter();
            ca.clear();

            mCategoriesListView.setAdapter(null);
            mCategoriesListView.setOnItemSelectedListener(null);
            mHorizontalNavigationGroup.removeView(mCategoriesListView);
            mCategoriesListView = null;
        }
    }

    /**
     * Only acts once an adapter has been set. It removes the laid-out rows and hides the list, but
     * keeps the adapter for addTopicsList to reuse.
     */
    protected void topicsListUnconfigureData() {
        if (mTopicsListView != null) {
            TopicsAdapter ta = (TopicsAdapter) mTopicsListView.getAdapter();
            if (ta != null) {
                mTopicsListView.removeAllViewsInLayout();
                mTopicsListView.setVisibility(View.GONE);
            }
        }
    }

    // Listeners
    private View.OnClickListener overlay_clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap on the dimmed overlay closes the chrome, because the overlay is only visible
            // while the chrome is shown.
            switchHorizontalNavigationVisibility();
        }
    };

    private AdapterView.OnItemClickListener topicsListView_itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Object entity = parent.getItemAtPosition(position);
            TopicVO topicVO = null;
            if (entity instanceof TopicVO) {
                topicVO = (TopicVO) entity;
            }

            if (topicVO != null) {
                // topicVO.page is used as an index into the store's pages. A value outside that
                // list makes get throw.
                int pagePosition = topicVO.page;
                PageVO selectedPageVO = null;
                if (mPublicationStore.isPublication()) {
                    selectedPageVO = mPublicationStore.getPages().get(
                            pagePosition);
                }

                // Marks the change as list-driven, so the pager's onPageSelected that follows is
                // consumed by pageSelected instead of setting the store again.
                invokedSelectingViaTopicsListView = true;

                if (selectedPageVO != null) {
                    mPublicationStore.setCurrentPage(selectedPageVO,
                            pagePosition);
                }
            }
        }
    };

    /**
     * This flag and the two below each cover one source of selection. pageSelected clears only the
     * first one it finds set, and skips the store update for that call.
     */
    protected boolean invokedSelectingViaTopicsListView;

    private ViewPager.OnPageChangeListener viewPager_pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Every page the pager settles on goes through pageSelected. Scroll progress and
            // scroll state are ignored.
            ReaderActivity.this.pageSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    protected boolean invokedSelectingViaCategoriesListView = false;

    private AdapterView.OnItemSelectedListener categoriesListView_itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Object entry = parent.getItemAtPosition(position);
            PageVO chosenPageVO = null;
            if (entry instanceof CategoryVO
                    && ((CategoryVO) entry).pages != null) {
                // A category jumps to its first page. A category with an empty pages list makes
                // get(0) throw, while a null list is skipped.
                chosenPageVO = ((CategoryVO) entry).pages.get(0);
                invokedSelectingViaCategoriesListView = true;
                // indexOf gives -1 when that page is not in the store's list, and that -1 is
                // passed to setCurrentPage as the position.
                int pagePosition = mPublicationStore.getPages().indexOf(
                        chosenPageVO);
                mPublicationStore.setCurrentPage(chosenPageVO, pagePosition);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    protected boolean invokedSelectingViaThumbsListView = false;

    private AdapterView.OnItemSelectedListener thumbsListView_itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Object entry = parent.getItemAtPosition(position);
            if (entry instanceof PageVO) {
                PageVO chosenPageVO = (PageVO) entry;
                // The adapter position is passed on as the page position. This holds because the
                // thumbs adapter is built from getPages().
                invokedSelectingViaThumbsListView = true;
                if (mPublicationStore != null) {
                    mPublicationStore.setCurrentPage(chosenPageVO, position);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private Animation.AnimationListener bottomBarFromHorizontalNavigationGroupHide_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hide listeners change visibility at the end, so the view stays visible while it
            // animates out.
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);
        }
    };

    private Animation.AnimationListener overlayFadeOut_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mOverlay.setVisibility(View.INVISIBLE);
        }
    };

    private Animation.AnimationListener overlayFadeIn_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Show listeners change visibility at the start, so the view is visible for the whole
            // animation in.
            mOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    private Animation.AnimationListener bottomBarFromHorizontalNavigationGroupShow_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.VISIBLE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    private Animation.AnimationListener horizontalNavigationGroupShow_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The lists are built when the show animation starts, in the order categories, arrow,
            // thumbs. That order is what addArrow needs and also fixes their stacking in the
            // group.
            addCategoriesList();
            addArrow();
            addThumbsList();
            mHorizontalNavigationGroup.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    private Animation.AnimationListener horizontalNavigationGroupHide_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The lists are rebuilt on every show, so they are released when the hide finishes.
            // The content button is also deselected here.
            removeThumbsList();
            removeCategoriesList();
            removeArrow();
            mHorizontalNavigationGroup.setVisibility(View.GONE);
            mContentButton.setSelected(false);
        }
    };

    private Animation.AnimationListener topicsShow_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The selected icon is set as the topics start to show, and the list is filled then.
            if (mTopicsMenuItem != null)
                mTopicsMenuItem.setIcon(R.drawable.topics_button_selected);

            addTopicsList();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    private Animation.AnimationListener topicsHide_animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (mTopicsMenuItem != null)
                mTopicsMenuItem.setIcon(R.drawable.topics_button);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The rows are removed only when the hide animation has finished, so they stay visible
            // while it plays.
            topicsListUnconfigureData();
        }
    };

    private View.OnClickListener coverImageButton_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPublicationStore != null) {
                // Jumps to the first page through the store. This expects the pages list to have
                // at least one entry.
                PageVO page = mPublicationStore.getPages().get(0);
                mPublicationStore.setCurrentPage(page, 0);
            }
        }
    };

    private View.OnClickListener contentsButton_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showHorizontalNavigation();
        }
    };

    // Methods
    protected String obtainPublicationPath() {
        // Returns null when the intent has no extras or no value under EXTRA_PUBLICATION_PATH.
        String publicationPath = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            publicationPath = bundle.getString(EXTRA_PUBLICATION_PATH);
        }
        return publicationPath;
    }

    /**
     * Closes the topics and selects the content button every time. The show animation only starts
     * when the group is not yet visible and is not already animating, so repeated calls do not
     * restart it.
     */
    protected void showHorizontalNavigation() {
        hideTopics(false);
        mContentButton.setSelected(true);
        if (mHorizontalNavigationGroup.getVisibility() != View.VISIBLE
                && !isAnimationRunning(mHorizontalNavigationGroup)) {
            Animation horizontalNavigationGroupShowAnimation = AnimationUtils
                    .loadAnimation(getApplicationContext(),
                            R.anim.horizontal_navigation_group_show_animation);
            horizontalNavigationGroupShowAnimation
                    .setAnimationListener(horizontalNavigationGroupShow_animationListener);
            mHorizontalNavigationGroup
                    .startAnimation(horizontalNavigationGroupShowAnimation);
        }
    }

    /**
     * The guard skips a group that is already GONE or still animating. withoutAnimation applies
     * the hide listener's teardown at once, and otherwise the listener runs it when the animation
     * ends.
     */
    protected void hideHorizontalNavigation(boolean withoutAnimation) {
        if (mHorizontalNavigationGroup.getVisibility() != View.GONE
                && !isAnimationRunning(mHorizontalNavigationGroup)) {
            if (withoutAnimation) {
                mHorizontalNavigationGroup.setVisibility(View.GONE);
                removeThumbsList();
                removeCategoriesList();
                removeArrow();
                mContentButton.setSelected(false);
            } else {
                Animation horizontalNavigationGroupHideAnimation = AnimationUtils
                        .loadAnimation(getApplicationContext(),
                                R.anim.horizontal_navigation_group_hide_animation);
                horizontalNavigationGroupHideAnimation
                        .setAnimationListener(horizontalNavigationGroupHide_animationListener);
                mHorizontalNavigationGroup
                        .startAnimation(horizontalNavigationGroupHideAnimation);
            }
        }
    }

    /**
     * Flips the tracked state and shows or hides the chrome to match. Topics and search are closed
     * in either direction. The flag is written last, so the branch acts on the state from before
     * the flip.
     */
    protected void switchHorizontalNavigationVisibility() {
        boolean visible = !isHorizontalNavigationVisible;

        if (visible) {
            showHorizontalNavigation();
            // showActionBar also calls showHorizontalNavigation, but the second call finds the
            // show animation running and does nothing.
            showActionBar();
        } else {
            hideHorizontalNavigation(false);
            hideActionBar(false);
        }

        hideTopics(false);
        hideSearch(false, false);

        isHorizontalNavigationVisible = visible;
    }

    protected void setViewPagerCurrentItem(int pageNumber) {
        mViewPagerView.setCurrentItem(pageNumber, false);
    }

    /**
     * Scans the categories in order and returns the first whose pages contain the page, compared
     * with indexOf. For example, with category 0 holding pages 0 to 3 and category 1 holding pages
     * 4 to 7, page 5 gives 1. A page in no category, or no publication at all, gives -1.
     */
    protected int getCategoryVOIndexViaPageVO(PageVO searchedPageVO) {
        int categoryIndex = -1;
        if (!mPublicationStore.isPublication())
            return categoryIndex;

        ArrayList<IEntry> categories = mPublicationStore.getPublicationVO().categories;
        for (int i = 0; i < categories.size(); i++) {
            IEntry entry = categories.get(i);
            if (entry instanceof CategoryVO) {
                CategoryVO categoryVO = (CategoryVO) entry;
                if (categoryVO.pages != null) {
                    int pageIndex = categoryVO.pages.indexOf(searchedPageVO);
                    if (pageIndex != -1) {
                        return i;
                    }
                }
            }
        }

        return categoryIndex;
    }

    /**
     * Hides the status bar, fades the overlay out and closes the navigation group. The bottom bar
     * is then either set GONE at once or animated out, unless it is already GONE or still
     * animating.
     */
    protected void hideActionBar(boolean withoutAnimation) {
        WindowAppearanceUtil.hideStatusBar(this);
        Animation overlayFadeOutAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_out);
        overlayFadeOutAnimation
                .setAnimationListener(overlayFadeOut_animationListener);
        mOverlay.startAnimation(overlayFadeOutAnimation);

        // Setting GONE before the check below means that, with no animation, the bottom-bar
        // animation is never started.
        if (withoutAnimation)
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);

        hideHorizontalNavigation(withoutAnimation);

        if (mBottomBarFromHorizontalNavigationGroup.getVisibility() != View.GONE
                && !isAnimationRunning(mBottomBarFromHorizontalNavigationGroup)) {
            Animation bottomBarFromHorizontalNavigationGroupHideAnimation = AnimationUtils
                    .loadAnimation(getApplicationContext(),
                            R.anim.horizontal_navigation_group_hide_animation);
            bottomBarFromHorizontalNavigationGroupHideAnimation
                    .setAnimationListener(bottomBarFromHorizontalNavigationGroupHide_animationListener);
            mBottomBarFromHorizontalNavigationGroup
                    .startAnimation(bottomBarFromHorizontalNavigationGroupHideAnimation);
        }
    }

    protected void showActionBar() {
        // The action bar items are refreshed before the status bar and chrome appear, so the
        // topics and search items match the current publication.
        refreshActionBar();

        WindowAppearanceUtil.showStatusBar(this);

        showHorizontalNavigation();
        Animation overlayFadeInAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);
        overlayFadeInAnimation
                .setAnimationListener(overlayFadeIn_animationListener);
        mOverlay.startAnimation(overlayFadeInAnimation);

        // The bottom bar only animates in when it is not already visible. Unlike the other show
        // paths, a running animation is not checked for here.
        if (mBottomBarFromHorizontalNavigationGroup.getVisibility() != View.VISIBLE) {
            Animation bottomBarFromHorizontalNavigationGroupShowAnimation = AnimationUtils
                    .loadAnimation(getApplicationContext(),
                            R.anim.horizontal_navigation_group_show_animation);
            bottomBarFromHorizontalNavigationGroupShowAnimation
                    .setAnimationListener(bottomBarFromHorizontalNavigationGroupShow_animationListener);
            mBottomBarFromHorizontalNavigationGroup
                    .startAnimation(bottomBarFromHorizontalNavigationGroupShowAnimation);
        }
    }

    /**
     * Closes the navigation group first, then animates the topics in unless they are already
     * visible or animating.
     */
    protected void showTopics() {
        hideHorizontalNavigation(false);
        if (mTopicsListView.getVisibility() != View.VISIBLE
                && !isAnimationRunning(mTopicsListView)) {
            Animation topicsShowAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.topics_show_animation);
            topicsShowAnimation
                    .setAnimationListener(topicsShow_animationListener);
            mTopicsListView.startAnimation(topicsShowAnimation);
        }
    }

    /**
     * Collapses the search field and hides the panel. searchTextAgain is passed straight to the
     * panel. The collapsed flag is cleared, so the field width returns to MATCH_PARENT.
     */
    protected void hideSearch(boolean withoutAnimation, boolean searchTextAgain) {
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
        }
        mTextSearchView.hide(withoutAnimation, searchTextAgain);

        isSearchViewCollapsed = false;
        updateLayoutParamsOnSearchView();
    }

    /**
     * Does nothing for a list that is already GONE or mid-animation. withoutAnimation hides and
     * unconfigures it at once, and otherwise the hide listener unconfigures it when the animation
     * ends.
     */
    protected void hideTopics(boolean withoutAnimation) {
        if (mTopicsListView != null
                && mTopicsListView.getVisibility() != View.GONE
                && !isAnimationRunning(mTopicsListView)) {
            if (withoutAnimation) {
                topicsListUnconfigureData();
                mTopicsListView.setVisibility(View.GONE);
            } else {
                Animation topicsHideAnimation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.topics_hide_animation);
                topicsHideAnimation
                        .setAnimationListener(topicsHide_animationListener);
                mTopicsListView.startAnimation(topicsHideAnimation);
            }
        }
    }

    /**
     * A pager change that follows a list or topic selection only clears that source's flag and
     * returns null, because the store already holds the page. Any other change looks up the page
     * at that position and sets it on the store.
     */
    protected PageVO pageSelected(int position) {
        PageVO pageVO = null;

        if (invokedSelectingViaTopicsListView)
            invokedSelectingViaTopicsListView = false;
        else if (invokedSelectingViaThumbsListView)
            invokedSelectingViaThumbsListView = false;
        else if (invokedSelectingViaCategoriesListView)
            invokedSelectingViaCategoriesListView = false;
        else {
            pageVO = getPageVOFromPosition(position);
            if (pageVO != null) {
                mPublicationStore.setCurrentPage(pageVO, position);
            }
        }

        return pageVO;
    }

    protected PageVO pageSelected(TextSearchAdapter.TextSearchResultVO result) {
        PageVO pageVO = null;

        // The page index stored in the search result selects the page. The result is attached to
        // that page before the store is told it is current.
        pageVO = getPageVOFromPosition(result.result.page);
        if (pageVO != null) {
            pageVO.setTextSearchResultVO(result);

            mPublicationStore.setCurrentPage(pageVO, result.result.page);
        }
        return pageVO;
    }

    /**
     * Requires the pager adapter to be set. It returns null when the adapter's entry at that
     * position is not a PageVO.
     */
    protected PageVO getPageVOFromPosition(int position) {
        PageVO pageVO = null;

        PagesAdapter pa = (PagesAdapter) mViewPagerView.getAdapter();
        Object pageEntry = pa.getDataFromPosition(position);
        if (pageEntry instanceof PageVO) {
            pageVO = (PageVO) pageEntry;
        }

        return pageVO;
    }

    @Override
    public void onPageLinkSelected(PageLinkVO pageLinkVO) {
        // The link's value is used as an index into the store's pages. A value outside that range
        // makes get throw.
        PageVO selectedPageVO = mPublicationStore.getPages().get(
                pageLinkVO.value);
        mPublicationStore.setCurrentPage(selectedPageVO, pageLinkVO.value);
    }

    /**
     * The single helper thread that delays moving the pager while the lists scroll.
     * onChangeCurrentPage and clear interrupt it and set it to null.
     */
    private Thread viewPagerThread;

    /**
     * Waits 500 milliseconds, then moves the pager on the UI thread. The position is read from the
     * store when the posted code runs, so the pager lands on the latest current page, not the one
     * from when the thread started.
     */
    private Runnable viewPagerRunnable = new Runnable() {

        @Override
        public void run() {
            if (!Thread.interrupted()) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPublicationStore != null) {
                            int pagePosition = mPublicationStore
                                    .getCurrentPagePosition();
                            setViewPagerCurrentItem(pagePosition);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onChangeCurrentPage(PageVO pageVO, int position) {
        // Scoped sounds stop outside their scope: those handed over and those on the pages kept
        SoundScopeManager.getInstance().updatePageData(pageVO);
        // Assumes every direct child of the pager is a ViewGroup. Only its direct SoundZoneView
        // children are told the page changed.
        for (int i = 0; i < mViewPagerView.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) mViewPagerView.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                if (page.getChildAt(j) instanceof SoundZoneView)
                    ((SoundZoneView) page.getChildAt(j)).onChangeCurrentPage();
            }
        }
        // An earlier delayed move is cancelled, so only the newest page change can start the next
        // delayed move.
        if (viewPagerThread != null && !viewPagerThread.isInterrupted()) {
            viewPagerThread.interrupt();
            viewPagerThread = null;
        }

        int categoryVOIndex = getCategoryVOIndexViaPageVO(pageVO);
        // On the first change after init, the pager jumps straight to the page and any lists that
        // exist scroll to match.
        if (isFirstRun) {
            setViewPagerCurrentItem(position);
            if (mThumbsListView != null)
                mThumbsListView.scrollToPosition(position, 500);

            if (mCategoriesListView != null)
                mCategoriesListView.scrollToPosition(categoryVOIndex, 500);

            isFirstRun = false;
        } else {
            // Later changes scroll whichever lists exist. When at least one of them scrolled and
            // no thread is pending, the pager move is deferred to the helper thread. With no lists
            // showing, the pager moves at once.
            boolean handled = false;
            if (mThumbsListView != null) {
                mThumbsListView.scrollToPosition(position, 500);
                handled = true;
            }

            if (mCategoriesListView != null) {
                mCategoriesListView.scrollToPosition(categoryVOIndex, 500);
                handled = true;
            }

            if (viewPagerThread == null && handled) {
                viewPagerThread = new Thread(viewPagerRunnable);
                viewPagerThread.start();
            } else {
                setViewPagerCurrentItem(position);
            }
        }
    }

    /**
     * EventBus delivers a single page tap here on the main thread, and the tap toggles the chrome.
     */
    public void onEventMainThread(PageSingleTapEvent e) {
        this.switchHorizontalNavigationVisibility();
    }

    public void onEventMainThread(SoundEvent e) {
    }

    @Override
    public void onViewPagerSwitchNavigationVisibility() {
        this.switchHorizontalNavigationVisibility();
    }

    @Override
    public void onSelected(HyperLinkVO data) {
        Intent intent;
        // A target of "external", compared without case, opens the link in another app through
        // ACTION_VIEW. Any other target opens WebViewActivity with the link under the "url" extra.
        if (!data.target.equalsIgnoreCase("external")) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", data.url);
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(data.url));
            startActivity(intent);
        }

    }

    @Override
    public void onSelected(ScrollViewVO scrollViewVO) {
        // Selecting a scroll zone toggles the chrome, just like a page tap.
        switchHorizontalNavigationVisibility();
    }


    @Override
    public void onSelected(GalleryVO data) {
        Intent intent = new Intent(this, GalleryActivity.class);
        // The gallery is passed as a parcelable under "GalleryParcelable" for GalleryActivity to
        // read.
        intent.putExtra("GalleryParcelable",
                new GalleryVO.GalleryParcelable(data));
        startActivity(intent);
    }

    @Override
    public void onZoom(GalleryVO data, ZoomManager.IZoom zoomView) {
        // A view that already has a zoomer is zoomed out. Otherwise the menu items are hidden and
        // the view is zoomed in. The other two onZoom handlers follow the same rule.
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            hideMenuItems();
            mZoomManager.zoomIn(zoomView);
        }
    }

    @Override
    public void onSelected(VideoVO data) {
        Uri vuri = Uri.parse(data.src);
        String vhost = vuri.getHost();
        Intent intent;
        // Only an external video whose host contains "youtube.com" or "vimeo.com" anywhere goes to
        // another app through ACTION_VIEW. A relative source, which has a null host, and every
        // other source play in VideoActivity.
        if (data.external && vhost != null
                && ((vhost.indexOf("youtube.com") > -1) || (vhost.indexOf("vimeo.com") > -1))) {
            intent = new Intent(Intent.ACTION_VIEW, vuri);
        } else {
            intent = new Intent(this, VideoActivity.class);
            intent.putExtra("VideoParcelable", new VideoVO.VideoVOParcelable(data));
        }
        startActivity(intent);
    }

    @Override
    public void onZoom(VideoVO data, ZoomManager.IZoom zoomView) {
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            hideMenuItems();
            mZoomManager.zoomIn(zoomView);
        }
    }

    @Override
    public void onSelected(AttachedDocumentVO data) {
        Intent attached_file = new Intent(Intent.ACTION_VIEW);

        File file = new File(data.src);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // Takes everything after the last dot, so "a.b.pdf" yields "pdf", and a name without a
        // dot yields the whole name. An unknown extension gives a null MIME type.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String mimeType = myMime.getMimeTypeFromExtension(extension);

        // The file path becomes a file URI typed with the looked-up MIME type. When no installed
        // app can handle it, startActivity throws ActivityNotFoundException.
        attached_file.setDataAndType(Uri.fromFile(file), mimeType);
        startActivity(attached_file);
    }

    @Override
    public void onSelected(ImageSequenceVO data) {
        Intent intent = new Intent(this, ImageSequenceActivity.class);
        // The sequence is passed as a parcelable under "imageSequenceParcelable" for
        // ImageSequenceActivity to read.
        intent.putExtra("imageSequenceParcelable",
                new ImageSequenceVO.ImageSequenceVOParcelable(data));
        startActivity(intent);
    }

    @Override
    public void onZoom(ImageSequenceVO data, ZoomManager.IZoom zoomView) {
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            hideMenuItems();
            mZoomManager.zoomIn(zoomView);
        }
    }

    @Override
    public void onTextSearchViewHide() {
        // Closing the search panel toggles the chrome, so the rest of it closes as well.
        switchHorizontalNavigationVisibility();
    }

    @Override
    public void onTextSearchViewShow() {
        hideHorizontalNavigation(false);
    }

    @Override
    public void onTextSearchItemResult(
            TextSearchAdapter.TextSearchResultVO textSearchResultVO) {
        // The chosen row's position is saved, so that reopening search can scroll the result list
        // back to it.
        TextSearchManager.getInstance().setLastSearchItemPosition(
                textSearchResultVO.getItemPosition());
        pageSelected(textSearchResultVO);

        // After a result is opened, the chrome toggles, so that the chosen page shows without the
        // search panel over it.
        switchHorizontalNavigationVisibility();
    }

    private View.OnClickListener searchView_onSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mSearchView != null) {
                // The flag is set before the width is recomputed, so the expanded field takes its
                // reduced width. The last query is submitted again with setQuery(..., true) to
                // refill the panel before it is shown.
                isSearchViewCollapsed = true;
                updateLayoutParamsOnSearchView();
                mTextSearchView
                        .getListView()
                        .setSelection(
                                TextSearchManager.getInstance()
                                        .getLastSearchItemPosition());
                mSearchView
                        .setQuery(
                                TextSearchManager.getInstance()
                                        .getLastSearchString(), true);
                mTextSearchView.show();
            }
        }
    };

    private boolean isSearchViewCollapsed;

    private SearchView.OnCloseListener searchView_onCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // When the panel has no animation attached, the hide callback is invoked directly
            // here. Returning true tells SearchView that the close has been handled.
            hideSearch(false, true);
            if (mTextSearchView.getAnimation() == null) {
                onTextSearchViewHide();
            }
            return true;
        }
    };

    private SearchView.OnQueryTextListener searchView_onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String queryText) {
            // In landscape layouts, a submit only hides the keyboard and is consumed. Elsewhere,
            // false lets SearchView do its default submit handling.
            if (isLandscapeLayout()) {
                hideKeyboard();
                return true;
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String queryText) {
            // Every text change searches again straight away, after the panel's top margin is
            // refreshed.
            updateLayoutParamsOnTextSearchView();
            mTextSearchView.search(queryText);
            return true;
        }
    };

    private void hideKeyboard() {
        // Only hide when some view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A view counts as animating while it has an attached animation that has not ended. The show
     * and hide methods use this to avoid restarting an animation that is in progress.
     */
    private boolean isAnimationRunning(View view) {
        return view != null && view.getAnimation() != null
                && !view.getAnimation().hasEnded();
    }

    /**
     * Uses the top edge of the window's visible display frame, so the value is measured when
     * called rather than read from a fixed resource.
     */
    private int getStatusBarHeight() {
        return getWindowRectangle().top;
    }

    /**
     * Resolves the actionBarSize attribute by name in the app package and converts it to pixels.
     * For example, 56dp at a density of 3 gives 168. If the theme cannot resolve it, the result is
     * 0.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        int resId = getResources().getIdentifier("actionBarSize", "attr",
                getPackageName());

        if (getTheme().resolveAttribute(resId, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Reads a bool resource found by name. If it is missing, the identifier is 0 and getBoolean
     * throws Resources.NotFoundException. The same holds for isLandscapeLayout.
     */
    private boolean isLargeLayout() {
        int resId = getResources().getIdentifier("is_large_layout", "bool",
                getPackageName());
        return getResources().getBoolean(resId);
    }

    private boolean isLandscapeLayout() {
        int resId = getResources().getIdentifier("is_landscape_layout", "bool",
                getPackageName());
        return getResources().getBoolean(resId);
    }

    /**
     * Fills a new Rect with the part of the screen that the window's decor view can currently see.
     */
    private Rect getWindowRectangle() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle;
    }
}
