package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.publication.FrameVO;

/**
 * An entry read from a publication file; each entry says where it sits on the page, or null.
 */
public interface IEntry {

	/**
	 * Null for entries that have no place on a page, such as TopicVO.
	 */
	FrameVO getFrameVO();
}
