/*
 * Sends app usage events to two back ends, Flurry and Google Analytics, through one shared
 * instance. Each log method first checks for a Flurry key; only when one is configured does it log
 * a Flurry event with a parameter map and then build a Google Analytics event hit, so with no
 * Flurry key nothing reaches either service. Activities must report onStartActivity and
 * onStopActivity: these record the context that Google Analytics hits need, and before the first
 * such call every hit is dropped. The Flurry key comes lazily from the application configuration
 * store and the tracker lazily from a string resource, each cached once found.
 */
package com.brisanor.android.le.managers;

import android.content.Context;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.le.LibraryActivity;
import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.Price;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import sk.brisanor.android.debug.R;

/**
 * Singleton manager which provides gathering of analytical data and sending
 * them to appropriate destinations
 */
public class AnalyticsManager {

	/**
	 * Created on the first getInstance call and then reused; the constructor is protected, so
	 * other code goes through getInstance.
	 */
	private static AnalyticsManager instance = null;

	public static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	protected AnalyticsManager() {
	}
	
	
	/******************
	 * context of the last started or stopped activity
	 ******************/
	private Context mContext;
	
	/******************
	 * Flurry analytics
	 ******************/
	private String mFlurryKey;

	/**
	 * Caches the key only when the configuration has a non-empty one; otherwise it returns null
	 * without caching, so every later call looks in the store again until a key appears.
	 */
	private String getFlurryKey() {
		if (mFlurryKey == null) {
			final ApplicationConfiguration config = ApplicationConfigurationStore
					.getInstance().anyApplicationConfiguration();
			if (config != null && config.getFlurryKey() != null
					&& config.getFlurryKey().length() > 0) {
				mFlurryKey = config.getFlurryKey();
			}
		}
		return mFlurryKey;
	}

	/******************
	 * GOOGLE analytics
	 ******************/
	private Tracker tracker;
	
	private Context mCurrentScreen;
	

	/**
	 * Builds the tracker once from the ga_trackingId string resource. If reading the resource
	 * throws, or it is empty, the method returns the still-null tracker and the next call tries
	 * again. A built tracker uses a 300-second session timeout and reports uncaught exceptions.
	 */
	private Tracker getGoogleAnalyticsTracker(Context context) {
		if (tracker == null && context != null) {
			String trackingId = null;
			try {
				trackingId = context.getResources().getString(
						R.string.ga_trackingId);
			} catch (Exception e) {
				return tracker;
			}
			if (trackingId == null || trackingId.length() <= 0) {
				return tracker;
			}
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context
					.getApplicationContext());
			tracker = analytics.newTracker(trackingId);
			tracker.setSessionTimeout(300);
			tracker.enableExceptionReporting(true);
		}
		// Runs on every fetch, not just on creation, so each hit carries the screen name of the
		// activity most recently passed to onStartActivity.
		if (mCurrentScreen!=null){
			tracker.setScreenName(getScreenName(mCurrentScreen));
		}
		return tracker;
	}

	/**
	 * Maps the two main activities to fixed names; any other context gives its class's simple
	 * name, and null gives Unknown.
	 */
	private String getScreenName(Context context) {
		if (context == null) {
			return "Unknown";
		}
		if (context instanceof LibraryActivity) {
			return "Library";
		}else if (context instanceof ReaderActivity) {
			return "Reader";
		} else {
			return context.getClass().getSimpleName();
		}
	}

	/******************
	 * Analytics events
	 ******************/
	public void onStartActivity(Context context) {
		// Only a start updates the screen; onStopActivity changes mContext but leaves
		// mCurrentScreen, so screen names keep following the last started activity.
		mContext = context;
		mCurrentScreen = context;
		
		// Sessions are opened only when a Flurry key exists, matching the gate in every log
		// method.
		if (getFlurryKey() != null) {
			FlurryAgent.onStartSession(context, getFlurryKey());
		}
	}

	public void onStopActivity(Context context) {
		mContext = context;
		if (getFlurryKey() != null) {
			FlurryAgent.onEndSession(context);
		}
	}

	/** parameter names */
	private static String KEY_ISSUE_TITLE = "issue-title";
	/**
	 * Flurry parameter keys shared by several log methods.
	 */
	private static String KEY_ID = "id";
	private static String KEY_PAGE_INDEX = "page_index";
	private static String KEY_FULLSCREEN = "fullscreen";

	/** event names */
	public static String EVENT_NAME = "EventName";
	/**
	 * Flurry event names passed to FlurryAgent.logEvent by the log methods below.
	 */
	public static String EVENT_NAME_PAGE_VIEW = "PageView";
	public static String EVENT_NAME_ISSUE_VIEW = "IssueView";
	public static String EVENT_NAME_IMAGE_GALLERY_VIEW = "ImageGalleryView";
	public static String EVENT_NAME_IMAGE_SEQUENCE_VIEW = "ImageSequenceView";
	public static String EVENT_NAME_VIDEO_PLAY = "VideoPlay";
	public static String EVENT_NAME_SOUND_PLAY = "SoundPlay";
	public static String EVENT_NAME_LINK_INVOKED = "LinkInvoked";
	public static String EVENT_NAME_ISSUE_DOWNLOAD = "IssueDownload";
	public static String EVENT_NAME_PREVIEW_PAGES_VIEW = "PreviewPagesView";
	public static String EVENT_NAME_ISSUE_PURCHASE = "IssuePurchase";
	public static String EVENT_NAME_SUBSCRIPTION_PURCHASE = "SubscriptionPurchase";
	public static String EVENT_NAME_SOCIAL_SHARING = "SocialSharing";

	/******************
	 * Action methods
	 ******************/

	/**
	 * We want to log when user views publication's preview
	 * 
	 * @param productIdentifier
	 * @param issueTitle
	 */
	public void logPreviewPageViewStart(String productIdentifier,
			String issueTitle) {
		// The Google Analytics hit uses the product identifier as category, preview as action and
		// the issue title as label.
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			FlurryAgent.logEvent(EVENT_NAME_PREVIEW_PAGES_VIEW, params);
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.PREVIEW, issueTitle));
		}
	}

	/**
	 * we want to log when user purchases publication
	 * 
	 * @param productIdentifier
	 * @param issueTitle
	 * @param price
	 */
	public void logIssuePurchases(String productIdentifier, String issueTitle,
			Price price) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			FlurryAgent.logEvent(EVENT_NAME_ISSUE_PURCHASE, params);
			// Label joins title and price with a pipe, e.g. title Spring and price value 2.99 give
			// Spring|2.99; with no price the label stays null. The category here is purchases
			// rather than the product identifier.
			String label = null;
			if (price != null && price.getValue() != null
					&& price.getValue().length() > 0) {
				label = issueTitle + "|" + price.getValue();
			}
			sendGoogleAnalyticsEvent(makeParams(
					GoogleAnalyticsContract.Category.PURCHASES,
					GoogleAnalyticsContract.Action.ISSUE_PURCHASE, label));
		}
	}

	public void logSubscriptionPurchase(String subscriptionName,
			String subscriptionType, Price price) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			// The subscription name, not the type, goes into the Flurry parameter.
			params.put("subscription-type", subscriptionName);
			FlurryAgent.logEvent(EVENT_NAME_SUBSCRIPTION_PURCHASE, params);
			// Label is built from type and price: monthly and 1.99 give monthly 1.99, only a price
			// gives 1.99, and neither leaves it null.
			String label = null;
			if (subscriptionType != null && subscriptionType.length() > 0) {
				label = subscriptionType;
			}
			if (price != null && price.getValue() != null
					&& price.getValue().length() > 0) {
				if (label != null) {
					label = label + " " + price.getValue();
				} else {
					label = price.getValue();
				}
			}
			sendGoogleAnalyticsEvent(makeParams(
					GoogleAnalyticsContract.Category.PURCHASES,
					GoogleAnalyticsContract.Action.SUBSCRIPTIONS, label));
		}
	}

	public void logPublicationDownload(String productIdentifier,
			String issueTitle, PublicationDownloadState state, String model) {
		if (getFlurryKey() != null) {
			// Any state other than the three handled, including null, is logged as Unknown; the
			// same text becomes the Google Analytics label.
			String strState = "Unknown";
			if (state == PublicationDownloadState.FINISHED) {
				strState = "Successfull";
			} else if (state == PublicationDownloadState.CANCELED) {
				strState = "Canceled";
			} else if (state == PublicationDownloadState.ERROR) {
				strState = "Failed";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put("state", strState);
			// A null purchase model is recorded as a dash so the parameter is always present.
			if (model != null) {
				params.put("purchase-model", model);
			} else {
				params.put("purchase-model", "-");
			}
			FlurryAgent.logEvent(EVENT_NAME_ISSUE_DOWNLOAD, params);
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.DOWNLOAD, strState));
		}
	}

	public void logIssueView(String productIdentifier, String issueTitle) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			FlurryAgent.logEvent(EVENT_NAME_ISSUE_VIEW, params);
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.READ, issueTitle));
		}
	}

	public void logPageView(String productIdentifier, String issueTitle,
			int pageIndex, String deviceOrientation) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("device-orientation", deviceOrientation);
			// Shares the issue-view Flurry event name; the page index and orientation parameters
			// set page hits apart.
			FlurryAgent.logEvent(EVENT_NAME_ISSUE_VIEW, params);
			// Label appends the page, e.g. title Spring and pageIndex 3 give Spring | page 3; a
			// null title concatenates as null.
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.READ, issueTitle + " | page "
							+ pageIndex));
		}
	}

	public void logImageGalleryView(String productIdentifier,
			String issueTitle, int pageIndex, String imageTitle,
			boolean fullscreen) {
		if (getFlurryKey() != null) {
			// Flurry gets the fullscreen flag as the text yes or no.
			String strFullscreen = fullscreen==true?"yes":"no";
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("image-gallery-title", imageTitle);
			params.put(KEY_FULLSCREEN, strFullscreen);
			FlurryAgent.logEvent(EVENT_NAME_IMAGE_GALLERY_VIEW, params);
			// The label names the gallery image, not the issue, followed by the page.
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.GALLERY_VIEW, imageTitle + " | page "
							+ pageIndex));
		}
	}

	public void logImageSequenceView(String productIdentifier,
			String issueTitle, int pageIndex, String sequenceTitle,
			boolean fullscreen) {
		if (getFlurryKey() != null) {
			String strFullscreen = fullscreen==true?"yes":"no";
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("image-sequence-title", sequenceTitle);
			params.put(KEY_FULLSCREEN, strFullscreen);
			FlurryAgent.logEvent(EVENT_NAME_IMAGE_SEQUENCE_VIEW, params);
			// Sequence views go to Google Analytics under the image_sequence_move action, labelled
			// with sequence title and page.
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.IMAGE_SEQUENCE_MOVE, sequenceTitle + " | page "
							+ pageIndex));
		}
	}

	public void logLinkInvocation(String productIdentifier, String issueTitle,
			int pageIndex, String linkTitle) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("link-title", linkTitle);
			FlurryAgent.logEvent(EVENT_NAME_LINK_INVOKED, params);
			// Link, video and sound logging follow the same shape: item title plus page as label,
			// with the product identifier as category.
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.HYPERLINK_TAP, linkTitle + " | page "
							+ pageIndex));
		}
	}

	public void logVideoPlay(String productIdentifier, String issueTitle,
			int pageIndex, String videoTitle) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("video-title", videoTitle);
			FlurryAgent.logEvent(EVENT_NAME_VIDEO_PLAY, params);
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.VIDEO_PLAY, videoTitle + " | page "
							+ pageIndex));
		}
	}

	public void logSoundPlay(String productIdentifier, String issueTitle,
			int pageIndex, String soundTitle) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
			params.put("sound-title", soundTitle);
			FlurryAgent.logEvent(EVENT_NAME_SOUND_PLAY, params);
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.SOUND_PLAY, soundTitle + " | page "
							+ pageIndex));
		}
	}

	public void logSocialSharing(String productIdentifier, String issueTitle,
			String serviceType) {
		if (getFlurryKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(KEY_ID, productIdentifier);
			params.put(KEY_ISSUE_TITLE, issueTitle);
			params.put("service-type", serviceType);
			FlurryAgent.logEvent(EVENT_NAME_SOCIAL_SHARING, params);
			// The sharing service type becomes the label.
			sendGoogleAnalyticsEvent(makeParams(productIdentifier,
					GoogleAnalyticsContract.Action.SOCIAL_SHARING, serviceType));
		}
	}

	/******************
	 * Send events to backends
	 ******************/
	private Map<String, String> makeParams(String productIdentifier,
			String action, String note) {
		// The first argument fills the category slot, which is why most log methods pass the
		// product identifier there.
		HitBuilders.EventBuilder builder = makeBuilder(productIdentifier, action, note);
		return builder.build();
	}

	/**
	 * Same as the three-argument form but also sets the event's numeric value.
	 */
	private Map<String, String> makeParams(String category, String action,
			String label, long value) {
		HitBuilders.EventBuilder builder = makeBuilder(category, action, label);
		builder.setValue(value);
		return builder.build();
	}

	private HitBuilders.EventBuilder makeBuilder(String category, String action,
			String label) {
		// The builder holds category, action and label; build() turns them into the parameter map
		// Tracker.send expects.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category);
		builder.setAction(action);
		builder.setLabel(label);
		return builder;
	}

	private void sendGoogleAnalyticsEvent(Map<String, String> params) {
		// Drops the hit unless a context has been recorded and a tracker can be built; the second
		// fetch returns the cached tracker and sets the screen name again before sending.
		if (mContext != null && getGoogleAnalyticsTracker(mContext) != null) {
			getGoogleAnalyticsTracker(mContext).send(params);
		}
	}

	/** secondary contract definitions for Google analytics categories */
	private static class GoogleAnalyticsContract {
		/**
		 * Category used when the product identifier is not the category; only the purchase events
		 * use it.
		 */
		public static class Category {
			private static String PURCHASES = "purchases";
		}

		public static class Action {
			/**
			 * Action strings as sent to Google Analytics; editing a value changes what the reports
			 * receive for that action.
			 */
			public static String PREVIEW = "preview";
			public static String DOWNLOAD = "download";
			public static String READ = "read";
			public static String GALLERY_VIEW = "gallery_view";
			public static String VIDEO_PLAY = "video_play";
			public static String SOUND_PLAY = "sound_play";
			public static String IMAGE_SEQUENCE_MOVE = "image_sequence_move";
			public static String HYPERLINK_TAP = "hyperlink_tap";
			public static String PAGELINK_TAP = "pagelink_tap";
			public static String SOCIAL_SHARING = "social_sharing";
			public static String SUBSCRIPTIONS = "subsriptions";
			public static String ISSUE_PURCHASE = "issue_purchase";
		}
	}
}
