/*
 * Renders one publication in the library as a cover with overlays, a title, an action button and a
 * download progress bar, and turns taps into events on the default EventBus. init inflates the
 * layout and looks up the child views once. configure then stores the publication and refreshes
 * the action button, highlight overlay and flag from it. As a PublicationDownloader observer, the
 * view receives calls that show or hide the download overlay, report progress and refresh the
 * button. Cover taps post a preview event, highlight taps and the context menu's read item post a
 * read event, and the delete item posts a delete event, each carrying the stored publication.
 */
package com.brisanor.android.le.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.events.PublicationDeleteEvent;
import com.brisanor.android.le.events.PublicationPreviewEvent;
import com.brisanor.android.le.events.PublicationReadEvent;
import com.brisanor.android.le.models.PublicationActionButtonConfigurator;
import com.brisanor.android.le.models.PublicationDownloader;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.PublicationStore;

import de.greenrobot.event.EventBus;

import sk.brisanor.android.debug.R;

public class LibraryItemView extends RelativeLayout implements PublicationDownloader.PublicationDownloadObserver {

	// Properties
	private PublicationDownloader publicationDownloader;
	/**
	 * Shared by every listener and observer callback below; only configure sets it.
	 */
	private Publication mPublication;
	
	// Member views
	private ImageView mCoverImageView;
	/**
	 * Both lens images are hidden in init and nothing here shows them again; callers can reach
	 * them only through the getters.
	 */
	private ImageView mCoverLeftLensImageView;
	private ImageView mCoverTopRightLensImageView;
	private TextView mTitleTextView;
	private PublicationActionButton mActionButton;
	private TextProgressBar mTextProgressBar;
	private ImageView mCoverShadowImageView;
	/**
	 * Visible only while the publication's download state is FINISHED, so only then can it take
	 * the tap that posts a read event.
	 */
	private RelativeLayout mCoverHighlight;
	private TextView mFlagText;
	/**
	 * Shown only for a sandbox publication that is not the actual release.
	 */
	private RelativeLayout mSandboxOverlay;
	
	/**
	 * Shown and hidden together with the progress bar by setDownloadStateEnabled.
	 */
	private RelativeLayout mDownloadOverlay;
	private LinearLayout mActionGroup;
	
	// Context menu
	private MenuItem mReadMenuItem;
	/**
	 * Both menu items are looked up again each time the context menu is built.
	 */
	private MenuItem mDeleteMenuItem;
	
	
	// ----------------------------------------
	// Accessors
	// ----------------------------------------
	
	public PublicationDownloader getPublicationDownloader() {
		return this.publicationDownloader;
	}
	
	public void setPublicationDownloader(PublicationDownloader downloader) {
		// onDetachedFromWindow unregisters this view from the downloader stored here.
		this.publicationDownloader = downloader;
	}
	
	
	public ImageView getCoverImageView() {
		return this.mCoverImageView;
	}
	
	
	public TextView getFlagText() {
		return this.mFlagText;
	}
	
	public ImageView getCoverLeftLensImageView() {
		return this.mCoverLeftLensImageView;
	}
	
	public ImageView getCoverShadowImageView() {
		return this.mCoverShadowImageView;
	}
	
	public RelativeLayout getCoverHighlightOverlay() {
		return this.mCoverHighlight;
	}
	
	public ImageView getCoverTopRightLensImageView() {
		return this.mCoverTopRightLensImageView;
	}
	
	public TextView getTitleTextView() {
		return this.mTitleTextView;
	}
	
	public PublicationActionButton getActionButton() {
		return this.mActionButton;
	}
	
	public TextProgressBar getTextProgressBar() {
		return this.mTextProgressBar;
	}
	
	
	// ----------------------------------------
	// Publication control
	// ----------------------------------------
	
	public void configure(Publication publication) {
		// configure must run before any tap, context menu or observer callback, because those read
		// mPublication without a null check.
		this.mPublication = publication;
		
		updateActionButton();	
		updateFlag();
	}
	
	public RelativeLayout getDownloadOverlay() {
		return this.mDownloadOverlay;
	}
	
	public RelativeLayout getSandboxOverlay() {
		return this.mSandboxOverlay;
	}
	
	public LinearLayout getActionGroup() {
		return this.mActionGroup;
	}
	
	
	// ----------------------------------------
	// Init and Layout
	// ----------------------------------------
	
	
	public LibraryItemView(Context context) {
		super(context);
		// init needs the context from super and the listener fields, which Java initialises after
		// super returns and before this line.
		init(null, 0);
	}

	public LibraryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LibraryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	@Override
	public void setDownloadStateEnabled(boolean enableDownloadState, boolean animated) {
		if (enableDownloadState) {
			// Enable downloadoverlay			
			this.mTextProgressBar.setVisibility(View.VISIBLE);
			this.mDownloadOverlay.setVisibility(View.VISIBLE);
		} else {
			
			// Release downloadoverlay
			this.mTextProgressBar.setVisibility(View.INVISIBLE);			
			// The progress bar becomes INVISIBLE and keeps its space, while the overlay becomes
			// GONE and takes none.
			this.mDownloadOverlay.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public boolean isDownloadingStateEnabled() {
		// isShown is true only if the bar and all its ancestors are VISIBLE and the view is
		// attached, so a detached or hidden row reports false even after the state was enabled.
		return this.mTextProgressBar.isShown();
	}
	
	@Override
	public void setDownloadProgress(float progress, String text) {		
		// Any negative progress is passed on as -1 instead of a percentage, with the same maximum
		// of 100.
		if (progress < 0) {
			this.mTextProgressBar.updateProgress(100, -1, text, this.mPublication);
		} else {						
			// progress is a 0..1 fraction; for example, 0.456 becomes Math.round(45.6) = 46 out of
			// 100.
			int progressPercent = Math.round(progress * 100.0f);
			this.mTextProgressBar.updateProgress(100, progressPercent, text, this.mPublication);
		}
	}

	@Override
	public void updateActionButton() {
		// The configurator styles the button from the stored publication, and the highlight
		// overlay is then brought in line with the same download state.
		PublicationActionButtonConfigurator.configure(this.getActionButton(), this.mPublication);
		
		// Cover textured overlay
		updateHighlightOverlay();
	}
	
	/**
	 * Re-evaluates the flag and the sandbox overlay first; the given visibility then applies to
	 * the action group only, and the flag keeps the visibility updateFlag chose.
	 */
	public void setVisibilityOverlays(int visibility) {
		updateFlag();
		getActionGroup().setVisibility(visibility);
	}
	
	protected void updateFlag() {
		// Flag
		if (PublicationStore.getInstance().isPublicationActualRelease(this.mPublication)) {
			getFlagText().setText("Actual release");
			getFlagText().setVisibility(View.GONE);
			getSandboxOverlay().setVisibility(View.GONE);
		} else if (mPublication.getIsSandbox()) {
			getFlagText().setText("Sandbox");
			getFlagText().setVisibility(View.VISIBLE);
			getSandboxOverlay().setVisibility(View.VISIBLE);
		} else {
			getFlagText().setText("");
			getFlagText().setVisibility(View.GONE);
			getSandboxOverlay().setVisibility(View.GONE);
		}
	}
	
	protected void updateHighlightOverlay() {
		// INVISIBLE rather than GONE keeps the overlay's space in the layout.
		if (this.mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {			
			getCoverHighlightOverlay().setVisibility(View.VISIBLE);
		} else {
			getCoverHighlightOverlay().setVisibility(View.INVISIBLE);
		}
	}
	
	protected void init(AttributeSet attrs, int defStyle) {		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout becomes this view's children and the findViewById
		// calls below search them.
		inflater.inflate(R.layout.library_item_layout, this, true);
		this.mCoverImageView = (ImageView)findViewById(R.id.library_item_cover_image);
		mCoverImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previews are blocked only while unpacking, downloading or deleting; every other
				// state, FINISHED included, posts the preview event.
				if (mPublication.getDownloadStateEnum() != PublicationDownloadState.UNPACKING &&
					mPublication.getDownloadStateEnum() != PublicationDownloadState.DOWNLOADING &&
					mPublication.getDownloadStateEnum() != PublicationDownloadState.DELETING) {
					EventBus.getDefault().post(new PublicationPreviewEvent(mPublication));
				}
			}
		});
		this.mCoverLeftLensImageView = (ImageView)findViewById(R.id.library_item_cover_left_lens_image);
		this.mCoverLeftLensImageView.setVisibility(View.GONE);
		this.mCoverTopRightLensImageView = (ImageView)findViewById(R.id.library_item_cover_top_right_lens_image);
		this.mCoverTopRightLensImageView.setVisibility(View.GONE);
		this.mCoverShadowImageView = (ImageView)findViewById(R.id.library_item_cover_shadow_image);
		this.mCoverShadowImageView.setVisibility(View.GONE);
		this.mCoverHighlight = (RelativeLayout)findViewById(R.id.library_item_highlight_overlay);
		this.mCoverHighlight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uses the same FINISHED test as updateHighlightOverlay, so a read event is posted
				// only for a completed download.
				if (mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
					EventBus.getDefault().post(new PublicationReadEvent(mPublication));
				}
			}			
		});
		this.mFlagText = (TextView)findViewById(R.id.library_item_flag_text);
		this.mTitleTextView = (TextView)findViewById(R.id.library_item_title);
		this.mActionButton = (PublicationActionButton)findViewById(R.id.library_item_button);
		// The listener field is already initialised here, because field initialisers run before
		// the constructor reaches init.
		this.mActionButton.setOnClickListener(actionButton_clickListener);
		this.mTextProgressBar = (TextProgressBar)findViewById(R.id.library_item_textprogressbar);
		this.mDownloadOverlay = (RelativeLayout)findViewById(R.id.library_item_download_overlay);
		
		this.mSandboxOverlay = (RelativeLayout)findViewById(R.id.library_item_sandbox_overlay);
		
		this.mActionGroup = (LinearLayout)findViewById(R.id.library_item_action_group);
		
		// Start with the download state disabled
		this.setDownloadStateEnabled(false, false);
	}


	// ----------------------------------------
	// Events
	// ----------------------------------------
	
	// Context menu
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		// Builds the items for the publication stored now; unless it is FINISHED, the menu gets no
		// items from this class.
		this.inflateContextMenu(this.mPublication, menu);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.publicationDownloader != null) {
			// Stops the downloader from calling back a row that has left the window; when no
			// downloader was set, nothing happens.
			this.publicationDownloader.removeDownloadObserver(this);
		}
	}
	
	protected void inflateContextMenu(Publication publication, ContextMenu menu) {
		
		// A null publication or any state other than FINISHED leaves the menu as super built it.
		if (publication != null && publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
			// The inflater comes from ApplicationManager's current activity, so one must be set
			// when the menu opens.
			MenuInflater menuInflater = ApplicationManager.getInstance().getCurrentActivity().getMenuInflater();
			menuInflater.inflate(R.menu.library_item_context_menu, menu);
			
			this.mReadMenuItem = menu.findItem(R.id.read);			
			this.mReadMenuItem.setOnMenuItemClickListener(readMenuItem_onMenuItemClickListener);
			
			this.mDeleteMenuItem = menu.findItem(R.id.delete);
			this.mDeleteMenuItem.setOnMenuItemClickListener(deleteMenuItem_onMenuItemClickListener);
		}
	}
	
	
	// ----------------------------------------
	// Listeners
	// ----------------------------------------
	
	private MenuItem.OnMenuItemClickListener readMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Posts the publication stored at tap time, which may differ from the one the menu was
			// built for if configure ran in between.
			EventBus.getDefault().post(new PublicationReadEvent(mPublication));
			return true;
		}
	};
	
	private MenuItem.OnMenuItemClickListener deleteMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			EventBus.getDefault().post(new PublicationDeleteEvent(mPublication));
			return true;
		}
	};
	
	/**
	 * The button's public tapCallback is read with no null check, so a callback must be assigned
	 * before the first tap.
	 */
	private OnClickListener actionButton_clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Delegate the tap to the callback configured on the button
			mActionButton.tapCallback.onTapHandler();
		}
	};
		
}
