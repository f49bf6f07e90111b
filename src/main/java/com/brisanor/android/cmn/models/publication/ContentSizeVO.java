package com.brisanor.android.cmn.models.publication;

/**
 * Full size of a scroll zone's content, larger than the zone's frame along the scrolled axes.
 */
public class ContentSizeVO {

	/**
	 * In page units, like the frame; 0 when the attribute is absent.
	 */
	public int width;
	public int height;
}
