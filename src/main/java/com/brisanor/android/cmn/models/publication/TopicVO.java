package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A table-of-contents entry; page is the 0-based index into the publication's pages.
 */
public class TopicVO implements IEntry {

	public int page;
	public String title;
	public String category;
	public ThumbVO thumbVO;

	public TopicVO(int page, String title, String category, ThumbVO thumbVO) {
		this.page = page;
		this.title = title;
		this.category = category;
		this.thumbVO = thumbVO;
	}

	/**
	 * A topic is not placed on a page, so it has no frame.
	 */
	public FrameVO getFrameVO() {
		return null;
	}
}
