/*
 * Shows the previews of one publication, looked up by the product identifier in its arguments. It
 * presents them as a pager with a per-page title and description, an action button and a close
 * button: a sized dialog on large layouts, full-screen on narrow ones. onCreateView finds the
 * publication and either fills the pager from stored previews, asks PublicationPreviewsStore to
 * obtain them and fills the pager in the callback, or shows an error text. Closing by back key,
 * close button or action button goes through close, which releases the previews store, dismisses
 * or pops the fragment and posts a PreviewCloseEvent.
 */
package com.brisanor.android.le.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.le.LibraryActivity;
import com.brisanor.android.le.events.PreviewCloseEvent;
import com.brisanor.android.le.models.PublicationActionButtonConfigurator;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationPreview;
import com.brisanor.android.le.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.le.stores.PublicationPreviewsStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.ui.adapters.PreviewsPagerAdapter;
import com.brisanor.android.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PreviewDialogFragment extends DialogFragment {
 
	// Member
	private Publication mPublication;
	/**
	 * Set before each explicit close; while it is false, onDestroyView runs close itself, so a
	 * teardown by any other path still releases the store and posts the event.
	 */
	private boolean isPreventBackButton = false;
	
	// Member views
	private ViewPager mPager;
	private TextView mDescriptionTitle;
	private TextView mDescription;
	private PublicationActionButton mActionButton;
	private ProgressBar mPreviewProgressBar;
	private TextView mErrorText;
	

	
	// ----------------------------------------
	// Fragment lifecycle
	// ----------------------------------------
	
	@Override
	public void onStart() {
		super.onStart();
		// Only large layouts get a fixed window size, taken in pixels from dimension resources.
		if (this.getResources().getBoolean(R.bool.is_large_layout)) {
			setDialogSize(
					this.getResources().getDimensionPixelSize(sk.brisanor.android.debug.R.dimen.preview_dialog_default_width), 
					this.getResources().getDimensionPixelSize(sk.brisanor.android.debug.R.dimen.preview_dialog_default_height));	
		}		
	}
	
	@Override
	public void onDestroyView() {
		if (! isPreventBackButton) {
			close(true);
		}		
		// Cleared on every teardown, whichever path closed the preview.
		if ((getActivity() != null) && (getActivity() instanceof LibraryActivity)) {
			((LibraryActivity)getActivity()).isPreviewShown = false;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // getDialog() is null when the fragment is shown as plain content, so the window
	    // background is set only in dialog mode.
	    if(getDialog() != null) {
	        getDialog().getWindow().
	                setBackgroundDrawableResource(sk.brisanor.android.debug.R.drawable.white_dialog_background);
	    }
	}
		
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Outside touches do not close the dialog; the back key is handled by the key listener
		// instead.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(dialogOnKeyListener);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(sk.brisanor.android.debug.R.layout.preview_dialog_layout, container, false);
		
		// Obtain parent publication identifier
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The argument key must match the one used by whoever builds the fragment's arguments.
			String productIdentifier = bundle.getString("extra_publication_identifier");
			if (productIdentifier != null && productIdentifier.length() > 0) {
				// mPublication stays null if the argument is missing, empty or unknown; the
				// dialog then shows that there are no previews.
				this.mPublication = PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier);
			}
		}
		
		// Hide actionbar on narrow screens
		if (!this.getResources().getBoolean(R.bool.is_large_layout)) {
			// Hide actionbar
			if (getActivity() instanceof ActionBarActivity) {
				((ActionBarActivity)getActivity()).getSupportActionBar().hide();
			} else {
				// Hosts that are not an ActionBarActivity use the platform action bar.
				getActivity().getActionBar().hide();
			}
			
			// Without the dialog window background on narrow screens, the view itself gets the
			// same drawable.
			view.setBackgroundResource(sk.brisanor.android.debug.R.drawable.white_dialog_background);
		}
	
		
		TextView titleText = (TextView)view.findViewById(sk.brisanor.android.debug.R.id.preview_title_text);
		if (this.mPublication != null) {
			titleText.setText(this.mPublication.getName()); // Set preview title
		}
		
		RelativeLayout closeButton = (RelativeLayout)view.findViewById(sk.brisanor.android.debug.R.id.preview_close_button);
		closeButton.setOnClickListener(closeButton_onClickListener);
		
		this.mDescription = (TextView)view.findViewById(sk.brisanor.android.debug.R.id.preview_description_text);
		this.mDescriptionTitle = (TextView)view.findViewById(sk.brisanor.android.debug.R.id.preview_description_title_text);
		
		this.mActionButton = (PublicationActionButton)view.findViewById(sk.brisanor.android.debug.R.id.preview_item_button);
		this.mActionButton.setOnClickListener(actionButton_clickListener);
		
		this.mPager = (ViewPager)view.findViewById(sk.brisanor.android.debug.R.id.previews_pager);
		this.mPager.setSelected(true);
		// Each page change refreshes the description fields through updateItem.
		this.mPager.setOnPageChangeListener(pager_onPageChangeListener);
		
		this.mPreviewProgressBar = (ProgressBar)view.findViewById(sk.brisanor.android.debug.R.id.preview_progress_bar);
		this.mErrorText = (TextView)view.findViewById(sk.brisanor.android.debug.R.id.preview_error_text);
		// Stays hidden until obtainPreviewsError fills it.
		this.mErrorText.setVisibility(View.GONE);
		
		
		// Download previews if they are not available
		if (this.mPublication == null) {
			// No publication: no previews and nothing for the action button to do
			this.mActionButton.setVisibility(View.INVISIBLE);
			obtainPreviewsError();
		} else if (this.mPublication.getPreviewsAvailabilityEnum() == PublicationPreviewsAvailability.AVAILABLE) {
			// With previews already stored, the pager is filled right away without a fetch.
			obtainPreviewsCompleted();
		} else {
			// The listener fills the pager on success or shows the error text on failure when the
			// store reports back.
			PublicationPreviewsStore.getInstance().obtainPreviews(this.mPublication, new PublicationPreviewsStore.PreviewDownloaderListener() {
				@Override
				public void onComplete(Object response) {
					obtainPreviewsCompleted();
				}
				
				@Override
				public void onError(Throwable error) {
					obtainPreviewsError();
				}
			}, getActivity());
		}
		
		// Runs after all three branches; with no publication it does nothing, so the button stays
		// hidden.
		updateActionButton();
		
		return view;
	}
	
	
	// ----------------------------------------
	// Action button
	// ----------------------------------------
	
	public void updateActionButton() {
		// Both checks let this be called before onCreateView has run or when no publication was
		// found.
		if ((this.mActionButton != null) && (this.mPublication != null)) {
			PublicationActionButtonConfigurator.configure(this.mActionButton, this.mPublication);
		}
	}

	
	// ----------------------------------------
	// Logic
	// ----------------------------------------
	
	protected void obtainPreviewsCompleted() {
		// Complete
		this.mPreviewProgressBar.setVisibility(View.GONE);			
		// If no previews come back, the pager keeps no adapter and the description fields stay as
		// laid out; updateItem checks for a missing adapter.
		List<PublicationPreview> previews = PublicationPreviewsStore.getInstance().getPreviewsViaPublication(this.mPublication);
		if (previews != null && !previews.isEmpty()) {
			PreviewsPagerAdapter adapter = new PreviewsPagerAdapter(previews, getActivity());
			this.mPager.setAdapter(adapter);
			
			// Page 0 is shown first and is not reported through the page listener when the adapter
			// is set, so its text is filled here.
			updateItem(0);
		}
	}
	
	protected void obtainPreviewsError() {
		// The callback can arrive after the fragment is detached; without an activity, nothing is
		// changed.
		if (getActivity() != null) {
			this.mPreviewProgressBar.setVisibility(View.GONE);
			
			// No connection gives the unreachable-host message; otherwise the text says no
			// previews are available, which also covers a missing publication.
			if (NetworkUtil.checkInternetConnection(getActivity(), false) == false) {
				this.mErrorText.setText(R.string.NetworkManager_HostUnreachableAlert_Body);
			} else {
				this.mErrorText.setText(R.string.Previews_NoPreviewsAvailable_Body);
			}
			
			this.mErrorText.setVisibility(View.VISIBLE);
		}
	}
	
	protected void updateItem(int position) {
		if (this.mPager != null && this.mPager.getAdapter() != null) {
			PreviewsPagerAdapter adapter = ((PreviewsPagerAdapter)this.mPager.getAdapter());
			// A null item for the position leaves the previous title and description on screen.
			PublicationPreview preview = adapter.getItemFromPosition(position); 
			
			if (preview != null) {
				this.mDescriptionTitle.setText(preview.getTitle());
				this.mDescription.setText(preview.getDescription());
			}
		}
	}
	
	protected void setDialogSize(int width, int height) {
		if (getDialog() != null) {
			// Width and height are in pixels, as passed from onStart.
			getDialog().getWindow().setLayout(width, height);
		}
	}
	
	/**
	 * Every call shown passes true, so each close posts a PreviewCloseEvent.
	 */
	protected void close(boolean dispatchEvent) {
		// Release previews store
		PublicationPreviewsStore.getInstance().release();
		
		// Without a dialog the fragment is shown inline, so it is popped from the back stack
		// instead, while it is resumed; from onDestroyView it is already being removed.
		if (getDialog() != null) {
			getDialog().dismiss();
		} else if (isResumed()) {				
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.popBackStackImmediate();
		}
		
		if (dispatchEvent) {
			EventBus.getDefault().post(new PreviewCloseEvent());
		}
	}
	
	
	// ----------------------------------------
	// Listeners
	// ----------------------------------------
	
	private ViewPager.OnPageChangeListener pager_onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
						
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageSelected(int position) {
			updateItem(position);
		}
	};
	
	private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;
			// Only the key-up of an uncancelled back press closes; returning true for it keeps the
			// dialog's own back handling from also cancelling it.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && 
					(event.getAction() == KeyEvent.ACTION_UP) && 
					!event.isCanceled()) {
				// Set before close so that onDestroyView, which follows the dismissal, does not
				// close a second time.
				isPreventBackButton = true;
				close(true);
				result = true;
			}
			
			return result;
		}
	};
	
	private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isPreventBackButton = true;
			close(true);
		}
	};
	
	private View.OnClickListener actionButton_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Delegate the tap to the callback configured on the button
			mActionButton.tapCallback.onTapHandler();
			
			// Close preview dialog
			isPreventBackButton = true;
			// The tap callback runs first, and the preview then closes the same way as with the
			// close button.
			close(true);
		}
	};
}
