package com.brisanor.android.cmn.parsers;

import java.io.InputStream;

/**
 * Reads one document into an entry; null when the document cannot be read.
 */
public interface IParser {

	/**
	 * PageDataParser leaves the input open; ZonesStore closes it after parsing.
	 */
	IEntry parse(InputStream input);
}
