package com.brisanor.android.cmn.parsers.schema;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

/**
 * CoverpageHyperlinkSchemaUriParser:
 * 			a Helper class help to parse the user input Uri.
 * 			After parsing, the information will be stored in the Bundle
 * 			Then would be placed into the Intent
 */
public class CoverpageHyperlinkSchemaUriParser {

	public static final String EXTRA_SCHEMA_BUNDLE = "extra_schema_bundle";

	public static final String EXTRA_SCHEMA_IDENTIFIER = "extra_schema_identifier";

	public static final String EXTRA_SCHEMA_URL = "extra_schema_url";

	public static final String EXTRA_SCHEMA_SUBSCRIPTION_ID = "extra_schema_subscription_id";

	public static final String EXTRA_SCHEMA_PUBLICATION_ID = "extra_schema_publication_id";

	private static final String CONTENT = "coverpage://";
	private static final String AUTHORITY = "";

	/**
	 * Base Uri onto which the parsed path is appended before matching.
	 */
	private static final Uri CONTENT_URI = Uri.parse(CONTENT);

	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Shared static state reused on each call, so concurrent matching calls overwrite each other's
	 * url.
	 */
	private static CoverpageHyperlinkSchema mHyperlinkSchema;

	/**
	 * This should be a public static function To parsing the schemas
	 */
	public static void initialize() {
		// Must run once before matching; repeated calls register the same paths again.
		mUriMatcher.addURI(AUTHORITY, "users/promptLogin", CoverpageHyperlinkSchema.Type.PROMPT_LOGIN.ordinal());
		mUriMatcher.addURI(AUTHORITY, "subscriptions/show", CoverpageHyperlinkSchema.Type.SUBSCRIPTIONS_SHOW.ordinal());
		// The trailing segment is a wildcard, so any single id segment matches.
		mUriMatcher.addURI(AUTHORITY, "subscriptions/purchase/id/*", CoverpageHyperlinkSchema.Type.SUBSCRIPTIONS_PURCHASE
				.ordinal());
		mUriMatcher.addURI(AUTHORITY, "publications/purchase/id/*", CoverpageHyperlinkSchema.Type.PUBLICATIONS_PURCHASE
				.ordinal());
	}

	/**
	 * This matches the user input url with the predefined standards. It would
	 * consume the information and place it into {@link Bundle}, then would be
	 * moved into {@link Intent}
	 * 
	 * @param url
	 *            The string contains the standardized information
	 * @return
	 */
	public static Bundle matchAndBundleSchemaByUrl(String url) {
		CoverpageHyperlinkSchema.Type type = matchSchemaByUrl(url);
		Bundle bundle = null;
		// No bundle is built for unmatched urls; callers must check for null.
		if (type == CoverpageHyperlinkSchema.Type.NONE) {
			bundle = null;
		} else {
			bundle = new Bundle();
			bundle.putString(EXTRA_SCHEMA_URL, url);
			// Stores the ordinal, readable back with Type.valueOf(int).
			bundle.putInt(EXTRA_SCHEMA_IDENTIFIER, type.ordinal());
			switch (type) {
				case PUBLICATIONS_PURCHASE:
					// Reads from the schema set up by matchSchemaByUrl just above, so these two
					// calls must stay in this order.
					bundle.putString(EXTRA_SCHEMA_PUBLICATION_ID,
							mHyperlinkSchema.getStringParameter(CoverpageHyperlinkSchema.Parameter.ID));
					break;
				case SUBSCRIPTIONS_PURCHASE:
					bundle.putString(EXTRA_SCHEMA_SUBSCRIPTION_ID,
							mHyperlinkSchema.getStringParameter(CoverpageHyperlinkSchema.Parameter.ID));
					break;
				default:
					break;
			}
		}
		return bundle;
	}

	/**
	 * This function matches the input url with the predefined pattern of schema
	 * 
	 * @param url
	 * @return
	 */
	public static CoverpageHyperlinkSchema.Type matchSchemaByUrl(String url) {
		if (mHyperlinkSchema == null) {
			mHyperlinkSchema = new CoverpageHyperlinkSchema(url, CONTENT, AUTHORITY);
		} else {
			mHyperlinkSchema.reinitialize(url, CONTENT, AUTHORITY);
		}
		Uri uri = null;
		if (mHyperlinkSchema.hasParameter(CoverpageHyperlinkSchema.Parameter.ID)) {
			uri = Uri.withAppendedPath(CONTENT_URI,
					mHyperlinkSchema.getStringParameter(CoverpageHyperlinkSchema.Parameter.URL) + "/id/"
							+ mHyperlinkSchema.getStringParameter(CoverpageHyperlinkSchema.Parameter.ID));
		} else {
			uri = Uri.withAppendedPath(CONTENT_URI,
					mHyperlinkSchema.getStringParameter(CoverpageHyperlinkSchema.Parameter.URL));
		}
		return matchSchemaByUri(uri);
	}

	/**
	 * This method matchs the input uri with the predefined pattern of schema
	 * 
	 * @param uri
	 * @return
	 */
	private static CoverpageHyperlinkSchema.Type matchSchemaByUri(Uri uri) {
		int type = mUriMatcher.match(uri);
		return CoverpageHyperlinkSchema.Type.valueOf(type);
	}
}
