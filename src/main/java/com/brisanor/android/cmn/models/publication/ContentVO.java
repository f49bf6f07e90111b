package com.brisanor.android.cmn.models.publication;

/**
 * What a scroll zone scrolls: an image file (absolute path).
 */
public class ContentVO {

	/**
	 * Already carries the publication folder unless it contains "://"; null when absent.
	 */
	public String src;
}
