package com.brisanor.android.cmn.models.publication;

/**
 * Absolute paths of a page's data file for portrait (vertical) and landscape (horizontal).
 */
public class DataPathVO {

	/**
	 * Each path is also ZonesStore's cache key, so each orientation is cached apart.
	 */
	public String vertical;
	public String horizontal;

	public DataPathVO(String vertical, String horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}
}
