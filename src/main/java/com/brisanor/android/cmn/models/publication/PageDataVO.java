package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * A page's data file as read: the page size, the images drawn on the page and its zones.
 */
public class PageDataVO implements IEntry {

	public FrameVO frameVO;
	/**
	 * Null, not empty, when the file has no images element; the same holds for zones.
	 */
	public ArrayList<ImageVO> images;
	public ArrayList<PageElementVO> zones;

	public FrameVO getFrameVO() {
		return frameVO;
	}
}
