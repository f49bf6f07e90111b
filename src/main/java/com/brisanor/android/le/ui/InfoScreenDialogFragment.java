/*
 * Builds an information screen in a support DialogFragment from the XML string held by the
 * application configuration. Each recognised start tag becomes a heading, a spacer or an action
 * button, each followed by a gap, and then a feedback button and a restore-purchases button are
 * appended. A line shows the device identifier, and a long press on it copies the identifier to
 * the clipboard. The fragment runs either as a floating dialog or as content without a dialog
 * window, and close() handles both. The isPreventBackButton flag links the explicit exits to
 * onDestroyView, so onDestroyView calls close(true) itself only when none of those exits ran.
 */
package com.brisanor.android.le.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.events.InfoScreenEvent;
import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.DeviceStore;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sk.brisanor.android.debug.R;

@SuppressLint("NewApi")
public class InfoScreenDialogFragment extends DialogFragment {
	/**
	 * Returned by getActualTag for any parser event that is not one of the known start tags: text,
	 * end tags, the root element or unknown tags. The switch in onCreateView has no case for it,
	 * so nothing is added.
	 */
	private static final int	NONE = -1;
	private static final int	H1 = 1;
	private static final int	H2 = 2;
	private static final int	HR = 3;
	private static final int	WEB_PAGE = 4;
	private static final int	EMAIL = 5;
	private static final int	PHONE = 6;
	
	/**
	 * Used as the label of the ClipData that holds the copied device identifier.
	 */
	public static final String 	DEVICE_ID_CLIPBOARD_KEY = "device_id_clipboard_key";
	
	/**
	 * Passed as the namespace to require and getAttributeValue. Namespace processing is turned off
	 * before parsing, and with null, require does not check the namespace.
	 */
	private static final String ns = null;

	/**
	 * Only set in onCreateView, so hideSendOverlay and showSendOverlay must not run before the
	 * view exists.
	 */
	protected RelativeLayout  mSendOverlay;
	
	/**
	 * getActualTag tests the current event against each of these. The tag names all differ, so at
	 * most one can match.
	 */
	private int[] 		tags = new int[] {H1, H2, HR, WEB_PAGE, EMAIL, PHONE};
	/**
	 * Set to true before any path that closes or replaces this fragment on purpose. onDestroyView
	 * then skips its own close(true), so that path posts its InfoScreenEvent once, or not at all
	 * when it leads to feedback. After a restore tap the flag stays set, so a later teardown posts
	 * no event.
	 */
	private boolean		isPreventBackButton = false;
	
	@Override
    public void onStart() {
        super.onStart();
        
    	// Runs in onStart because the dialog window exists by then. When the fragment is embedded,
    	// there is no dialog and nothing is sized.
    	setDialogSize(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
    }
	
	@Override
	public void onDestroyView() {
		// Covers teardown that did not come through one of the explicit exits, such as a
		// back-stack pop from outside. close(true) still runs, so listeners receive an
		// InfoScreenEvent.
		if (!isPreventBackButton) {
			close(true);
		}
		
		super.onDestroyView();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getDialog() is null when the fragment is embedded as ordinary content instead of being
		// shown as a dialog.
		if (getDialog() != null) {
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View				view = inflater.inflate(R.layout.info_screen_dialog_layout, container, false);

		// On layouts not flagged as large, the host's action bar is hidden. The support action bar
		// is used for an ActionBarActivity and the framework one otherwise. The root view then
		// gets the white background that onActivityCreated would otherwise put on the dialog
		// window.
		if (!getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {
			if (getActivity() instanceof ActionBarActivity){
				((ActionBarActivity)getActivity()).getSupportActionBar().hide();
			}
			else {
				getActivity().getActionBar().hide();
			}
			view.setBackgroundResource(R.drawable.white_dialog_background);
		}

		// May be null. In that case no XML content is built and the screen holds only the device
		// identifier and the two fixed buttons.
		ApplicationConfiguration   conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
		LinearLayout    	contentGroup = (LinearLayout) view.findViewById(R.id.info_screen_content_layout);
		RelativeLayout    		closeButton = (RelativeLayout) view.findViewById(R.id.info_screen_close_button);

		closeButton.setOnClickListener(closeButton_onClickListener);

		TextView deviceIdTextView = (TextView) view.findViewById(R.id.info_screen_device_id);
		DeviceStore.getInstance().anyDevice();
		// getDeviceID splits this text at its first ':'. A prefix without a colon would make the
		// long-press handler fail.
		deviceIdTextView.setText("Device ID: "+Device.getDeviceIdentifier());
		deviceIdTextView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String deviceID = getDeviceID(((TextView)v).getText().toString());
                copyToClipboard(DEVICE_ID_CLIPBOARD_KEY,deviceID);
                return true;
            }
        });

		mSendOverlay = (RelativeLayout) view.findViewById(R.id.send_overlay);
		hideSendOverlay();
		
		if (conf!=null) {
			TextView footerGroup = (TextView) view.findViewById(R.id.info_screen_footer_layout);
			if (footerGroup!=null) {
				// Whitelabeled configurations hide the footer. Otherwise, tapping the footer opens
				// a fixed web page through an ACTION_VIEW intent.
				if (conf.getIsWhitelabeled()) {
					footerGroup.setVisibility(View.GONE);
				}
				else {
					footerGroup.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent  i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://www.vendor.example/"));
							startActivity(i);
						}
					});
				}
			}
			
			// A null or malformed string throws inside the try. Views added before the failure
			// stay, and the catch lets the fixed buttons below still be appended.
			String 	xml = conf.getInfoXML();
			try {
				XmlPullParser parser = Xml.newPullParser();
				InputStream  in = null;
				View		element = null;
	
				in = new ByteArrayInputStream(xml.getBytes());
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
		
				// Walks every parser event. Headings and buttons call nextText, which leaves the
				// parser on their END_TAG. Example: for <info><h1>About</h1><hr/></info>, the
				// events are START info (NONE), START h1 (a label reading "About", parser now on
				// END h1), START hr (a spacer), END hr (NONE) and END info (NONE), and then
				// END_DOCUMENT ends the loop.
				while (parser.next()!=XmlPullParser.END_DOCUMENT) {
					switch (getActualTag(parser)) {
						case H1:
							element = populateH1Label(parser);
							break;
							
						case H2:
							element = populateH2Label(parser);
							break;
							
						case HR:
							element = populateHorizontalRule();
							break;
							
						case WEB_PAGE:
							element = populateWebpageButton(parser);
							break;

						case EMAIL:
							element = populateEmailButton(parser);
							break;
							
						case PHONE:
							element = populatePhoneButton(parser);
							break;
					}
		
					// element lives outside the loop and is reset after use. Without the reset,
					// the next NONE event would add the same view again, and a view that already
					// has a parent makes addView throw IllegalStateException.
					if (element!=null) {
						contentGroup.addView(element);
						
						contentGroup.addView(populateVerticalGap());
						
						element = null;
					}
				}
			
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Appended whether or not the XML was parsed, so these buttons always follow the
		// configured content.
		contentGroup.addView(populateFeedbackButton());
		contentGroup.addView(populateVerticalGap());
		contentGroup.addView(populateRestoreButton());
		contentGroup.addView(populateVerticalGap());
		
		return view;
	}

	protected void	hideSendOverlay() {
		mSendOverlay.setVisibility(View.GONE);
	}

	protected void	showSendOverlay() {
		mSendOverlay.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Loops over every entry in tags, and a later match would overwrite an earlier one. Because
	 * the names are distinct, the result is the single matching constant or NONE.
	 */
	protected int getActualTag(XmlPullParser parser) {
		int		out = NONE;
		
		for (int element: tags) {
			if (getTag(parser, element)) {
				out = element;
			}
		}
		
		return out;
	}
	
	/**
	 * Maps a tag constant to its element name. Names must match exactly and case-sensitively, so
	 * <H1> yields false. A constant outside the switch also yields false.
	 */
	protected boolean getTag(XmlPullParser parser, int element) {
		boolean 	out = false;
		
		switch (element) {
			case H1:
				out = checkTag(parser, "h1");
				break;
				
			case H2:
				out = checkTag(parser, "h2");
				break;
				
			case HR:
				out = checkTag(parser, "hr");
				break;
				
			case WEB_PAGE:
				out = checkTag(parser, "webpage");
				break;
				
			case EMAIL:
				out = checkTag(parser, "email");
				break;
				
			case PHONE:
				out = checkTag(parser, "phone");
				break;
		}
		
		return out;
	}

	/**
	 * require throws unless the current event is a START_TAG with exactly this name. Any exception
	 * it throws is turned into false, so this method never throws.
	 */
	protected boolean checkTag(XmlPullParser parser, String tag) {
		boolean		out = false;
		
		try {
			parser.require(XmlPullParser.START_TAG, ns, tag);
			out = true;
		}
		catch (Exception  exc) {
			// DO NOTHING
		}
		
		return out;
	}
	
	/**
	 * Only called when the fragment is shown as a dialog. Touches outside the dialog do not close
	 * it, and the back key goes to dialogOnKeyListener so that it passes through close().
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);

	    // request a window without the title
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setOnKeyListener(dialogOnKeyListener);
	    
	    return dialog;
	}
	
	/**
	 * The style sets the text appearance. nextText reads the element's text and leaves the parser
	 * on its END_TAG. If the element has child elements or cannot be read, the exception is only
	 * printed and the label is returned without text.
	 */
	protected View populateH1Label(XmlPullParser parser) {
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		@SuppressWarnings("deprecation")
		TextView					tv = new TextView(getActivity(), null, R.style.H1);

		tv.setTextAppearance(getActivity(), R.style.H1);
		tv.setLayoutParams(lp);
		
		try {
			tv.setText(parser.nextText());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return tv;
	}

	/**
	 * Same as populateH1Label but with the H2 style.
	 */
	protected View populateH2Label(XmlPullParser parser) {
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		@SuppressWarnings("deprecation")
		TextView					tv = new TextView(getActivity(), null, R.style.H2);
		
		tv.setTextAppearance(getActivity(), R.style.H2);
		tv.setLayoutParams(lp);
		
		try {
			tv.setText(parser.nextText());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return tv;
	}

	/**
	 * Only an empty RelativeLayout given a fixed height from a dimension resource, with no
	 * background set here.
	 */
	protected View populateHorizontalRule() {
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.info_screen_horizontal_rule_height));
		RelativeLayout				hr = new RelativeLayout(getActivity());
		
		hr.setLayoutParams(lp);
		
		return hr;
	}

	/**
	 * A new view on every call, because each gap is added to the content layout separately and one
	 * view can have only one parent.
	 */
	protected View populateVerticalGap() {
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.info_screen_buttons_group_vertical_gap));
		RelativeLayout				hr = new RelativeLayout(getActivity());
		
		hr.setLayoutParams(lp);
		
		return hr;
	}

	@SuppressWarnings("deprecation")
	protected View populatePhoneButton(XmlPullParser parser) {
		Button		btn = new Button(getActivity(), null, R.style.dialogDefaultButtonStyle);

		btn.setTextAppearance(getActivity(), R.style.dialogDefaultButtonStyle);
		btn.setLayoutParams(getButtonLayout());
		btn.setBackgroundResource(R.drawable.info_screen_phone_button);
		
		// Read before nextText, because the pull parser only exposes attributes while it sits on
		// the START_TAG. If the attribute is missing, this is null.
		final String  number = parser.getAttributeValue(ns, "number");

		try {
			btn.setText(parser.nextText());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The number captured at build time is turned into a tel: URI only when the button
				// is clicked.
				i.setData(Uri.fromParts("tel", number, null));
				startActivity(i);
			}
		});
		
		
		return btn;
	}

	@SuppressWarnings("deprecation")
	protected View populateEmailButton(XmlPullParser parser) {
		Button		btn = new Button(getActivity(), null, R.style.dialogDefaultButtonStyle);

		btn.setTextAppearance(getActivity(), R.style.dialogDefaultButtonStyle);
		btn.setLayoutParams(getButtonLayout());
		btn.setBackgroundResource(R.drawable.info_screen_email_button);
		
		// Read while still on the START_TAG, for the same reason as in populatePhoneButton.
		final String  to = parser.getAttributeValue(ns, "to");

		try {
			btn.setText(parser.nextText());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI addressed to the captured to attribute.
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
				
				startActivity(i);
			}
		});
		
		
		return btn;
	}

	@SuppressWarnings("deprecation")
	protected View populateWebpageButton(XmlPullParser parser) {
		Button		btn = new Button(getActivity(), null, R.style.dialogDefaultButtonStyle);

		btn.setTextAppearance(getActivity(), R.style.dialogDefaultButtonStyle);
		btn.setLayoutParams(getButtonLayout());
		btn.setBackgroundResource(R.drawable.info_screen_webpage_button);
		
		// Read while still on the START_TAG. The value is handed to openBrowserFromURL only on
		// click.
		final String  url = parser.getAttributeValue(ns, "url");

		try {
			btn.setText(parser.nextText());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openBrowserFromURL(url);
			}
		});
		
		
		return btn;
	}

	@SuppressWarnings("deprecation")
	protected View populateFeedbackButton() {
		Button		btn = new Button(getActivity(), null, R.style.dialogDefaultButtonStyle);

		btn.setTextAppearance(getActivity(), R.style.dialogDefaultButtonStyle);
		btn.setLayoutParams(getButtonLayout());
		btn.setBackgroundResource(R.drawable.info_screen_feedback_button);
		btn.setText(com.brisanor.android.cmn.R.string.InfoScreen_FeedbackFormButton_Title);
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must be set before showFeedback. That method removes this fragment, and
				// onDestroyView would otherwise call close(true) and post an InfoScreenEvent on
				// the way to the feedback screen.
				isPreventBackButton = true;
				
				showFeedback();
			}
		});
		
		return btn;
	}

	@SuppressWarnings("deprecation")
	protected View populateRestoreButton() {
		Button		btn = new Button(getActivity(), null, R.style.dialogDefaultButtonStyle);

		btn.setTextAppearance(getActivity(), R.style.dialogDefaultButtonStyle);
		btn.setLayoutParams(getButtonLayout());
		btn.setBackgroundResource(R.drawable.info_screen_restore_purchases_button);
		btn.setText(com.brisanor.android.cmn.R.string.InfoScreen_RestorePurchasesButton_Title);
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog stays open while the restore runs. The completion handler shows one
				// of two alerts over it.
				isPreventBackButton = true;
				
				BillingStore.getInstance().restorePurchases(new BillingStore.CompletionHandler() {
					@Override
					public void onSuccess() {
						restoreSuccessAlert();
					}
					
					@Override
					public void onFailure() {
						restoreFailureAlert();
					}
				});
			}
		});
		
		return btn;
	}

	protected void restoreSuccessAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(com.brisanor.android.cmn.R.string.Purchases_RestoreCompletedAlert_Body);
		builder.setTitle(com.brisanor.android.cmn.R.string.Purchases_RestoreCompletedAlert_Title);
		builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);
		
		builder.create().show();
	}

	
	/**
	 * Unlike the success alert, this one has a body but no title.
	 */
	protected void restoreFailureAlert() {
		AlertDialog.Builder   builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(getResources().getString(com.brisanor.android.cmn.R.string.PurchasesFailed_Alert_Body));
		
		builder.setNeutralButton(R.string.Global_Alert_OKButton_Title,  null);
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}

	protected void showFeedback() {
		FragmentManager 		fragmentManager = getActivity().getSupportFragmentManager();
		// Synchronously pops the top back-stack entry before the feedback fragment is added.
		fragmentManager.popBackStackImmediate();

		
		FragmentTransaction 	transaction = fragmentManager.beginTransaction();
		FeedbackDialogFragment 	feedbackDialogFragment = new FeedbackDialogFragment();
		
		// Large layouts dismiss this dialog and show feedback as a dialog with the tag "dialog".
		// Other layouts replace the activity content and add the change to the back stack, so back
		// returns from feedback.
		if (getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout)) {
			dismiss();
			feedbackDialogFragment.show(fragmentManager, "dialog");
		}
		else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction
						.replace(android.R.id.content, feedbackDialogFragment)
						.addToBackStack(null)
						.commit();
		}
	}
	
	protected LinearLayout.LayoutParams getButtonLayout() {
		LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return lp;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void close(boolean dispatchEvent) {
		// Shown as a dialog, the fragment is dismissed. Shown as full-screen content, it is
		// removed by popping the back stack entry that added it, unless it is no longer resumed:
		// from onDestroyView (a pop, a rotation) it is already being removed.
		if (getDialog() != null) {
			getDialog().dismiss();
		}
		else if (isResumed()) {
			FragmentManager 	fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.popBackStackImmediate();
		}

		// Every call in this class passes true, so each close posts one InfoScreenEvent. This
		// happens even when neither branch above removed anything.
		if (dispatchEvent) {
			EventBus.getDefault().post(new InfoScreenEvent());
		}
	}
	
	protected void openBrowserFromURL(String url) {
		Intent  i = new Intent(Intent.ACTION_VIEW);
		
		i.setData(Uri.parse(url));
		// startActivity throws ActivityNotFoundException when no app handles the URI, and nothing
		// here catches it.
		startActivity(i);
	}
	
	protected void setDialogSize(int w, int h) {
		// When the fragment is embedded, there is no dialog window to size and this does nothing.
		if (getDialog() != null) {
			getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_default_width), getResources().getDimensionPixelSize(R.dimen.dialog_default_height));
		}
	}
	
	/**
	 * This expects text shaped like "Device ID: abc" and gives "abc": the text after the first
	 * ':', without the space, whole even if the identifier itself contains ':'.
	 */
	private String getDeviceID(String text) {
		String[] parts = text.split(":", 2);
		// With no ':' in the text, split returns one element and parts[1] throws
		// ArrayIndexOutOfBoundsException. For "Device ID: a:b" the parts are "Device ID" and "
		// a:b", which gives "a:b".
		return parts[1].trim();
	}

	private void copyToClipboard(String key, String value) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// key becomes the clip's label and value its text. The toast confirms the copy.
		ClipData clip = ClipData.newPlainText(key,value);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(getActivity(), "Device identifier copied to clipboard.", Toast.LENGTH_SHORT).show();
	}

	private DialogInterface.OnKeyListener dialogOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    boolean processed = false;
		    		    
		    // Only the key-up of a back press that was not cancelled is handled, so one press
		    // closes once. The key-down returns false.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
		    	isPreventBackButton = true;
		    	
		    	close(true);
		    	
		    	// Returning true consumes the key-up, so the dialog's own back handling does not
		    	// also run. Setting the flag first keeps onDestroyView from calling close a second
		    	// time during the dismissal.
		    	processed = true;
		    }
		    
		    return processed;
		}  
	};
	
	private View.OnClickListener closeButton_onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same order as the back key: set the flag, then close and post the event.
			isPreventBackButton = true;

			close(true);
		}
	};

}
