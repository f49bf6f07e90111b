package com.brisanor.android.cmn.parsers.schema;

import java.util.regex.Pattern;

public class CoverpageHyperlinkSchema {
	
	/**
	 * Parameters that can be read from a hyperlink
	 */
	public enum Parameter {
		
		URL,
		ID,
	}
	
	/**
	 * These strings define a pattern of hyperlinks
	 * That will match with the processing mechanisms
	 */
	public enum Type {
		
		NONE,
		PUBLICATIONS_PURCHASE,
		SUBSCRIPTIONS_PURCHASE,
		SUBSCRIPTIONS_SHOW,
		PROMPT_LOGIN,
		;
		
		/**
		 * Maps a UriMatcher code back to a Type; NO_MATCH or any unknown code gives NONE.
		 */
		public static Type valueOf(int type) {
			for (Type t : values()) {
				if (t.ordinal() == type) {
					return t;
				}
			}
			// Reordering the constants changes the ordinals registered with the matcher and stored
			// in bundles.
			return CoverpageHyperlinkSchema.Type.NONE;
		}
	}
	
	private String mAuthority;
	private String mContent;
	private String mUrl;
	
	/**
	 * This is the initializer of the class
	 * @param url
	 * 			The hyperlink that triggers the subscription
	 *			The format is <content>://<authority>/<type>/<parameter>
	 * @param content
	 * @param authority
	 */
	public CoverpageHyperlinkSchema(String url, String content, String authority) {
		this.mUrl = url;
		this.mContent = content;
		this.mAuthority = authority;
	}
	
	public void reinitialize(String url, String content, String authority) {
		this.mUrl = url;
		this.mContent = content;
		this.mAuthority = authority;
	}
	
	/**
	 * Check if exists a specified parameter in the url or not
	 * @param parameter
	 * @return
	 * 			True if exists else False
	 */
	public boolean hasParameter(Parameter parameter) {
		boolean result = false;
		if (null != mUrl) {
			switch (parameter) {
				case URL:
					result = true;
					break;
				case ID:
					// A plain substring test, so any url containing "id" anywhere counts, not only
					// an id query.
					result = mUrl.contains("id");
					break;
				default:
					break;
			}
		}
		return result;
	}
	
	/**
	 * Get string parameter with specified type
	 * @param type
	 * 			{@link Parameter}
	 * @return
	 * 			Corresponding parameter
	 */
	public String getStringParameter(Parameter type) {		
		// Stays empty for an ID request when the url has no query part.
		String result = "";
		if (mUrl == null) {
			result = null;
		}
		else {
			//1. Trim the front pattern and back trim
			String url = mUrl.replace(mContent, mAuthority).trim();
			// Quoted because "?" is a regex metacharacter; text after a second "?" is ignored.
			String[] urls = url.split(Pattern.quote("?"));
			//2. Return the parameter
			switch (type) {
				case URL:
					result = urls[0].trim();
					break;
				case ID:
					if (urls.length > 1 && hasParameter(Parameter.ID)) {
						// Removes every "id=" occurrence, so "id=7" yields "7"; other query
						// parameters are kept in the result.
						urls[1] = urls[1].replace("id=", "").trim();
						result = urls[1];
					}
					break;
					default:
						break;
			}
		}
		return result;
	}
}
