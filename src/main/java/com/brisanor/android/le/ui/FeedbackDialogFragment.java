/*
 * Shows a feedback form (title, email, description and a checkbox to attach logs), either as a
 * floating dialog or, when the is_large_layout flag is false, as a full-screen fragment with the
 * action bar hidden. Submit checks the connection and the email, optionally zips every file in the
 * log folder, sends a FeedbackNetworkRequest and closes on either answer. Every close goes through
 * close(), which hides the keyboard, dismisses the dialog or pops the back stack, and posts an
 * InfoScreenEvent on the default EventBus. isPreventBackButton is shared by the listeners and
 * onDestroyView so that a close the fragment made itself is not repeated when its view is
 * destroyed. When shown as a dialog on a large layout, a global layout listener shrinks the window
 * by the measured keyboard height.
 */
package com.brisanor.android.le.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brisanor.android.le.events.InfoScreenEvent;
import com.brisanor.android.le.network.FeedbackNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.brisanor.android.utils.NetworkUtil;
import com.bravedex.utils.LoggerConfigurator;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.brisanor.android.debug.R;

public class FeedbackDialogFragment extends DialogFragment {

    /**
     * Covers the form while a request runs; it is hidden at creation and again when the request
     * answers.
     */
    protected RelativeLayout mSendOverlay;
	protected EditText mTitleEditText;
	protected EditText mEmailEditText;
	protected EditText mDescriptionEditText;
	protected CheckBox mCheckBox;
    protected RelativeLayout mContent;
	/**
	 * Set to true before every close started by the fragment itself (back key, close button, send
	 * answer); onDestroyView only closes while it is still false.
	 */
	protected boolean isPreventBackButton = false;
	/**
	 * Zip built by sendFeedback and handed to the request; deleteDiagnosticsFile removes it and
	 * resets this to null once the request answers.
	 */
	protected File diagnosticsFile = null;

    /**
     * Last keyboard height in pixels found by the layout listener; 0 means not yet measured. It is
     * reset on start, on a portrait change and whenever the decor view is at least as tall as it
     * is wide.
     */
    private int keyboardHeight = 0;

	private static final Logger logger = LoggerFactory.getLogger(FeedbackDialogFragment.class);

    @Override
    public void onStart() {
        super.onStart();
        // Cleared so the keyboard is measured afresh for each start, while the window goes back to
        // its default dialog size.
        keyboardHeight = 0;
        if(getDialog() != null) {
            setDialogSize(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
        }
    }

    @Override
	public void onDestroyView() {
		// In full-screen mode a view destroyed without a close of its own (for example a back
		// stack pop) still hides the keyboard, resets the soft input mode and posts the event;
		// close() skips the pop because the fragment is no longer resumed.
		if(!isPreventBackButton && !getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {
			close(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getDialog() != null) {
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
		}
		if(!getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout) && getActivity() != null) {
			// In full-screen mode the activity window resizes around the keyboard and shows it at
			// start; close() later switches it to STATE_HIDDEN.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feedback_dialog_layout, container, false);
        mContent = (RelativeLayout) view.findViewById(R.id.feedback_content);
		// Full-screen mode hides whichever action bar the activity uses: the support one for an
		// ActionBarActivity, the framework one otherwise.
		if(!getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {
			// hide action bar

			if(getActivity() instanceof ActionBarActivity) {
				((ActionBarActivity)getActivity()).getSupportActionBar().hide();
			} else {
				getActivity().getActionBar().hide();
			}
			view.setBackgroundResource(R.drawable.white_dialog_background);
		} else {
            // runAdjustResize only registers the layout listener when the fragment is showing as a
            // dialog.
            runAdjustResize();
        }
		
		RelativeLayout closeButton = (RelativeLayout) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(closeButton_onClickListener);
		
		RelativeLayout backButton = (RelativeLayout) view.findViewById(R.id.back_button);
		backButton.setVisibility(View.INVISIBLE);

		mTitleEditText = (EditText) view.findViewById(R.id.title_edit_text);
		mTitleEditText.requestFocus();
		mEmailEditText = (EditText) view.findViewById(R.id.email_edit_text);
		mDescriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
		// The keyboard request is posted 150 ms later by showSoftKeyboard, after focus is set
		// here.
		showSoftKeyboard(mTitleEditText);

		Button submit = (Button) view.findViewById(R.id.submit_button);
		submit.setOnClickListener(submitButton_onClickListener);

		mCheckBox = (CheckBox) view.findViewById(com.brisanor.android.cmn.R.id.checkbox);

		mSendOverlay = (RelativeLayout) view.findViewById(R.id.send_overlay);
		// The overlay starts hidden and is shown only while sendFeedback waits for an answer.
		hideSendOverlay();
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside do not cancel, so the back key and the close button are the ways out,
		// and both go through close().
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only a release of a non-cancelled back key is handled; returning true consumes
				// it, so the dialog is closed through close() rather than cancelled, and the key
				// press itself falls through.
				if (keyCode == KeyEvent.KEYCODE_BACK
				        && KeyEvent.ACTION_UP == event.getAction()
				        && !event.isCanceled()) {
					isPreventBackButton = true;
					close(true);
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	
	///
	/// listeners
	///
	
	private View.OnClickListener submitButton_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Returns early when the connection check fails, leaving the form as it is.
			if(!NetworkUtil.checkInternetConnection(getActivity(), true)) {
				return;
			}
			// The email is accepted when it is non-empty and contains '@': "a@b" is sent, "ab"
			// shows the toast. Title and description are not checked and may be empty.
			if(mEmailEditText.getText() != null && mEmailEditText.getText().toString().length() > 0 && mEmailEditText.getText().toString().contains("@")) {
				String title = mTitleEditText.getText().toString();
				String email = mEmailEditText.getText().toString();
				String description = mDescriptionEditText.getText().toString();
				boolean attachAnonymous = mCheckBox.isChecked();
				sendFeedback(title, email, description, attachAnonymous);
			} else {
				if(getActivity() != null) {
					// The message is looked up by name at run time; if no such string exists the
					// id is 0 and no toast is shown.
					int id = getResources().getIdentifier("FeedbackForm_InvalidEmailNotification_Text", "string", getActivity().getPackageName());
					if(id > 0) {
						Toast.makeText(getActivity(), getResources().getString(id), Toast.LENGTH_SHORT).show();
					}					
				}
			}
		}
	};
	
	private View.OnClickListener backButton_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Marks the close as made by the fragment before the info screen replaces it.
			isPreventBackButton = true;
			showInfoScreen();
		}
	};
	
	private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			isPreventBackButton = true;
			close(true);
		}
	};
	
	/**
	 * Shows the overlay, optionally builds the log zip, then sends; success and error run the same
	 * steps, so the form always closes and the event is posted whatever the answer.
	 */
	protected void sendFeedback(String title, String email, String description, boolean attachAnonymous) {
		showSendOverlay();
		if(attachAnonymous) {
			File logsFolder = new File(LoggerConfigurator.getLogPath());
			if(logsFolder.isDirectory()) {
				File[] logs = logsFolder.listFiles();
				// Collects the absolute path of each entry in the log folder; the zip is written
				// into that same folder after the list is taken.
				String[] files = new String[logs.length];
				for(int i = 0; i < logs.length; i++) {
					files[i] = logs[i].getAbsolutePath();
				}
				diagnosticsFile = zip(files, LoggerConfigurator.getLogPath() + File.separator + "diagnostics.zip");
			}
		}
		// The request gets a null file when no attachment was built.
		FeedbackNetworkRequest request = new FeedbackNetworkRequest(title, email, description, diagnosticsFile);
		request.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
			
			@Override
			public void onSuccess(Object response) {
				deleteDiagnosticsFile();
				hideSendOverlay();
				isPreventBackButton = true;
				close(true);
			}
			
			@Override
			public void onError(Throwable error) {
				deleteDiagnosticsFile();
				hideSendOverlay();
				isPreventBackButton = true;
				close(true);
			}
		});
	}
	
	protected void deleteDiagnosticsFile() {
		if(diagnosticsFile != null && diagnosticsFile.exists()) {
			// The delete result is only logged; the field is cleared whether or not the delete
			// worked.
			boolean deleted = diagnosticsFile.delete();
			logger.debug("Diagnostics file was deleted " + deleted);
			diagnosticsFile = null;
		}
	}
	
	/**
	 * Writes each path as a zip entry named by the text after its last '/', so "/x/logs/app.log"
	 * becomes "app.log", copying 512 bytes at a time. Any exception is logged, and a File for
	 * destFilepath is returned even then.
	 */
	protected File zip(String[] files, String destFilepath) {
		logger.debug("Compress started: " + destFilepath);
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		try {
			FileOutputStream dest = new FileOutputStream(destFilepath);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[512];
			for(int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, 512);
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				// read returns -1 at the end of each file, ending that entry.
				while((count = origin.read(data, 0, 512)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			// Closing the zip stream writes its central directory.
			out.close();
		} catch (Exception e) {
			logger.error("Compress error", e);
		} finally {
			// After an error the open streams are closed too.
			try {
				if(origin != null) origin.close();
				if(out != null) out.close();
			} catch (IOException e) {
				logger.error("Compress error", e);
			}
		}
		
		logger.debug("Compress completed: " + destFilepath);
		return new File(destFilepath);
	}
	
	protected void hideSendOverlay() {
		mSendOverlay.setVisibility(View.GONE);
	}
	
	protected void showSendOverlay() {
		mSendOverlay.setVisibility(View.VISIBLE);
	}
	
	protected void showInfoScreen() {
		// The top back stack entry is popped first. On a large layout this dialog is dismissed and
		// the info screen is shown as a dialog tagged "dialog"; otherwise it replaces the activity
		// content and is added to the back stack.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.popBackStackImmediate();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		InfoScreenDialogFragment infoDialogFragment = new InfoScreenDialogFragment();
		if(getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {			
			if(getDialog() != null) {
				getDialog().dismiss();
			} else {
				dismiss();
			}
			infoDialogFragment.show(fragmentManager, "dialog");
		} else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(android.R.id.content, infoDialogFragment).addToBackStack(null).commit();			
		}
	}
	
	protected void setDialogSize(int w, int h) {
		if(getDialog() != null) {
			getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
		}		
	}
	
	/**
	 * With a dialog it dismisses the dialog. Without one, the fragment was added to the back stack
	 * and is popped instead, but only while it is resumed: from onDestroyView (a pop, a rotation)
	 * or from a send answered after it has gone it is already on its way out. The event is posted
	 * after the close when dispatchEvent is true.
	 */
	protected void close(boolean dispatchEvent) {
		hideSoftKeyboard();

		if(getActivity() != null) {
			// Switches the activity window to a hidden keyboard so it does not reappear once the
			// form is gone.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		if(getDialog() != null) {
			getDialog().dismiss();
		} else if(isResumed()) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.popBackStackImmediate();
		}
		if(dispatchEvent) {
			// Posted even when neither the dismiss nor the pop took place.
			EventBus.getDefault().post(new InfoScreenEvent());			
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In portrait the measured height is cleared and the window returns to the default dialog
        // size; the next layout pass measures again.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)  {
            keyboardHeight = 0;
            if(getDialog() != null) {
                getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
            }
        }

    }

    private void runAdjustResize() {
        if(getDialog() != null) {
            mContent.getViewTreeObserver().addOnGlobalLayoutListener(content_onGlobalLayoutListener);
        }
    }

    /**
     * Takes the smaller of the decor view's height and width, then subtracts the visible frame
     * height and the status bar height. With a 1280x800 landscape decor, a 400-pixel visible frame
     * and a 50-pixel status bar: 800 - 400 - 50 = 350.
     */
    private int calculateKeyboardHeight() {
        Rect r = new Rect();
        mContent.getWindowVisibleDisplayFrame(r);
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        int screenWidth = getActivity().getWindow().getDecorView().getWidth();
        if(screenHeight > screenWidth) {
            screenHeight = screenWidth;
        }
        int visibleHeight = r.bottom - r.top;
        // The status bar height is looked up by name among platform resources; when it is not
        // found 0 is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return screenHeight - visibleHeight - statusBarHeight;
    }

    private ViewTreeObserver.OnGlobalLayoutListener content_onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(getActivity() != null) {
                int screenHeight = getActivity().getWindow().getDecorView().getHeight();
                int screenWidth = getActivity().getWindow().getDecorView().getWidth();
                // When the decor is not wider than tall, the stored height is cleared so it is
                // measured again.
                if(screenHeight >= screenWidth) {
                    keyboardHeight = 0;
                }
                // Measures only while no height over 100 is stored, so the window is shrunk once
                // per keyboard; a difference of 100 pixels or less counts as no keyboard. With 350
                // the window height becomes the default height minus 350.
                if(keyboardHeight <= 100) {
                    int heightDifference = calculateKeyboardHeight();
                    if(heightDifference > 100) {
                        keyboardHeight = heightDifference;
                        if(getDialog() != null) {
                            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height) - keyboardHeight);
                        }
                    }
                    Log.d("Keyboard Size", "Size: " + keyboardHeight);
                }
            }
        }
    };

    // soft keyboard

    private boolean hideSoftKeyboard() {
        // Asks to hide the keyboard for each field's window and returns the result of the last
        // call made.
        boolean out = false;
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(mDescriptionEditText != null) {
                out = imm.hideSoftInputFromWindow(mDescriptionEditText.getWindowToken(), 0);
            }
            if(mTitleEditText != null) {
                out = imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
            }
            if(mEmailEditText != null) {
                out = imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
            }
        }
        return out;
    }

    private void showSoftKeyboard(final View view) {
        if(view != null) {
            view.requestFocus();
            // Runs 150 ms later and does nothing if the fragment no longer has an activity by
            // then.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 150);
        }
    }

}
